/*
 * Holds the SafeCoin summary values and fills them by hand from a JSONObject instead of through
 * Gson.
 */
package com.solronix.finemileagelog.model.safecoin;

import com.solronix.finemileagelog.model.BaseJsonObject;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class SafeCoinSummary extends BaseJsonObject implements Serializable{
    
    public long SafeCoin2Score;
    public String LastUpdateDate;
    public long RankOfCarType;
    public String NameOfCarType;
    public String CampaignMessage;
    private static final long serialVersionUID = 1L;
    
    /**
     * Returns null for a null object; otherwise it copies the five keys into this instance and
     * returns it. getLong and getString throw JSONException on a missing key, which can leave the
     * earlier fields already set.
     */
    public SafeCoinSummary toObject(JSONObject obj) throws JSONException{
        if(obj == null){
            return null;
        }
        else{
            this.SafeCoin2Score = obj.getLong("SafeCoin2Score");
            this.LastUpdateDate = obj.getString("LastUpdateDate");
            this.RankOfCarType = obj.getLong("RankOfCarType");
            this.NameOfCarType = obj.getString("NameOfCarType");
            this.CampaignMessage = obj.getString("CampaignMessage");
        }
        return this;
    }

}

/*
 * Holds one rank response as deserialized by Gson, plus the list of ranked entries, and can pick
 * out the entry matching its own Tid.
 */
package com.solronix.finemileagelog.model.safecoin;

import com.solronix.finemileagelog.model.BaseJsonObject;

import java.io.Serializable;
import java.util.List;

public class SafeCoinRankData extends BaseJsonObject implements Serializable{
    
    private static final long serialVersionUID = 1L;
    public String Tid;
    public String Month;
    public int Rank;
    public String CarName;
    public List<RankItem> rankItem;
    public int num;
    public int Total;
    
    /**
     * Returns the mCoin of the first entry whose Tid equals this object's Tid, or -1 when the list
     * is null, empty or has no match; Tid must be non-null once the list has entries.
     */
    public long getMySafeCoin(){
        if(rankItem != null && rankItem.size() >0){
            for(RankItem item : rankItem){
                if(Tid.equals(item.Tid)){
                    return item.mCoin;
                }
            }
        }
        return -1;
    }
}

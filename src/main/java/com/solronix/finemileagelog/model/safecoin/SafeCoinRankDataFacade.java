/*
 * Fetches SafeCoinRankData through a cache link set ahead of a network link, choosing the REQA092
 * or REQA091 request by Parameter.isTotal. Each link rebuilds the request string from the
 * Parameter, and that string is also the SAFECOIN_RANK cache key, so all three copies must build
 * it the same way or the cache lookup and the cache insert will not meet. Every link overwrites
 * Parameter.mac with the device MAC, which changes the caller's object in place.
 */
package com.solronix.finemileagelog.model.safecoin;

import com.solronix.common.Utils;
import com.solronix.finemileagelog.FineRemoconApp;
import com.solronix.finemileagelog.model.CacheManager;
import com.solronix.finemileagelog.model.DataChain;
import com.solronix.finemileagelog.model.DataFacade;
import com.solronix.network.API;
import com.solronix.network.NetworkException;
import com.google.gson.Gson;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SafeCoinRankDataFacade extends DataFacade<SafeCoinRankDataFacade.Parameter, SafeCoinRankData> {
    public static SafeCoinRankDataFacade instance;
    
    static {
        DataChain<Parameter, SafeCoinRankData> dataHead;
        DataChain<Parameter, SafeCoinRankData> dataNetwork;

        dataHead = new DataChain<Parameter, SafeCoinRankData>() {

            @Override
            protected SafeCoinRankData getData(Parameter data) throws NetworkException, JSONException {
                data.mac = Utils.getMACAddress(FineRemoconApp.getApp());
                String api = "";
                // Example: isTotal true and rank 5 give "REQA092?TID=<mac>&RANK=5"; isTotal false
                // gives the same string with REQA091.
                if(data.isTotal) {
                    api = "REQA092?TID=" + data.mac + "&RANK="+data.rank;
                }
                else {
                    api ="REQA091?TID=" + data.mac + "&RANK="+data.rank;
                }
                
                CacheManager mngr = CacheManager.getInstance();
                SafeCoinRankData result = (SafeCoinRankData) mngr.getCache(CacheManager.CacheType.SAFECOIN_RANK, api);
                return result;
            }

            @Override
            protected SafeCoinRankData onSuccess(Parameter inData, SafeCoinRankData result) {
                // A failed MAC lookup is only printed, and the key is then built from whatever mac
                // the Parameter already holds, such as the value written earlier by getData.
                try {
                    inData.mac = Utils.getMACAddress(FineRemoconApp.getApp());
                } catch (NetworkException e) {
                    e.printStackTrace();
                }
                
                String api = "";
                if(inData.isTotal) {
                    api = "REQA092?TID=" + inData.mac + "&RANK="+inData.rank;
                }
                else {
                    api ="REQA091?TID=" + inData.mac + "&RANK="+inData.rank;
                }
                
                CacheManager mngr = CacheManager.getInstance();
                mngr.insertCache(CacheManager.CacheType.SAFECOIN_RANK, api, result);
                return result;
            }
        };

        dataNetwork = new DataChain<SafeCoinRankDataFacade.Parameter, SafeCoinRankData>() {

            @Override
            protected SafeCoinRankData getData(Parameter data)
                    throws NetworkException, JSONException {
                data.mac = Utils.getMACAddress(FineRemoconApp.getApp());
                String api = "";
                if(data.isTotal) {
                    api = "REQA092?TID=" + data.mac + "&RANK="+data.rank;
                }
                else {
                    api ="REQA091?TID=" + data.mac + "&RANK="+data.rank;
                }
                JSONObject jsonObject = API.get(api);

                Gson gson = new Gson();
                SafeCoinRankData result = gson.fromJson(jsonObject.toString(), SafeCoinRankData.class);
                // The entries arrive under "data", which matches no field, so rankItem is rebuilt
                // item by item and replaces whatever Gson set; a response without "data" throws
                // JSONException.
                JSONArray jsonArray = jsonObject.getJSONArray("data");
                result.rankItem = new ArrayList<RankItem>();
                for(int i=0; i<jsonArray.length(); i++){
                    RankItem item = gson.fromJson(jsonArray.getJSONObject(i).toString(), RankItem.class);
                    result.rankItem.add(item);
                }
                return result;
            }
        };

        dataHead.setNextChain(dataNetwork);

        instance = new SafeCoinRankDataFacade(dataHead);
    }

    public static SafeCoinRankDataFacade getInstance() {
        return instance;
    }

    public SafeCoinRankDataFacade(DataChain<Parameter, SafeCoinRankData> dHead) {
        super(dHead);
    }
    
    /**
     * Request arguments: mac is written by the chain links rather than by the caller, and rank is
     * appended as the RANK query value.
     */
    public static class Parameter implements Serializable{
        private static final long serialVersionUID = 1L;
        public boolean isTotal;
        public String mac;
        public int rank;
    }

}

/*
 * Loads the device's recent destinations as a list through a single network DataChain link, with
 * no cache link in front. The argument is ignored: the request uses the device MAC as TID. Gson
 * maps each element of the response's "data" array into a SafeCoinRecentDst. An entry is kept when
 * either poi_name or address is non-empty, and kept entries stay in response order.
 */
package com.solronix.finemileagelog.model.safecoin;

import android.text.TextUtils;
import android.util.Log;

import com.solronix.common.Utils;
import com.solronix.finemileagelog.FineRemoconApp;
import com.solronix.finemileagelog.model.DataChain;
import com.solronix.finemileagelog.model.DataFacade;
import com.solronix.network.API;
import com.solronix.network.NetworkException;
import com.google.gson.Gson;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SafeCoinRecentDstFacade extends DataFacade<String, LinkedList<SafeCoinRecentDst>>{
    private static final String TAG = SafeCoinRecentDstFacade.class.getSimpleName();
    public final static String APIString = "REQA003?TID=";
    public static SafeCoinRecentDstFacade instance;
    
    static {
        DataChain<String, LinkedList<SafeCoinRecentDst>> dataNetwork;

        dataNetwork = new DataChain<String, LinkedList<SafeCoinRecentDst>>() {

            @Override
            protected LinkedList<SafeCoinRecentDst> getData(String data)
                    throws NetworkException, JSONException {
                String mac = Utils.getMACAddress(FineRemoconApp.getApp());
                JSONObject jsonObject = API.get(APIString + mac);
                Log.i( TAG,APIString + mac);
                // A response without a "data" array throws JSONException; an empty array yields an
                // empty list.
                JSONArray jsonArray = jsonObject.getJSONArray("data");
                
                LinkedList<SafeCoinRecentDst> recentList = new LinkedList<SafeCoinRecentDst>();
                Log.i(TAG, "JSONArray is size : "+jsonArray.length());
                for(int i = 0; i < jsonArray.length(); i ++){
                    JSONObject temp = jsonArray.getJSONObject(i);
                    Gson gson = new Gson();
                    SafeCoinRecentDst safeCoin = gson.fromJson(temp.toString(), SafeCoinRecentDst.class);
                    // skip entries without a name and an address
                    if(!TextUtils.isEmpty(safeCoin.poi_name) || !TextUtils.isEmpty(safeCoin.address)){
                        // Example: an entry with an empty poi_name but with an address is kept,
                        // while one with both fields empty is dropped yet still logged below.
                        recentList.add(safeCoin);
                    }
                    Log.i(TAG, "JSONObject : "+safeCoin.toString());
                }
                
                return recentList;
            }
        };
        dataNetwork.setNetworkChain();

        instance = new SafeCoinRecentDstFacade(dataNetwork);
    }

    public static SafeCoinRecentDstFacade getInstance(){
        return instance;
    }

    public SafeCoinRecentDstFacade(DataChain<String, LinkedList<SafeCoinRecentDst>> dHead) {
        super(dHead);
    }
}

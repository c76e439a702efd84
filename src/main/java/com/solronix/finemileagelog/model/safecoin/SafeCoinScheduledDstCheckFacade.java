/*
 * Loads the scheduled destination list through a single network DataChain link, with no cache
 * link. The request key comes from the application's smartFineFUCKey field rather than from the
 * argument, and API.getURL_14807() is passed to API.get along with the request string. Each
 * element of the response's "data" array becomes one SafeCoinScheduledDstCheck, in response order.
 * A missing "data" array throws JSONException.
 */
package com.solronix.finemileagelog.model.safecoin;

import android.util.Log;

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

public class SafeCoinScheduledDstCheckFacade extends DataFacade<String, LinkedList<SafeCoinScheduledDstCheck>> {

    private static final String TAG = SafeCoinScheduledDstCheckFacade.class.getSimpleName();
    public final static String APIString = "REQF106?KEY=";
    public static SafeCoinScheduledDstCheckFacade instance;

    static {
        DataChain<String, LinkedList<SafeCoinScheduledDstCheck>> dataNetwork;

        dataNetwork = new DataChain<String, LinkedList<SafeCoinScheduledDstCheck>>() {

            @Override
            protected LinkedList<SafeCoinScheduledDstCheck> getData(String data) throws NetworkException, JSONException {
                FineRemoconApp app = FineRemoconApp.getApp();
                // The field is read on every call, so each request uses the app's current value of
                // smartFineFUCKey; the passed argument plays no part.
                String key = app.smartFineFUCKey;
                JSONObject jsonObject = API.get(APIString + key, API.getURL_14807());

                Log.i(TAG, APIString + key);
                JSONArray jsonArray = jsonObject.getJSONArray("data");
                
                LinkedList<SafeCoinScheduledDstCheck> scheduledList = new LinkedList<SafeCoinScheduledDstCheck>();
                Log.i(TAG, "JSONArray is size : "+jsonArray.length());
                for(int i = 0; i < jsonArray.length(); i ++){
                    JSONObject temp = jsonArray.getJSONObject(i);
                    Gson gson = new Gson();
                    SafeCoinScheduledDstCheck safeCoin = gson.fromJson(temp.toString(), SafeCoinScheduledDstCheck.class);

                    // Inserting at index i appends, because the list holds exactly i entries on
                    // that pass.
                    scheduledList.add(i, safeCoin);
                    Log.i(TAG, "JSONObject : "+safeCoin.toString());
                }
                
                return scheduledList;
            }
        };
        dataNetwork.setNetworkChain();

        instance = new SafeCoinScheduledDstCheckFacade(dataNetwork);
    }

    public static SafeCoinScheduledDstCheckFacade getInstance() {
        return instance;
    }

    public SafeCoinScheduledDstCheckFacade(DataChain<String, LinkedList<SafeCoinScheduledDstCheck>> dHead) {
        super(dHead);
    }
}

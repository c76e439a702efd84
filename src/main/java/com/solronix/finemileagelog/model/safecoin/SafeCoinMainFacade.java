/*
 * Supplies one SafeCoinMain summary through a DataChain built in the static block. A cache link
 * keyed by APIString plus the caller's string comes first. A network link follows; it is flagged
 * with setNetworkChain and maps the whole REQA006 response onto SafeCoinMain with Gson.
 * deleteCache drops the entry that the cache link reads and writes.
 */
package com.solronix.finemileagelog.model.safecoin;

import com.solronix.common.Utils;
import com.solronix.finemileagelog.FineRemoconApp;
import com.solronix.finemileagelog.model.CacheManager;
import com.solronix.finemileagelog.model.CacheManager.CacheType;
import com.solronix.finemileagelog.model.DataChain;
import com.solronix.finemileagelog.model.DataFacade;
import com.solronix.network.API;
import com.solronix.network.NetworkException;
import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

public class SafeCoinMainFacade extends DataFacade<String, SafeCoinMain> {
    public static SafeCoinMainFacade instance;
    public static final String APIString = "REQA006?TID=";

    static {

        DataChain<String, SafeCoinMain> cacheChain = new DataChain<String, SafeCoinMain>() {

            @Override
            protected SafeCoinMain getData(String param) throws NetworkException, JSONException {
                // The cache key uses the caller's param, but the network link always requests with
                // the device MAC. Cached and fetched data share a key only when callers pass that
                // MAC.
                return (SafeCoinMain) CacheManager.getInstance().getCache(
                        CacheType.SAFECOIN_MAIN, APIString + param);
            }

            @Override
            protected SafeCoinMain onSuccess(String param, SafeCoinMain data) {
                CacheManager.getInstance().insertCache(CacheType.SAFECOIN_MAIN,
                        APIString + param, data);
                return data;
            }
        };

        DataChain<String, SafeCoinMain> networkChain = new DataChain<String, SafeCoinMain>() {
            @Override
            protected SafeCoinMain getData(String param)
                    throws NetworkException, JSONException {
                // param is ignored here; the TID is always the device MAC, and a failed MAC lookup
                // throws NetworkException.
                JSONObject response = API.get(APIString + Utils.getMACAddress(FineRemoconApp.getApp()));
                // Gson maps JSON keys onto the fields by their exact names, so StDrive, SafeScore
                // and the rest must match the response's key spelling.
                SafeCoinMain obj = new Gson().fromJson(response.toString(),
                        SafeCoinMain.class);
                return obj;
            }
        };

        networkChain.setNetworkChain();
        cacheChain.setNextChain(networkChain);

        instance = new SafeCoinMainFacade(cacheChain);
    }

    public SafeCoinMainFacade(DataChain<String, SafeCoinMain> chain) {
        super(chain);
    }

    public static SafeCoinMainFacade getInstance() {
        return instance;
    }

    /**
     * Uses the same APIString + param key as the cache link, so param must be the string used when
     * the entry was stored.
     */
    public void deleteCache(String param){
        CacheManager.getInstance().deleteCache(CacheType.SAFECOIN_MAIN, APIString + param);
    }
}

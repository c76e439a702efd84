/*
 * Supplies a device's list of SafeCoinObdCode items through a cache link followed by a network
 * link, both built in the static block. The network link is flagged with setNetworkChain and calls
 * REQA094 with the device MAC. It maps each element of the response's data array with Gson. The
 * cache link reads and writes one fixed key that does not depend on the Parameter, so every
 * request shares a single cached list.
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

import java.io.Serializable;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SafeCoinObdCodeFacade extends DataFacade<SafeCoinObdCodeFacade.Parameter, LinkedList<SafeCoinObdCode>> {
    public static SafeCoinObdCodeFacade instance;

    static {

        DataChain<Parameter, LinkedList<SafeCoinObdCode>> cacheChain = new DataChain<Parameter, LinkedList<SafeCoinObdCode>>() {

            @Override
            protected LinkedList<SafeCoinObdCode> getData(Parameter param) throws NetworkException, JSONException {
                // mac is filled although the key does not use it; a failed lookup still throws
                // NetworkException out of this link.
                param.mac = Utils.getMACAddress(FineRemoconApp.getApp());
                String url = "";
                // The key is the same constant for every call, so a stored list is returned for
                // any Parameter values.
                return (LinkedList<SafeCoinObdCode>) CacheManager.getInstance().getCache(
                        CacheType.SAFECOIN_OBD_CODE, url);
            }

            @Override
            protected LinkedList<SafeCoinObdCode> onSuccess(Parameter param,
                                                            LinkedList<SafeCoinObdCode> data) {
                String url = "";
                // A MAC lookup failure is only printed here, so the list is still stored under the
                // fixed key and returned.
                try {
                    param.mac = Utils.getMACAddress(FineRemoconApp.getApp());
                } catch (NetworkException e) {
                    e.printStackTrace();
                }
                CacheManager.getInstance().insertCache(CacheType.SAFECOIN_OBD_CODE, url, data);
                return data;
            }
        };

        DataChain<Parameter, LinkedList<SafeCoinObdCode>> networkChain = new DataChain<Parameter, LinkedList<SafeCoinObdCode>>() {

            @Override
            protected LinkedList<SafeCoinObdCode> getData(Parameter param)
                    throws NetworkException, JSONException {
                param.mac = Utils.getMACAddress(FineRemoconApp.getApp());
                // Only mac goes into the request; the remaining Parameter fields are not sent.
                JSONObject response = API.get("REQA094?TID=" + param.mac);

                // org.json throws JSONException if data is missing or is not an array.
                JSONArray array = response.getJSONArray("data");
                LinkedList<SafeCoinObdCode> arrayList = new LinkedList<SafeCoinObdCode>();
                // Each element is turned into a SafeCoinObdCode by Gson from its JSON text, and
                // add(i, obj) keeps the server's order.
                for (int i = 0; i < array.length(); i++) {
                    JSONObject jsonObject = array.getJSONObject(i);
                    SafeCoinObdCode obj = new Gson().fromJson(jsonObject.toString(),
                            SafeCoinObdCode.class);
                    arrayList.add(i, obj);
                }
                return arrayList;
            }
        };

        networkChain.setNetworkChain();
        cacheChain.setNextChain(networkChain);

        instance = new SafeCoinObdCodeFacade(cacheChain);
    }

    public SafeCoinObdCodeFacade(DataChain<Parameter, LinkedList<SafeCoinObdCode>> chain) {
        super(chain);
    }

    public static SafeCoinObdCodeFacade getInstance() {
        return instance;
    }

    /**
     * mac is overwritten by each link with the device MAC before use.
     */
    public static class Parameter implements Serializable {
        private static final long serialVersionUID = 1L;
        public String mac;
        public int resID;
        public int index;
    }
}

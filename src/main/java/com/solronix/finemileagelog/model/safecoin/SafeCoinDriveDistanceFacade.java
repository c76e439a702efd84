/*
 * Supplies a device's drive-distance list for one week, month or year through a two-link DataChain
 * built once in the static block. A cache link keyed by the request string comes first. A network
 * link follows; it calls REQA081 and turns each element of the response's data array into a
 * SafeCoinDriveDistance. Every link first overwrites Parameter.mac with the device MAC, then picks
 * one period, checking week, then month, then year. The cache link's onSuccess stores a list under
 * the same key its getData reads.
 */
package com.solronix.finemileagelog.model.safecoin;

import android.text.TextUtils;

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

public class SafeCoinDriveDistanceFacade
        extends
            DataFacade<SafeCoinDriveDistanceFacade.Parameter, LinkedList<SafeCoinDriveDistance>> {
    /**
     * Assigned at the end of the static block, so it is set once the class has initialised.
     */
    public static SafeCoinDriveDistanceFacade instance;

    static {

        // Head of the chain handed to the facade; the network link is attached behind it with
        // setNextChain.
        DataChain<Parameter, LinkedList<SafeCoinDriveDistance>> cacheChain = new DataChain<Parameter, LinkedList<SafeCoinDriveDistance>>() {

            @Override
            protected LinkedList<SafeCoinDriveDistance> getData(Parameter param)
                    throws NetworkException, JSONException {
                String url  = "";
                // A failed MAC lookup here throws NetworkException out of this link. A fresh
                // Parameter holds nulls, which TextUtils.isEmpty treats as empty like the blanks
                // the setters write.
                param.mac = Utils.getMACAddress(FineRemoconApp.getApp());
                // This priority and string shape must match onSuccess and the network link, or a
                // stored list is looked up under a different key. Example: after setMonth(m) on a
                // device whose MAC is t, the key is REQA081?TID=t&MONTH=m.
                if (!TextUtils.isEmpty(param.week)) {
                    url = "REQA081?TID=" + param.mac + "&WEEK=" + param.week;
                }
                else if (!TextUtils.isEmpty(param.month)) {
                    url = "REQA081?TID=" + param.mac + "&MONTH=" + param.month;
                }
                else if (!TextUtils.isEmpty(param.year)) {
                    url = "REQA081?TID=" + param.mac + "&YEAR=" + param.year;
                }

                return (LinkedList<SafeCoinDriveDistance>) CacheManager.getInstance().getCache(
                        CacheType.SAFECOIN_DRIVE_DISTANCE, url);
            }

            @Override
            protected LinkedList<SafeCoinDriveDistance> onSuccess(Parameter param,
                    LinkedList<SafeCoinDriveDistance> data) {
                String url  = "";
                // Unlike getData, a failed MAC lookup is only printed here, so the key is built
                // from whatever mac already holds and the list is still cached and returned.
                try {
                    param.mac = Utils.getMACAddress(FineRemoconApp.getApp());
                }
                catch (NetworkException e) {
                    e.printStackTrace();
                }
                if (!TextUtils.isEmpty(param.week)) {
                    url = "REQA081?TID=" + param.mac + "&WEEK=" + param.week;
                }
                else if (!TextUtils.isEmpty(param.month)) {
                    url = "REQA081?TID=" + param.mac + "&MONTH=" + param.month;
                }
                else if (!TextUtils.isEmpty(param.year)) {
                    url = "REQA081?TID=" + param.mac + "&YEAR=" + param.year;
                }
                CacheManager.getInstance().insertCache(CacheType.SAFECOIN_DRIVE_DISTANCE, url,
                        data);
                return data;
            }
        };

        cacheChain.setNextChain(new DataChain<Parameter, LinkedList<SafeCoinDriveDistance>>() {

            @Override
            protected LinkedList<SafeCoinDriveDistance> getData(Parameter param)
                    throws NetworkException, JSONException {
                JSONObject response = null;
                param.mac = Utils.getMACAddress(FineRemoconApp.getApp());
                if (!TextUtils.isEmpty(param.week)) {
                    response = API.get("REQA081?TID=" + param.mac + "&WEEK=" + param.week);
                }
                else if (!TextUtils.isEmpty(param.month)) {
                    response = API.get("REQA081?TID=" + param.mac + "&MONTH=" + param.month);
                }
                else if (!TextUtils.isEmpty(param.year)) {
                    response = API.get("REQA081?TID=" + param.mac + "&YEAR=" + param.year);
                }
                else
                    throw new NetworkException(10009,
                            "no required parameters - week or month or year");

                // org.json's getJSONArray throws JSONException when data is absent or is not an
                // array.
                JSONArray array = response.getJSONArray("data");
                if(array == null) return null;
                LinkedList<SafeCoinDriveDistance> arrayList = new LinkedList<SafeCoinDriveDistance>();
                // Each element is re-serialised and mapped by Gson onto SafeCoinDriveDistance
                // fields; add(i, obj) keeps the server's order.
                for (int i = 0; i < array.length(); i++) {
                    JSONObject jsonObject = array.getJSONObject(i);
                    SafeCoinDriveDistance obj = new Gson().fromJson(jsonObject.toString(),
                            SafeCoinDriveDistance.class);
                    arrayList.add(i, obj);
                }
                return arrayList;
            }
        });

        instance = new SafeCoinDriveDistanceFacade(cacheChain);
    }

    public SafeCoinDriveDistanceFacade(DataChain<Parameter, LinkedList<SafeCoinDriveDistance>> chain) {
        super(chain);
    }

    public static SafeCoinDriveDistanceFacade getInstance() {
        return instance;
    }

    /**
     * Mutable request shared by every link: mac is rewritten on each call, and each period setter
     * blanks the other two, so only the period set last is used.
     */
    public static class Parameter implements Serializable {
        private static final long serialVersionUID = 1L;
        public String mac;
        private String week;
        private String month;
        private String year;

        public String getWeek() {
            return week;
        }

        public void setWeek(String week) {
            this.week = week;
            this.year = "";
            this.month = "";
        }

        public String getMonth() {
            return month;
        }

        public void setMonth(String month) {
            this.month = month;
            this.week = "";
            this.year = "";
        }

        public String getYear() {
            return year;
        }

        public void setYear(String year) {
            this.year = year;
            this.week = "";
            this.month = "";
        }
    }

}

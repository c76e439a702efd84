/*
 * Supplies a device's drive-duration list for one week, month or year through a DataChain built
 * once in the static block. The chain is a cache link followed by a network link that calls
 * REQA082. The network link parses the response's data array into SafeCoinDriveDuration items.
 * Each link overwrites Parameter.mac with the device MAC and then chooses one period in the order
 * week, month, year. The cache link's onSuccess writes a list under the key its getData reads, and
 * the finished facade is exposed through the static instance.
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

public class SafeCoinDriveDurationFacade
        extends
            DataFacade<SafeCoinDriveDurationFacade.Parameter, LinkedList<SafeCoinDriveDuration>> {
    /**
     * Set at the end of the static block, so it is available as soon as the class is initialised.
     */
    public static SafeCoinDriveDurationFacade instance;

    static {

        // This link heads the chain; the network link is hung behind it with setNextChain.
        DataChain<Parameter, LinkedList<SafeCoinDriveDuration>> cacheChain = new DataChain<Parameter, LinkedList<SafeCoinDriveDuration>>() {

            @Override
            protected LinkedList<SafeCoinDriveDuration> getData(Parameter param)
                    throws NetworkException, JSONException {
                String url  = "";
                // A MAC lookup failure throws NetworkException from this link; null periods on a
                // fresh Parameter count as empty, the same as the setters' blanks.
                param.mac = Utils.getMACAddress(FineRemoconApp.getApp());
                // This key layout must stay identical in onSuccess and the network link, or cached
                // lists are stored and looked up under different strings. Example: setYear(y) on a
                // device with MAC t yields REQA082?TID=t&YEAR=y.
                if (!TextUtils.isEmpty(param.week)) {
                    url = "REQA082?TID=" + param.mac + "&WEEK=" + param.week;
                }
                else if (!TextUtils.isEmpty(param.month)) {
                    url = "REQA082?TID=" + param.mac + "&MONTH=" + param.month;
                }
                else if (!TextUtils.isEmpty(param.year)) {
                    url = "REQA082?TID=" + param.mac + "&YEAR=" + param.year;
                }

                return (LinkedList<SafeCoinDriveDuration>) CacheManager.getInstance().getCache(
                        CacheType.SAFECOIN_DRIVE_DURATION, url);
            }

            @Override
            protected LinkedList<SafeCoinDriveDuration> onSuccess(Parameter param,
                    LinkedList<SafeCoinDriveDuration> data) {
                String url  = "";
                // Here a failed MAC lookup is only printed, so the key uses the mac value already
                // present and the list is still cached and returned.
                try {
                    param.mac = Utils.getMACAddress(FineRemoconApp.getApp());
                }
                catch (NetworkException e) {
                    e.printStackTrace();
                }
                if (!TextUtils.isEmpty(param.week)) {
                    url = "REQA082?TID=" + param.mac + "&WEEK=" + param.week;
                }
                else if (!TextUtils.isEmpty(param.month)) {
                    url = "REQA082?TID=" + param.mac + "&MONTH=" + param.month;
                }
                else if (!TextUtils.isEmpty(param.year)) {
                    url = "REQA082?TID=" + param.mac + "&YEAR=" + param.year;
                }
                CacheManager.getInstance().insertCache(CacheType.SAFECOIN_DRIVE_DURATION, url,
                        data);
                return data;
            }
        };

        cacheChain.setNextChain(new DataChain<Parameter, LinkedList<SafeCoinDriveDuration>>() {

            @Override
            protected LinkedList<SafeCoinDriveDuration> getData(Parameter param)
                    throws NetworkException, JSONException {
                JSONObject response = null;
                param.mac = Utils.getMACAddress(FineRemoconApp.getApp());
                if (!TextUtils.isEmpty(param.week)) {
                    response = API.get("REQA082?TID=" + param.mac + "&WEEK=" + param.week);
                }
                else if (!TextUtils.isEmpty(param.month)) {
                    response = API.get("REQA082?TID=" + param.mac + "&MONTH=" + param.month);
                }
                else if (!TextUtils.isEmpty(param.year)) {
                    response = API.get("REQA082?TID=" + param.mac + "&YEAR=" + param.year);
                }
                else
                    throw new NetworkException(10009,
                            "no required parameters - week or month or year");

                // getJSONArray from org.json throws JSONException if data is missing or is not an
                // array.
                JSONArray array = response.getJSONArray("data");
                if(array == null) return null;
                LinkedList<SafeCoinDriveDuration> arrayList = new LinkedList<SafeCoinDriveDuration>();
                // Each element goes through toString and Gson into a SafeCoinDriveDuration;
                // inserting at index i preserves the server's order.
                for (int i = 0; i < array.length(); i++) {
                    JSONObject jsonObject = array.getJSONObject(i);
                    SafeCoinDriveDuration obj = new Gson().fromJson(jsonObject.toString(),
                            SafeCoinDriveDuration.class);
                    arrayList.add(i, obj);
                }
                return arrayList;
            }
        });

        instance = new SafeCoinDriveDurationFacade(cacheChain);
    }

    public SafeCoinDriveDurationFacade(DataChain<Parameter, LinkedList<SafeCoinDriveDuration>> chain) {
        super(chain);
    }

    public static SafeCoinDriveDurationFacade getInstance() {
        return instance;
    }

    /**
     * Request object that every link mutates: mac is overwritten on each call, and setting one
     * period blanks the other two, so the period set last wins.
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

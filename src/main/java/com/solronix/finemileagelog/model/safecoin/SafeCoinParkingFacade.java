/*
 * Provides one shared facade that fetches a SafeCoinParking record. A static block builds it from
 * two DataChain links: a head that reads and writes the SAFECOIN_PARKING cache, and a network link
 * set behind it. Cache entries are keyed by APIString plus the argument passed in, while the
 * network request uses the device MAC address as TID. deleteCache builds the same key, so getData,
 * onSuccess and deleteCache must build their keys the same way.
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

import org.json.JSONException;
import org.json.JSONObject;

public class SafeCoinParkingFacade extends DataFacade<String, SafeCoinParking>{
    /**
     * Request prefix that also prefixes every cache key, so one argument maps to one entry in the
     * cache lookup, the cache insert and deleteCache.
     */
    public final static String APIString = "REQA093?TID=";
    private static final String TAG = "SafeCoinParkingFacade";
	public static SafeCoinParkingFacade instance;
	
	static {
	    
	    DataChain<String, SafeCoinParking> dHead;
	    DataChain<String, SafeCoinParking> dNetwork;
	    dHead = new DataChain<String, SafeCoinParking>(){
	        
            @Override
            protected SafeCoinParking getData(String data)
                    throws NetworkException, JSONException {
                CacheManager mngr = CacheManager.getInstance();
                // Example: argument "abc" looks up the key "REQA093?TID=abc" and casts the stored
                // value to SafeCoinParking.
                SafeCoinParking result = (SafeCoinParking)mngr.getCache(CacheManager.CacheType.SAFECOIN_PARKING, APIString + data);
                return result;
            }

            @Override
            protected SafeCoinParking onSuccess(String inData,
                    SafeCoinParking result) {
                CacheManager mngr = CacheManager.getInstance();
                mngr.insertCache(CacheManager.CacheType.SAFECOIN_PARKING, APIString + inData, result);
                return result;
            }
	        
	    };
	    
	    dNetwork = new DataChain<String, SafeCoinParking>(){

            @Override
            protected SafeCoinParking getData(String data)
                    throws NetworkException, JSONException {
                // The argument is not used here; the TID is the device MAC, and a failed lookup or
                // request surfaces as NetworkException or JSONException.
                JSONObject json = API.get(APIString + Utils.getMACAddress(FineRemoconApp.getApp()));
                
                Gson gson = new Gson();
                // Gson maps the response keys onto the SafeCoinParking fields by name.
                SafeCoinParking object = gson.fromJson(json.toString(), SafeCoinParking.class);
                
                return object;
            }
	        
	    };
	    
	    dNetwork.setNetworkChain();
	    dHead.setNextChain(dNetwork);
	    
		instance = new SafeCoinParkingFacade(dHead);
	}
	
	public static SafeCoinParkingFacade getInstance(){
		return instance;
	}
	
	public void deleteCache(String data){
	    CacheManager.getInstance().deleteCache(CacheManager.CacheType.SAFECOIN_PARKING, APIString + data);
	}
	
	public SafeCoinParkingFacade(DataChain<String, SafeCoinParking> dHead) {
        super(dHead);
    }
}

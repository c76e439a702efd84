/*
 * Provides one shared facade for SafeCoinSummary, built the same way as the parking facade: a head
 * link that reads and writes the SAFECOIN_SUMMARY cache, set ahead of a network link. The cache
 * key is APIString plus the argument, while the network request uses the device MAC as TID.
 * deleteCache removes the entry under that same argument-based key.
 */
package com.solronix.finemileagelog.model.safecoin;

import com.solronix.common.Utils;
import com.solronix.finemileagelog.FineRemoconApp;
import com.solronix.finemileagelog.model.CacheManager;
import com.solronix.finemileagelog.model.DataChain;
import com.solronix.finemileagelog.model.DataFacade;
import com.solronix.network.API;
import com.solronix.network.NetworkException;

import org.json.JSONException;
import org.json.JSONObject;

public class SafeCoinSummaryFacade extends DataFacade<String, SafeCoinSummary>{
    public final static String APIString = "REQA005?TID=";
	public static SafeCoinSummaryFacade instance;
	
	static {
	    
	    DataChain<String, SafeCoinSummary> dHead;
	    DataChain<String, SafeCoinSummary> dNetwork;
	    dHead = new DataChain<String, SafeCoinSummary>(){
	        
            @Override
            protected SafeCoinSummary getData(String data)
                    throws NetworkException, JSONException {
                CacheManager mngr = CacheManager.getInstance();
                // Example: argument "x" reads the key "REQA005?TID=x", which is the same key that
                // onSuccess writes and deleteCache removes.
                SafeCoinSummary result = (SafeCoinSummary)mngr.getCache(CacheManager.CacheType.SAFECOIN_SUMMARY, APIString + data);
                return result;
            }

            @Override
            protected SafeCoinSummary onSuccess(String inData,
                    SafeCoinSummary result) {
                CacheManager mngr = CacheManager.getInstance();
                // Stores the result under the argument-based key, not under the MAC used for the
                // request.
                mngr.insertCache(CacheManager.CacheType.SAFECOIN_SUMMARY, APIString + inData, result);
                return result;
            }
	        
	    };
	    
	    dNetwork = new DataChain<String, SafeCoinSummary>(){

            @Override
            protected SafeCoinSummary getData(String data)
                    throws NetworkException, JSONException {
                JSONObject json = API.get(APIString + Utils.getMACAddress(FineRemoconApp.getApp()));
                
                // Parsed with SafeCoinSummary.toObject, so a null response gives a null result and
                // a missing key throws JSONException.
                SafeCoinSummary object = new SafeCoinSummary().toObject(json);
                
                return object;
            }
	        
	    };
	    
	    dNetwork.setNetworkChain();
	    dHead.setNextChain(dNetwork);
	    
		instance = new SafeCoinSummaryFacade(dHead);
	}
	
	public static SafeCoinSummaryFacade getInstance(){
		return instance;
	}
	
	public void deleteCache(String data){
	    CacheManager.getInstance().deleteCache(CacheManager.CacheType.SAFECOIN_SUMMARY, APIString + data);
	}
	
	public SafeCoinSummaryFacade(DataChain<String, SafeCoinSummary> dHead) {
        super(dHead);
    }
}

/*
 * Looks up MacReqData by a string key through a two-link chain built in a static block: the
 * MAC_INFO cache first, then a REQA095 request whose JSON reply Gson maps to MacReqData. A value
 * fetched over the network is written back to the cache under the request path, and deleteCache
 * removes that entry so the next get goes to the network.
 */
package com.solronix.finemileagelog.model;

import com.solronix.network.API;
import com.solronix.network.NetworkException;
import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

public class MacReqFacade extends DataFacade<String, MacReqData> {
	private final static String TAG = MacReqFacade.class.getSimpleName();
	public static final String APIString = "REQA095?TID=";
	
	public static MacReqFacade instance;
	static {
		DataChain<String, MacReqData> cacheChain = new DataChain<String, MacReqData>() {

			@Override
			protected MacReqData getData(String key) throws NetworkException, JSONException {
				// The cache key is the request path plus the key, for example REQA095?TID=42,
				// which is the same string that onSuccess stores and deleteCache removes.
				return (MacReqData) CacheManager.getInstance().getCache(CacheManager.CacheType.MAC_INFO, APIString + key);
			}

			@Override
			protected MacReqData onSuccess(String key, MacReqData data) {
				CacheManager.getInstance().insertCache(CacheManager.CacheType.MAC_INFO, APIString + key, data);
				
				return data;
			}
			
		};
		
		DataChain<String, MacReqData> networkChain = new DataChain<String, MacReqData>() {
			
			@Override
			protected MacReqData getData(String key) throws NetworkException, JSONException {
				JSONObject result = API.get(APIString + key);
				MacReqData data = null;
				if (result != null) {
					// A null reply leaves data null, so get returns null and nothing is cached.
					data = new Gson().fromJson(result.toString(), MacReqData.class);

				}
				
				return data;
			}
		};
		// Marks this link so useNetworkChain(true) jumps straight to it; in that mode the cache
		// link is skipped, so the fetched value is not stored.
		networkChain.setNetworkChain();
		
		cacheChain.setNextChain(networkChain); 
		instance = new MacReqFacade(cacheChain);
	}
	
	public static MacReqFacade getInstance() {
		return instance;
	}
	
	
	public void deleteCache(String key) {
		CacheManager.getInstance().deleteCache(CacheManager.CacheType.MAC_INFO, APIString + key);
	}

	public MacReqFacade(DataChain<String, MacReqData> chain) {
		super(chain);
	}

}

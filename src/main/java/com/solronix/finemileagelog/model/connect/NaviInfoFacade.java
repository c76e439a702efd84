/*
 * Looks up the navigation devices registered to this phone. It sends a REQA001 request keyed by
 * the device MAC address and turns the "tidinfo" array into a list of NaviInfo. The static block
 * builds the single chain and instance, and get simply forwards to DataFacade.get. The String
 * parameter is not used in the request.
 */
package com.solronix.finemileagelog.model.connect;

import com.solronix.common.Utils;
import com.solronix.finemileagelog.FineRemoconApp;
import com.solronix.finemileagelog.model.DataChain;
import com.solronix.finemileagelog.model.DataFacade;
import com.solronix.network.API;
import com.solronix.network.NetworkException;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NaviInfoFacade extends DataFacade<String, ArrayList<NaviInfo>>{
	private static NaviInfoFacade instance;
	
	static {
		DataChain<String, ArrayList<NaviInfo>> dataChain = new DataChain<String, ArrayList<NaviInfo>>() {
			@Override
			protected ArrayList<NaviInfo> getData(final String param) throws NetworkException, JSONException {
				// The RSSID value comes from the phone's own MAC address, not from param.
				JSONObject jObject = API.get("REQA001?RSSID="+Utils.getMACAddress(FineRemoconApp.getApp()));
				JSONArray jsonArray = jObject.getJSONArray("tidinfo");
				// Each array entry becomes one NaviInfo, kept in reply order. A missing key in any
				// entry throws JSONException and drops the whole list.
				if(jsonArray != null && jsonArray.length()>0){
					ArrayList<NaviInfo> naviList = new ArrayList<NaviInfo>();
					
					for(int i= 0;i<jsonArray.length();i++){
						JSONObject jsonObject = jsonArray.getJSONObject(i);
						NaviInfo naviInfo = new NaviInfo();
						naviInfo.modelname = jsonObject.getString("modelname");
						naviInfo.tid = jsonObject.getString("tid");
						naviInfo.sockver = jsonObject.getString("sockver");
						naviList.add(naviInfo);
					}
					return naviList;
				}else if(jsonArray.length() == 0){		//null이 아닌데 json 이 [] 일경우는 정상
					return null;
				}else{									//나머지는 에러
					throw new NetworkException(NetworkException.ERROR_RESPONSE, "no data");
				}
			}
		};
		dataChain.setNetworkChain();
		
		instance = new NaviInfoFacade(dataChain);
	}
	
	public NaviInfoFacade(DataChain<String, ArrayList<NaviInfo>> chain) {
		super(chain);
	}
	
	public static NaviInfoFacade getInstance() {
		return instance;
	}
	
	/**
	 * Adds nothing to the parent's behaviour; it only restates the signature with its checked
	 * exceptions.
	 */
	@Override
	public ArrayList<NaviInfo> get(final String param) throws NetworkException, JSONException{
		return super.get(param);
	}
}

/*
 * Gets average speed records for a week, month or year, trying the cache before the network.
 * avgSpeedChain reads CacheManager, and setNextChain attaches networkChain after it. The network
 * link sends a REQA083 request and maps each "data" entry with Gson. The cache key is the exact
 * request path, such as "REQA083?TID=<mac>&WEEK=<week>", so a stored result and a request match
 * one to one. The cache link's onSuccess rebuilds that same key and stores the result under it.
 * When more than one period is set, week wins over month and month over year in every link.
 */
package com.solronix.finemileagelog.model.safecoin;

import android.text.TextUtils;

import com.solronix.common.Utils;
import com.solronix.finemileagelog.FineRemoconApp;
import com.solronix.finemileagelog.model.CacheManager;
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

// 차량 : A083 평균속도 조회
public class SafeCoinAvgSpeedFacade extends DataFacade<SafeCoinAvgSpeedFacade.Parameter, LinkedList<SafeCoinAvgSpeed>> {
	public static SafeCoinAvgSpeedFacade instance;
	
	static {
		DataChain<Parameter, LinkedList<SafeCoinAvgSpeed>> avgSpeedChain = new DataChain<Parameter, LinkedList<SafeCoinAvgSpeed>>() {
			@Override
			protected LinkedList<SafeCoinAvgSpeed> getData(Parameter param) throws NetworkException, JSONException {
				// The MAC goes into TID and into the cache key, so results are kept per phone.
				param.mac = Utils.getMACAddress(FineRemoconApp.getApp());
				String code = "";
				if (!TextUtils.isEmpty(param.week))
					code = "REQA083" + "?TID=" + param.mac + "&WEEK=" + param.week;
				else if (!TextUtils.isEmpty(param.month))
					code = "REQA083" + "?TID=" + param.mac + "&MONTH=" + param.month;
				else if (!TextUtils.isEmpty(param.year))
					code = "REQA083" + "?TID=" + param.mac + "&YEAR=" + param.year;
				
				// The cached value is cast to a list without a type check, so the
				// SAFECOIN_AVG_SPEED entries must only ever hold LinkedList<SafeCoinAvgSpeed>.
				return (LinkedList<SafeCoinAvgSpeed>) CacheManager.getInstance().getCache(CacheManager.CacheType.SAFECOIN_AVG_SPEED, code);
			}
			
			@Override
			protected LinkedList<SafeCoinAvgSpeed> onSuccess( Parameter param, LinkedList<SafeCoinAvgSpeed> result) {
				String code = "";
				// onSuccess cannot declare NetworkException, so a MAC lookup failure is only
				// printed. param.mac then keeps whatever value it already had.
				try {
					param.mac = Utils.getMACAddress(FineRemoconApp.getApp());
				} catch (NetworkException e) {
					e.printStackTrace();
				}
				// These branches must match the ones in getData and in the network link exactly;
				// otherwise results are stored under keys that are never read back.
				if (!TextUtils.isEmpty(param.week)) {
					code = "REQA083" + "?TID=" + param.mac + "&WEEK=" + param.week;
				} else if (!TextUtils.isEmpty(param.month)) {
					code = "REQA083" + "?TID=" + param.mac + "&MONTH=" + param.month;
				} else if (!TextUtils.isEmpty(param.year)) {
					code = "REQA083" + "?TID=" + param.mac + "&YEAR=" + param.year;
				}
				
				CacheManager.getInstance().insertCache(CacheManager.CacheType.SAFECOIN_AVG_SPEED, code, result);
				return result;
			};
		};
		
		DataChain<Parameter, LinkedList<SafeCoinAvgSpeed>> networkChain = new DataChain<Parameter, LinkedList<SafeCoinAvgSpeed>>() {
			@Override
			protected LinkedList<SafeCoinAvgSpeed> getData(Parameter param) throws NetworkException, JSONException {
				param.mac = Utils.getMACAddress(FineRemoconApp.getApp());
				JSONObject json = null;
				if (!TextUtils.isEmpty(param.week))
					json = API.get("REQA083" + "?TID=" + param.mac + "&WEEK=" + param.week);  // 주별
				else if (!TextUtils.isEmpty(param.month))
					json = API.get("REQA083" + "?TID=" + param.mac + "&MONTH=" + param.month);  // 월별
				else if (!TextUtils.isEmpty(param.year))
					json = API.get("REQA083" + "?TID=" + param.mac + "&YEAR=" + param.year);  // 연별
				else
					throw new NetworkException(10009, "no required parameters - week or month or year");
				
				// getJSONArray throws JSONException if "data" is missing rather than returning
				// null.
				JSONArray jArray = json.getJSONArray("data");
				if (jArray == null)
					return null;
				LinkedList<SafeCoinAvgSpeed> avgInfo = new LinkedList<SafeCoinAvgSpeed>();
				
				for(int i=0;i<jArray.length();i++){
					JSONObject avgInfojsonObject = jArray.getJSONObject(i);
					
					Gson gson = new Gson();
					SafeCoinAvgSpeed avg = gson.fromJson(avgInfojsonObject.toString(), SafeCoinAvgSpeed.class);
					
					// Index i equals the current size, so this appends and keeps the server's
					// order.
					avgInfo.add(i,avg);
				}
				return avgInfo;
			}
		};
		avgSpeedChain.setNextChain(networkChain);
		
		instance = new SafeCoinAvgSpeedFacade(avgSpeedChain);
	}
	
	public SafeCoinAvgSpeedFacade(DataChain<Parameter, LinkedList<SafeCoinAvgSpeed>> chain) {
		super(chain);
	}
	
	public static SafeCoinAvgSpeedFacade getInstance() {
		return instance;
	}
	
	/**
	 * Week, month and year are private so the setters can keep at most one of them non-empty. Each
	 * setter clears the other two to "". Before any setter runs, all three are null, which
	 * TextUtils.isEmpty treats as empty.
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

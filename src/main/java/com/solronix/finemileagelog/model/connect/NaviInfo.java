/*
 * Describes a navigation device by tid, modelname and sockver. It can fill itself from a JSON
 * string through parse.
 */
package com.solronix.finemileagelog.model.connect;

import android.text.TextUtils;

import com.solronix.finemileagelog.model.BaseJsonObject;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class NaviInfo extends BaseJsonObject implements Serializable{
	private static final long serialVersionUID = 1L;
	public String tid;
	public String modelname;
	public String sockver;
	
	/**
	 * An empty or null string gives null. Fields are read in the order tid, modelname, sockver, so
	 * if a key is missing, that field and every later one stay null. The half-filled object is
	 * still returned after the stack trace is printed.
	 */
	public static NaviInfo parse(String jsonString){
		if(TextUtils.isEmpty(jsonString)){
			return null;
		}
		NaviInfo info = new NaviInfo();
		JSONObject jsonObject;
		try {
			jsonObject = new JSONObject(jsonString);
			info.tid = jsonObject.getString("tid");
			info.modelname = jsonObject.getString("modelname");
			info.sockver = jsonObject.getString("sockver");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return info;
	}
}

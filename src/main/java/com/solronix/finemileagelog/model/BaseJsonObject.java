/*
 * Gives subclasses a toString that serializes their fields to JSON with Gson.
 */
package com.solronix.finemileagelog.model;

import com.google.gson.Gson;

public class BaseJsonObject {

	@Override
	public String toString() {
		Gson gson = new Gson();
		
		return gson.toJson(this);
	}
	
	
}

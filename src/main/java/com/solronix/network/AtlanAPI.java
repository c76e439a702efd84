/*
 * Fetches place-search results over HTTPS and returns them as a JSONObject. getSearchPlace first
 * asks checkNetwork for an active network, then builds the URL from PROTOCOL, getURL() and the
 * caller's path. It runs a GET through the google-http-client and cuts the JSON object out of a
 * callback-wrapped body. Failures come out as NetworkException (no network, IO error, unexpected
 * body) or JSONException (body not parseable or lacking TotCnt). Apart from the two public host
 * strings, which callers can reassign, the class keeps no state.
 */
package com.solronix.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.solronix.finemileagelog.FineRemoconApp;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonObjectParser;
import com.google.api.client.json.jackson2.JacksonFactory;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class AtlanAPI {

	private static final String TAG = "AtlanAPI";

	private static final String PROTOCOL = "https";	
	
	
	public static String HOST			= "api.navimaps.example/maps/";
	public static String HOST_TEST	= "api.navimaps.example/maps/";
	
	
	
	
	
	public static String getURL(){
		if( FineRemoconApp.BUILD_USE_TEST_SERVER ){
			return HOST_TEST;
		}
		else {
			return HOST;
		}
	}
	
	
	
	
	/**
	 * path is appended unchanged after the host, which ends in a slash, so it supplies the rest of
	 * the path and the query.
	 */
	public static JSONObject getSearchPlace( String path ) throws NetworkException, JSONException {

		JSONObject resultObj 		= null;
		
		if( checkNetwork() == false ){
			throw new NetworkException( 10010, "no available network" );
		}
		else {
			Log.v( TAG, "getSearchPlace : " + path );
			
			String response;
			// A new transport is built on every call. Each request gets 10-second connect and read
			// timeouts and up to 2 retries.
			HttpRequestFactory reqFactory = new NetHttpTransport().createRequestFactory(new HttpRequestInitializer() {
				public void initialize(HttpRequest request) throws IOException {
					request.setParser(new JsonObjectParser( new JacksonFactory()));
					request.setConnectTimeout(10000);
					request.setReadTimeout(10000);
					request.setNumberOfRetries(2);
				}
			});

			try {
				GenericUrl json_url = new GenericUrl( PROTOCOL + "://" + AtlanAPI.getURL() + path );
				Log.d( TAG, "getSearchPlace : " + json_url.toString() );
				response = reqFactory.buildGetRequest(json_url).execute().parseAsString();
				Log.d( TAG, "getSearchPlace - response : " + response );

				// Example: the body search_callback({"TotCnt":3}) starts with the prefix. It is
				// cut from its first "{" up to, but not including, its last character, which
				// leaves {"TotCnt":3}.
				if (response.startsWith("search_callback") && response.indexOf("{") != -1) {
					resultObj = new JSONObject(response.substring(response.indexOf("{"), response.length() - 1));
					// The value is unused; the call only forces a JSONException when TotCnt is
					// missing or not an int, so the caller never gets an object without it.
					resultObj.getInt("TotCnt");
				}
				else {
					Log.e( TAG, "getSearchPlace - response : " + response );
					throw new NetworkException( NetworkException.ERROR_RESPONSE, "invalid response" );
				}
			} catch (IOException e1) {
				e1.printStackTrace();
				Log.e( TAG, "getSearchPlace - IOException : " + e1.getMessage() );
				throw new NetworkException( 10005, e1.getMessage() );
			}
		}
		

		return resultObj;
	}
	
	
	
	
	/**
	 * Only checks that an active network exists; it does not ask whether that network is actually
	 * connected.
	 */
	private static boolean checkNetwork() {
		ConnectivityManager mgr = (ConnectivityManager) FineRemoconApp.getApp().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = mgr.getActiveNetworkInfo();
        if( info != null ){
        	return true;
        }
        else {
        	return false;
        }
	}
	
	
}

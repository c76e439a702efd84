/*
 * Fetches place search results from AtlanAPI and turns them into a SearchPlace. A static block
 * builds a single DataChain and wraps it in the shared instance, which getInstance returns. The
 * chain's getData turns a Parameter into a search.json query, sends it, and maps the JSON reply
 * onto SearchPlace with Gson. Callers fill in a Parameter and pass it to the facade's get method
 * inherited from DataFacade.
 */
package com.solronix.finemileagelog.model.atlan;

import com.solronix.finemileagelog.model.DataChain;
import com.solronix.finemileagelog.model.DataFacade;
import com.solronix.network.AtlanAPI;
import com.solronix.network.NetworkException;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchPlaceDataFacade extends DataFacade<SearchPlaceDataFacade.Parameter, SearchPlace> {
	public static SearchPlaceDataFacade instance;
	
	static {
		// Both branches build the same query string. Only when isCurrentLocation is true are
		// curPosX and curPosY added, so sort can use the caller's position. The keyword is
		// URL-encoded as UTF-8 so spaces and non-ASCII text survive the query.
		DataChain<Parameter, SearchPlace> atlanDataChain = new DataChain<SearchPlaceDataFacade.Parameter, SearchPlace>() {
			@Override
			protected SearchPlace getData(final Parameter param) throws NetworkException, JSONException {
				SearchPlace place = null;
				JSONObject json = null;
				try {
					json = AtlanAPI.getSearchPlace(
							param.isCurrentLocation ? "search.json?authKey=" + param.AuthKey + "&privateKey=" + param.PrivateKey
													+ "&SchType=" + param.SchType
													+ "&keyword=" + URLEncoder.encode(param.Keyword,"UTF-8")
													+ "&page=" + param.Page
													+ "&rows=" + param.Rows
													+ "&sort=" + param.Sort
													+ "&curPosX=" + param.curPosX
													+ "&curPosY=" + param.curPosY
													+ "&callback=search_callback"
									: "search.json?authKey=" + param.AuthKey + "&privateKey=" + param.PrivateKey
												+ "&SchType=" + param.SchType 
												+ "&keyword=" + URLEncoder.encode(param.Keyword, "UTF-8")
												+ "&page=" + param.Page 
												+ "&rows=" + param.Rows 
												+ "&sort=" + param.Sort 
												+ "&callback=search_callback");
					
					Gson gson = new Gson();
					// Gson matches reply keys to SearchPlace's public field names, such as TotCnt
					// and Item, so renaming a field stops it from being filled.
					place = gson.fromJson(json.toString(), SearchPlace.class);
					
				} catch (JsonSyntaxException e) { 
					// Malformed JSON from the server is reported to callers as a response error
					// rather than as a Gson exception.
					throw new NetworkException(NetworkException.ERROR_RESPONSE, "invalid response");
				} catch (JsonParseException e2) {
				} catch (UnsupportedEncodingException e) {
					// UTF-8 is always supported, so this branch only keeps the checked exception
					// from leaking; it reuses the same response error.
					throw new NetworkException(NetworkException.ERROR_RESPONSE, "invalid response");
				}
				
				return place;
			}
		};
		atlanDataChain.setNetworkChain();
		
		// Runs once, when the class is first loaded, so every getInstance call shares this chain.
		instance = new SearchPlaceDataFacade(atlanDataChain);
	};
	
	public SearchPlaceDataFacade(DataChain<Parameter, SearchPlace> chain) {
		super(chain);
	}
	
	public static SearchPlaceDataFacade getInstance() {
		return instance;
	}
	
	/**
	 * Holds the query values for one search. The defaults ask for page 1 with 20 rows and sort 4,
	 * and omit the current position unless isCurrentLocation is set.
	 */
	public static class Parameter implements Serializable {
		private static final long serialVersionUID = 1L;
		
		private String AuthKey = "YOUR_AUTH_KEY";
		private String PrivateKey;
		public int SchType = 0;
		public String Keyword;
		public int Page = 1;
		public int Rows = 20;
		public int Sort = 4;
		public Boolean isCurrentLocation = false;
		public double curPosX;
		public double curPosY;
	}
}

/*
 * Fetches the notice list through a cache link followed by a network link, both built once in a
 * static block. Every lookup uses one fixed cache key, so the Parameter argument does not affect
 * the result. The network link reads the data array of the notice-list reply and converts each
 * element into NoticeData with Gson. The cache link stores the list on the way back.
 */
package com.solronix.finemileagelog.model;

import com.solronix.finemileagelog.FineRemoconApp;
import com.solronix.network.API;
import com.solronix.network.NetworkException;
import com.google.gson.Gson;

import java.io.Serializable;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NoticeFacade extends DataFacade<NoticeFacade.Parameter, LinkedList<NoticeData>> {

	public static NoticeFacade instance;
	static {

		DataChain<Parameter, LinkedList<NoticeData>> cacheChain = new DataChain<Parameter, LinkedList<NoticeData>>() {
			@Override
			protected LinkedList<NoticeData> getData(Parameter param) throws NetworkException, JSONException {
				return (LinkedList<NoticeData>) CacheManager.getInstance().getCache(CacheManager.CacheType.NOTICE, "SafeCoin/Notice?cmd=list");
			}

			@Override
			protected LinkedList<NoticeData> onSuccess(Parameter param, LinkedList<NoticeData> data) {
				CacheManager.getInstance().insertCache(CacheManager.CacheType.NOTICE, "SafeCoin/Notice?cmd=list", data);

				return data;
			}
		};

		// This link is never marked with setNetworkChain, so useNetworkChain(true) on this facade
		// finds no network link and get returns null.
		DataChain<Parameter, LinkedList<NoticeData>> networkChain = new DataChain<Parameter, LinkedList<NoticeData>>() {
			@Override
			protected LinkedList<NoticeData> getData(Parameter param) throws NetworkException, JSONException {

				// The second argument picks the host: a test address when
				// FineRemoconApp.BUILD_USE_TEST_SERVER is set, otherwise the regular one.
				JSONObject result = API.get("SafeCoin/Notice?cmd=list", FineRemoconApp.BUILD_USE_TEST_SERVER ? "203.0.113.10/" : "api.example/");
				JSONArray data = null;
				if (result != null) {
					// getJSONArray throws JSONException if the data field is missing or not an
					// array, and that exception propagates out of get.
					data = result.getJSONArray("data");

				}

				// When the reply or its array is null, an empty list is returned instead of null,
				// so the cache link still stores it and later lookups return that empty list
				// without going to the network.
				LinkedList<NoticeData> list = new LinkedList<NoticeData>();
				if (data != null) {
					for (int i = 0; i < data.length(); i++) {
						JSONObject obj = data.getJSONObject(i);
						list.add(i, new Gson().fromJson(obj.toString(), NoticeData.class));
					}
				}

				return list;
			}
		};

		cacheChain.setNextChain(networkChain);

		instance = new NoticeFacade(cacheChain);
	}

	public static NoticeFacade getInstance() {
		return instance;
	}

	public NoticeFacade(DataChain<Parameter, LinkedList<NoticeData>> chain) {
		super(chain);
	}

	/**
	 * Has no fields; it exists only to fill the Serializable key type.
	 */
	public static class Parameter implements Serializable {
		private static final long serialVersionUID = 1L;


	}

}

/*
 * Holds an in-memory, process-wide cache of serializable values, split into one map per CacheType.
 * A lazily created singleton owns a map from type to key/value map. insertCache creates a type's
 * inner map on first use, getCache and deleteCache treat a missing inner map as empty, and
 * deleteCaches drops every type at once.
 */
package com.solronix.finemileagelog.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class CacheManager {
	private static CacheManager instance;
	public static CacheManager getInstance() {
		if (instance == null) {
			instance = new CacheManager();
		}
		
		return instance;
	}
	
	private Map<CacheType, Map<Serializable, Serializable>> cachess 
	= new HashMap<CacheManager.CacheType, Map<Serializable,Serializable>>();

	public enum CacheType {
		SAFECOIN_MAIN,
		SAFECOIN_SUMMARY,
		SAFECOIN_AVG_SPEED,
		SAFECOIN_DRIVE_DETAIL,
		SAFECOIN_DRIVE_DISTANCE,
		SAFECOIN_DRIVE_DURATION,
		SAFECOIN_RECENT_DST,
		SAFECOIN_PARKING,
		
		MAC_INFO,
		NAVI_INFO,
		
		SAFECOIN_RANK,
		SAFECOIN_OBD_CODE,
		ATLAN_PLACE_SEARCH,
		OPEN_API_FORECAST,
		OPEN_API_DAUM_COORD2ADDR,
		
		NOTICE
	}
	
	public void deleteCache(CacheType type, Serializable key) {
		Map<Serializable, Serializable> caches = cachess.get(type);
		if (caches != null) {
			caches.remove(key);
		}
	}
	
	/**
	 * Clears the outer map, so each type's inner map is created again on its next insert.
	 */
	public void deleteCaches() {
		cachess.clear();
	}
	
	/**
	 * Returns null both for an unknown key and for a key stored with a null value; callers cannot
	 * tell the two apart.
	 */
	public Serializable getCache(CacheType type, Serializable key) {
		Map<Serializable, Serializable> caches = cachess.get(type);
		if (caches != null) {
			return caches.get(key);
		}
		
		return null;
	}
	
	/**
	 * Storing under an existing key replaces the earlier value for that type.
	 */
	public void insertCache(CacheType type, Serializable key, Serializable value) {
		Map<Serializable, Serializable> caches = cachess.get(type);
		if (caches  == null) {
			caches = new HashMap<Serializable, Serializable>();
			cachess.put(type, caches);
		}
		caches.put(key, value);
	}
}

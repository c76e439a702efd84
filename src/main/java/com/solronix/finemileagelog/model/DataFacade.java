/*
 * Wraps the first link of a DataChain. get normally runs the whole chain, but after
 * useNetworkChain(true) it runs from the first link flagged as network, skipping earlier links
 * such as a cache.
 */
package com.solronix.finemileagelog.model;

import com.solronix.network.NetworkException;

import java.io.Serializable;

import org.json.JSONException;

public class DataFacade<K extends Serializable, V extends Serializable> {

	private DataChain<K, V> mDataChain;
	private boolean mbIsForceUseNetworkChain = false;

	public DataFacade(DataChain<K, V> chain) {
		mDataChain = chain;
	}

	/**
	 * The forced mode lasts for one call: the flag resets once a network link is found, before
	 * that link runs; if no link is flagged, null is returned and the flag stays set. Starting at
	 * that link also means earlier links' onSuccess never sees the result.
	 */
	public V get(K key) throws NetworkException, JSONException {
		if (mbIsForceUseNetworkChain) {
			DataChain<K, V> chain = mDataChain;
			while (chain != null) {
				if (chain.isNetworkChain()) {
					mbIsForceUseNetworkChain = false;
					return chain.get(key);
				} else {
					chain = chain.getNextChain();
				}
			}
			
			return null;
		} else {
			return mDataChain.get(key);
		}
	}
	
	public DataChain<K, V> getChains() {
		return mDataChain;
	}
	
	public DataFacade<K, V> useNetworkChain(boolean yes) {
		mbIsForceUseNetworkChain = yes;
		
		return this;
	}
}

/*
 * Defines a linked chain of data sources keyed by K. get asks this link's getData first and
 * recurses into the next link only when that yields null. A value found further down passes
 * through onSuccess on the way back, which lets an earlier link store it. A flag marks links that
 * fetch over the network so DataFacade can seek them out.
 */
package com.solronix.finemileagelog.model;

import com.solronix.network.NetworkException;

import java.io.Serializable;

import org.json.JSONException;

public abstract class DataChain<K extends Serializable, V extends Serializable> {
	private DataChain<K, V> next;
	private boolean isNetworkChain;
	
	protected abstract V getData(K key) throws NetworkException, JSONException;
	
	private V onFail(K key) {
		return null;
	}
	
	protected V onSuccess(K key, V data) {return data;}
	
	/**
	 * Example with a cache link followed by a network link: a cache hit returns at once without
	 * onSuccess, while a miss calls the network link and a non-null result passes through the
	 * cache link's onSuccess before returning; exceptions from any getData propagate uncaught.
	 */
	public V get(K key) throws NetworkException, JSONException {
		V result = getData(key);
		if (result == null) {
			if (next == null) {
				return onFail(key);
			} else {
				result = next.get(key);
				if (result == null) {
					return onFail(key);
				} else {
					return onSuccess(key, result);
				}
			}
		} else {
			return result;
		}
	}
	
	public void setNetworkChain() {
		isNetworkChain = true;
	}
	
	public boolean isNetworkChain() {
		return isNetworkChain;
	}
	
	public DataChain<K, V> getNextChain() {
		return next;
	}
	
	public DataChain<K, V> setNextChain(DataChain<K, V> next) {
		this.next = next;
		return this;
	}
}

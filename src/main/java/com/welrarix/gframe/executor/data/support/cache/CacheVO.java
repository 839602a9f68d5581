/*
 * Serializable holder pairing a cache name with a cache value; both start null and change only
 * through the setters.
 */
package com.welrarix.gframe.executor.data.support.cache;

import java.io.Serializable;

public class CacheVO implements Serializable{

	private static final long serialVersionUID = 5885425685746404381L;
	private String cacheName;
	/**
	 * Typed as Serializable so the whole holder stays serializable.
	 */
	private Serializable cacheValue;
	
	public String getCacheName() {
		return cacheName;
	}
	public void setCacheName(String cacheName) {
		this.cacheName = cacheName;
	}
	public Serializable getCacheValue() {
		return cacheValue;
	}
	public void setCacheValue(Serializable cacheValue) {
		this.cacheValue = cacheValue;
	}
}

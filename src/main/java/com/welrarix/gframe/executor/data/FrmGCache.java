/*
 * Registry of named cache clients, carried under the GCACHE tag, with one HashMap per client type.
 * Each setCache overload, and memoryCahce, stores into the map for its argument's type, and each
 * getter reads only its own map. The same name can therefore point to different caches in
 * different maps.
 */
package com.welrarix.gframe.executor.data;

import com.welrarix.gcache.client.Cache;
import com.welrarix.gcache.client.L2Cache.RemoteL2Cache;
import com.welrarix.gcache.client.L2Cache.SqlKeyL2Cache;
import com.welrarix.gcache.client.SqlKeyCache;
import com.welrarix.gcache.client.memoryCache.MemoryCache;

import java.util.HashMap;
import java.util.Map;

public class FrmGCache extends FrmDataObjBase {
	private Map<String, SqlKeyCache> sqlKeyCacheMap = new HashMap<String, SqlKeyCache>();
	private Map<String, SqlKeyL2Cache> sqlKeyL2CacheMap = new HashMap<String, SqlKeyL2Cache>();
	private Map<String, com.welrarix.gcache.client.Cache> cacheMap = new HashMap<String, com.welrarix.gcache.client.Cache>();
	private Map<String, RemoteL2Cache> remoteL2CacheMap = new HashMap<String, RemoteL2Cache>();
	private Map<String, MemoryCache> memoryCacheMap = new HashMap<String, MemoryCache>();

	/**
	 * Overloads are chosen by the argument's compile-time type, so the declared type at the call
	 * site decides which map, and so which getter, sees the cache. A repeated name replaces the
	 * earlier entry.
	 */
	public void setCache(String name, SqlKeyCache cache) {
		sqlKeyCacheMap.put(name, cache);
	}
	
	public void setCache(String name, SqlKeyL2Cache cache) {
		sqlKeyL2CacheMap.put(name, cache);
	}
	
	public void setCache(String name, com.welrarix.gcache.client.Cache cache) {
		cacheMap.put(name, cache);
	}
	
	public void setCache(String name, RemoteL2Cache cache) {
		remoteL2CacheMap.put(name, cache);
	}
	
	public void memoryCahce(String name , MemoryCache memoryCache){
		memoryCacheMap.put(name, memoryCache);
	}
	
	/**
	 * Returns null when no cache was stored under this name.
	 */
	public SqlKeyCache getSqlKeyCache(String name){
		return sqlKeyCacheMap.get(name);
	}
	
	public SqlKeyL2Cache getSqlKeyL2Cache(String name){
		return sqlKeyL2CacheMap.get(name);
	}
	
	public com.welrarix.gcache.client.Cache getCache(String name){
		return cacheMap.get(name);
	}
	
	public RemoteL2Cache getRemoteL2Cache(String name){
		return remoteL2CacheMap.get(name);
	}
	
	public MemoryCache getMemoryCache(String name){
		return memoryCacheMap.get(name);
	}

	@Override
	public int getDataType() {
		return FrmDataObj.GCACHE;
	}

	/**
	 * Leaves all five maps populated.
	 */
	@Override
	public void clear() {

	}

}

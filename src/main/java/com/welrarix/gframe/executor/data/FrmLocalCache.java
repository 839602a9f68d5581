/*
 * Keeps a key-to-Serializable map in memory that threads share, and can write it to or reload it
 * from a file of serialized CacheVO records. Given a path, the constructor loads that file at
 * once; if loading fails, the cache starts empty. setCache, getCache and rmCache keep cache and
 * cacheKeyIndex in step under one lock. syncToFile copies both under that lock and then writes the
 * copy outside it, so writers are not held up by file I/O.
 */
package com.welrarix.gframe.executor.data;

import com.welrarix.gframe.executor.data.support.cache.CacheVO;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FrmLocalCache extends FrmDataObjBase {
	
	private static Log log = LogFactory.getFactory().getInstance(FrmLocalCache.class);

	/**
	 * 自定义序列化版本号
	 */
	private static final long serialVersionUID = 7018431520352539416L;
	private String path;
	private Map<String, Serializable> cache;
	/**
	 * Mirrors the keys of cache; saving writes one record per key here, and getIndexSet hands out
	 * a copy of it.
	 */
	private Set<String> cacheKeyIndex;
	private Object lock;
	
	public FrmLocalCache() {
		this(null);
	}
	
	public FrmLocalCache(String path) {
		super();
		this.path = path;
		cache = new HashMap<String, Serializable>();
		cacheKeyIndex = new HashSet<String>();
		lock = new Object();
		// A null path skips loading. An empty string reaches readCacheToMemory, which throws, so
		// that case also ends with an empty cache.
		if (path != null) {
			try {
				readCacheToMemory();
			} catch (Exception e) {
				log.error("read cache error");
				// Entries loaded before a failure are discarded: if the third record in a file
				// fails to deserialize, the first two are dropped as well.
				cache.clear();
				cacheKeyIndex.clear();
				cache = new HashMap<String, Serializable>();
				cacheKeyIndex = new HashSet<String>();
			}
		}
	}

	public void setCache(String key, Serializable value) {
		synchronized (lock) {
			cache.put(key, value);
			cacheKeyIndex.add(key);
		}
	}
	
	public Serializable getCache(String key) {
		synchronized (lock) {
			return cache.get(key);
		}
	}
	
	public void rmCache(String key) {
		synchronized (lock) {
			cache.remove(key);
			cacheKeyIndex.remove(key);
		}
	}
	
	public Set<String> getIndexSet() {
		synchronized (lock) {
			Set<String> rtInfo = new HashSet<String>();
			rtInfo.addAll(cacheKeyIndex);
			return rtInfo;
		}
	}
	
	/**
	 * Any failure, including an unset path, is logged and not rethrown.
	 */
	public void syncToFile() {
		try {
			saveCacheToFile();
		} catch (Exception e) {
			log.error("sync to file error");
		}
	}
	
	/**
	 * Replaces the stored path before writing, so later syncToFile() calls also use this path.
	 */
	public void syncToFile(String path) {
		this.path = path;
		syncToFile();
	}
	
	private void saveCacheToFile() throws Exception {
		if (path != null && !path.equals("")) {
			Map<String, Serializable> tmpCache = new HashMap<String, Serializable>();
			Set<String> tmpCacheKeyIndex = new HashSet<String>();
			synchronized (lock) {
				tmpCache.putAll(cache);
				tmpCacheKeyIndex.addAll(cacheKeyIndex);
			}
			FileOutputStream fileOutputStream = null;
			ObjectOutputStream outputStream = null;
			try {
				// FileOutputStream truncates an existing file, so after a save the file holds only
				// the current entries, and a key with a null value is still written as a record.
				fileOutputStream = new FileOutputStream(new File(path));
				outputStream = new ObjectOutputStream(fileOutputStream);
				for(String tmpKey:tmpCacheKeyIndex) {
					Serializable value = tmpCache.get(tmpKey);
					CacheVO cacheVO = new CacheVO();
					cacheVO.setCacheName(tmpKey);
					cacheVO.setCacheValue(value);
					outputStream.writeObject(cacheVO);
				}
			} catch (Exception e) {
				throw e;
			} finally {
				if (outputStream != null) {
					try {
						outputStream.flush();
						outputStream.close();
					} catch (Exception e2) {
						log.error("close output stream error",e2);
					}
				}
				if (fileOutputStream != null) {
					try {
						fileOutputStream.close();
					} catch (Exception e2) {
						log.error("close output stream error",e2);
					}
				}
			}
			log.info("update cache success,update time"+(new Date()));
		} else {
			throw new Exception("there is no definePath,save is unused");
		}
	}

	
	/**
	 * Reads objects until the stream ends; the end of the file arrives as an EOFException, which
	 * is the normal exit. Objects that are not CacheVO are skipped, and a later record with the
	 * same name overwrites an earlier one.
	 */
	private void readCacheToMemory() throws Exception {
		if (path != null && !path.equals("")) {
			FileInputStream inputStream = null;
			ObjectInputStream objectInputStream = null;
			try {
				synchronized (lock) {
					inputStream = new FileInputStream(new File(path));
					objectInputStream = new ObjectInputStream(inputStream);
					Object object;
					// readObject returns null only when a null was written, and that also ends the
					// loop.
					while ((object = objectInputStream.readObject()) != null) {
						if (object instanceof CacheVO) {
							CacheVO cacheVO = (CacheVO) object;
							cache.put(cacheVO.getCacheName(), cacheVO.getCacheValue());
							cacheKeyIndex.add(cacheVO.getCacheName());
						}
					}
				}
			} catch (EOFException e) {
				// 文件已读完，所有缓存项均已载入
			} catch (Exception e) {
				throw e;
			} finally {
				if (objectInputStream != null) {
					try {
						objectInputStream.close();
						objectInputStream = null;
					} catch (Exception e2) {
						log.error("close object input stream error",e2);
					}
				}
				if (inputStream != null) {
					try {
						inputStream.close();
						inputStream = null;
					} catch (Exception e2) {
						log.error("close input stream error",e2);
					}
				}
			}
		} else {
			throw new Exception("there is no definePath,save is unused");
		}
	}

	@Override
	public int getDataType() {
		return 15;
	}

	@Override
	public void clear() {
		
	}
}

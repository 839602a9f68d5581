/*
 * Starts and stops the NDS core through static entry points. startNDS builds a cache, hands it to
 * a new NDS, starts it, and then registers both in the shared ExtendAPIPool. stopNDS fetches the
 * NDS from that pool, stops its thread, pauses two seconds and then cleans the cached data.
 */
package com.welrarix.gframe.extend.run;

import com.welrarix.gframe.extend.ExtendAPIPool;
import com.welrarix.gframe.extend.nds.api.NDS;
import com.welrarix.gframe.extend.nds.api.NDSCache;
import com.welrarix.gframe.extend.nds.cache.NDSCacheImpl;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * @description 系统初始化
 */
public class NDSStart {
	private static Log log=LogFactory.getFactory().getInstance(NDSStart.class);

	public static void startNDS() {
		ExtendAPIPool extendAPIPool = ExtendAPIPool.getExtendAPIPool();
		// 启动核心类
		NDSCache ndsCache = new NDSCacheImpl();
		NDS nds = new NDS(ndsCache);
		nds.start();
		// Registration comes after start, so the pool only ever receives an NDS whose start has
		// already been called.
		extendAPIPool.initNDS(ndsCache, nds);
	}
	
	public static void stopNDS(){
		ExtendAPIPool extendAPIPool = ExtendAPIPool.getExtendAPIPool();
		NDS nds=extendAPIPool.getNds();
		nds.stopthisThead();
		//等待他休眠一个周期，在清除缓存
		try {
			Thread.sleep(2 * 1000);
		} catch (InterruptedException e) {
			// An interrupted pause is only logged; the cache is still cleaned afterwards.
			log.error(e);
		}
		NDSCache ndsCache= extendAPIPool.getNdsCache();
		if(ndsCache!=null){
			ndsCache.clean();
		}
	}

}

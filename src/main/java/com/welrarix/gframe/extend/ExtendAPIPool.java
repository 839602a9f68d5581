/*
 * Holds one process-wide pair of NDS and NDSCache references in an eagerly created singleton.
 * initNDS assigns both under the write lock and each getter reads under the read lock, so getters
 * wait during an update and then see the assigned values from any thread.
 */
package com.welrarix.gframe.extend;

import com.welrarix.gframe.extend.nds.api.NDS;
import com.welrarix.gframe.extend.nds.api.NDSCache;

import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * <p>Description:扩展API接口池，用来访问扩展API接口，此类为单例模式</p>
 */
public class ExtendAPIPool {
	
	private static final ExtendAPIPool EXTEND_API_POOL = new ExtendAPIPool();
	
	public static ExtendAPIPool getExtendAPIPool(){
		return EXTEND_API_POOL;
	}
	
	private ExtendAPIPool(){
		
	}
	/**
	 * NDS
	 */
	private NDS nds = null;
	/**
	 * Both fields stay null until initNDS is first called.
	 */
	private NDSCache ndsCache = null;
	private ReadWriteLock ndsReadWriteLock = new ReentrantReadWriteLock();
	public void initNDS(NDSCache ndsCache,NDS nds){
		ndsReadWriteLock.writeLock().lock();
		try{
			this.ndsCache = ndsCache;
			this.nds = nds;
		}finally{
			ndsReadWriteLock.writeLock().unlock();
		}
	}
	public NDSCache getNdsCache() {
		ndsReadWriteLock.readLock().lock();
		try{
			return ndsCache;
		}finally{
			ndsReadWriteLock.readLock().unlock();
		}
	}
	public NDS getNds(){
		ndsReadWriteLock.readLock().lock();
		try{
			return nds;
		}finally{
			ndsReadWriteLock.readLock().unlock();
		}
	}

}

/*
 * Keeps one MutiThreadSeqManager per manager name, created on the first request and returned on
 * every later one; synchronization on the class makes concurrent first calls create a single
 * instance.
 */
package com.welrarix.gframe.util.Thread.mutiThreadSeqManager;

import java.util.HashMap;
import java.util.Map;

public class MutiThreadSeqManagerFactory {
	private static Map<String,MutiThreadSeqManager> map = new HashMap<String,MutiThreadSeqManager>();
	private static final int fileZipWorkerNum = 10;

	
	public synchronized static MutiThreadSeqManager getManager(String managername, java.lang.Class worker) throws Exception
	{
		if (map.get(managername) == null) 
		{
			MutiThreadSeqManager mtsm = new MutiThreadSeqManager(fileZipWorkerNum,worker);
			map.put(managername, mtsm);
		}
		return map.get(managername);
	}
	
	/**
	 * The worker count and class only matter when the name is new; a later call with another count
	 * returns the existing manager.
	 */
	public synchronized static MutiThreadSeqManager getManager(String managername,java.lang.Class worker, int workernum) throws Exception
	{
		if (map.get(managername) == null) 
		{
			MutiThreadSeqManager mtsm = new MutiThreadSeqManager(workernum,worker);
			map.put(managername, mtsm);
		}
		return map.get(managername);
	}
}

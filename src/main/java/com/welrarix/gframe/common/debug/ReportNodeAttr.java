/*
 * Collects a snapshot of a remote node's JVM memory, thread states and queue sizes by sending
 * three requests through a SocketApi and parsing the JSON replies. getFromNode must run before the
 * getters mean anything: until then the numbers are zero and the queue map is null. toMemDispVal
 * turns a megabyte count into a short display string.
 */
package com.welrarix.gframe.common.debug;

import com.welrarix.gframe.common.socketapi.client.SocketApi;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ReportNodeAttr
{
	protected int maxMem;

	protected int totalMem;

	protected int usedMem;

	protected int memPercentRate;

	protected int totalThreads;

	protected int runningThreads = 0;

	protected int blockedThreads = 0;

	protected String nodeName;

	private Map<String, Integer> queueNameSizeMap;

	public ReportNodeAttr(String nodeName)
	{
		this.nodeName = nodeName;
	}

	/**
	 * Sends /jvm/getMemory, /jvm/getThreadInfos and /queue/getQueueInfos in that order on the same
	 * api. Any request or parse failure propagates and leaves the later fields unset.
	 */
	public void getFromNode(SocketApi api) throws Exception
	{
		String ret = api.sendRequest("/jvm/getMemory", "");

		JSONObject json = new JSONObject(ret);
		String valstr = (String) json.get("maxMemory");
		// Each memory value arrives as a string whose last two characters are dropped before it is
		// parsed as an int.
		maxMem = (int) Integer.valueOf(valstr.substring(0, valstr.length() - 2)).intValue();

		valstr = (String) json.get("totalMemory");
		totalMem = (int) Integer.valueOf(valstr.substring(0, valstr.length() - 2)).intValue();

		valstr = (String) json.get("freeMemory");
		int freeMem = (int) Integer.valueOf(valstr.substring(0, valstr.length() - 2)).intValue();

		usedMem = totalMem - freeMem;
		// The percentage is an integer and is truncated: 300 used of 1024 total gives 30000 / 1024
		// = 29.
		memPercentRate = usedMem * 100 / totalMem;

		ret = api.sendRequest("/jvm/getThreadInfos", "");
		json = new JSONObject(ret);
		String[] ids = JSONObject.getNames(json);

		totalThreads = ids.length;
		for (String id : ids)
		{
			JSONObject threadJson = json.getJSONObject(id);
			String state = (String) threadJson.get("state");

			// Threads in any other state count only toward totalThreads.
			if (state.equals("RUNNABLE"))
			{
				runningThreads++;
			} 
			else if (state.equals("BLOCKED"))
			{
				blockedThreads++;
			}
		}
		queueNameSizeMap = getQueueInfos(api);

	}

	public int getMaxMem()
	{
		return maxMem;
	}

	public int getTotalMem()
	{
		return totalMem;
	}

	public int getUsedMem()
	{
		return usedMem;
	}

	public int getMemPercentRate()
	{
		return memPercentRate;
	}

	public String getNodeName()
	{
		return nodeName;
	}

	public int getTotalThreads()
	{
		return totalThreads;
	}

	public int getRunningThreads()
	{
		return runningThreads;
	}

	public int getBlockedThreads()
	{
		return blockedThreads;
	}
 
	private Map<String, Integer> getQueueInfos(SocketApi api) throws Exception
	{
		Map<String, Integer> queueNameSizeMap = new HashMap<String, Integer>();
		String ret = api.sendRequest("/queue/getQueueInfos", "");
		JSONObject json = new JSONObject(ret);
		String[] names = JSONObject.getNames(json);

		// getNames returns null for a reply with no keys, so an empty map is returned in that
		// case.
		if (names != null)
		{
			for (String name : names)
			{
				// Each queue entry is itself a JSON string, so it is parsed again to read its
				// count.
				JSONObject queue = new JSONObject(json.getString(name));
				queueNameSizeMap.put(name, queue.getInt("count"));
			}
			return queueNameSizeMap;
		} 
		return queueNameSizeMap;
	}

	public Map<String, Integer> getQueueInfos()
	{
		return queueNameSizeMap;
	}

	public static String toMemDispVal(int mbVal)
	{
		String retVal = "";
		// Examples: 20480 gives 20GB with no decimal; 1536 gives 1536*10/1024 = 15, shown as
		// 1.5GB; 500 gives 500MB.
		if (mbVal >= 10240)
		{
			int tmp = mbVal / 1024;
			retVal = tmp + "GB";

		} 
		else if (mbVal >= 1024)
		{
			int tmp = mbVal * 10 / 1024;
			retVal = tmp / 10.0 + "GB";
		} 
		else
		{
			retVal = mbVal + "MB";
		}
		return retVal;
	}
}

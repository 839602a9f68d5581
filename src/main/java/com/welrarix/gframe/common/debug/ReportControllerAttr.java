/*
 * Collects and prints one controller's status for the debug report. It wraps a ReportNodeAttr
 * whose getFromNode must already have filled memory, thread and queue data, adds native channel
 * lengths fetched by its own getFromNode, and print then shows memory, thread counts, queue
 * lengths sorted by name, and finally the channel lengths.
 */
package com.welrarix.gframe.common.debug;

import com.welrarix.gframe.common.socketapi.client.SocketApi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ReportControllerAttr {
	
	private ReportNodeAttr nodeAttr;

	/**
	 * Maps each channel name to its length, parsed from the /channel/getNativeChannels JSON reply.
	 */
	private Map<String, Integer> nativeChannelSizeMap = new HashMap<String, Integer>();

	public ReportControllerAttr(ReportNodeAttr nodeAttr) {
		this.nodeAttr = nodeAttr;
	}

	public void getFromNode(SocketApi api) throws Exception {
		String ret = api.sendRequest("/channel/getNativeChannels", "");
		JSONObject json = new JSONObject(ret);
		// getNames returns null for an empty object, so an empty reply leaves the map empty; a
		// non-integer value makes getInt throw.
		String[] names = JSONObject.getNames(json);
		if (names != null) {
			for (String name : names) {
				nativeChannelSizeMap.put(name, json.getInt(name));
			}
		}
	}

	public void print() {
		
		System.out.printf("ControllerName: %s :\n", nodeAttr.getNodeName());
		System.out.printf("    Memory Max: %s Total: %s  Used: %s  Rate: %d%c \n", ReportNodeAttr.toMemDispVal(nodeAttr.getMaxMem()),
				ReportNodeAttr.toMemDispVal(nodeAttr.getTotalMem()), ReportNodeAttr.toMemDispVal(nodeAttr.getUsedMem()),
				nodeAttr.getMemPercentRate(), '%');
		System.out.printf("    Threads Total: %d Running: %d  Blocked: %d \n",
				nodeAttr.getTotalThreads(), nodeAttr.getRunningThreads(),
				nodeAttr.getBlockedThreads());

		Map<String, Integer> queueNameSizeMap = nodeAttr.getQueueInfos();
		List<String> qnames = new ArrayList<String>(queueNameSizeMap.keySet());

		Collections.sort(qnames);
		for (String qname : qnames) {
			System.out.printf("    QueueName: %s  length: %d\n", qname,
					queueNameSizeMap.get(qname));
		}
		
		// Native channels print after the queues, in HashMap order rather than sorted.
		for (String qname : nativeChannelSizeMap.keySet()) {
			System.out.printf("    QueueName: %s  length: %d\n",
					qname, nativeChannelSizeMap.get(qname));
		}
		
	}

}

/*
 * Adds task counts to an executor's already fetched node attributes for the debug report, using a
 * single /task/getAllTasks request. print shows the task counts, memory, threads, an extra warning
 * when any thread is blocked, and queue lengths.
 */
package com.welrarix.gframe.common.debug;

import com.welrarix.gframe.common.socketapi.client.SocketApi;

import java.util.Map;

import org.json.JSONObject;

public class ReportExecutorAttr {
	
	private ReportNodeAttr nodeAttr;

	/**
	 * Both counts stay 0 if getFromNode is never called or the reply holds no tasks.
	 */
	private int totalTask = 0;
	private int standingTask = 0;

	public ReportExecutorAttr(ReportNodeAttr nodeAttr) {
		this.nodeAttr = nodeAttr;
	}

	public void getFromNode(SocketApi api) throws Exception {
		String ret = api.sendRequest("/task/getAllTasks", "");
		JSONObject json = new JSONObject(ret);
		// Each key is a task id, and a task counts as standing when its string value contains
		// standing, e.g. three tasks with one such value give total 3 and standing 1; an empty
		// object makes getNames return null.
		String[] taskids = JSONObject.getNames(json);
		if (taskids != null) {
			totalTask = taskids.length;
			for (String taskid : taskids) {
				String val = json.getString(taskid);
				if (val.contains("standing")) {
					standingTask ++;
				}
			}
		}
	}

	public void print() {
		System.out.printf("        Task total: %d  standing: %d  \n",
				totalTask, standingTask);
		System.out.printf("        Memory Max: %s Total: %s  Used: %s  Rate: %d%c\n", ReportNodeAttr.toMemDispVal(nodeAttr.getMaxMem()),
				ReportNodeAttr.toMemDispVal(nodeAttr.getTotalMem()), ReportNodeAttr.toMemDispVal(nodeAttr.getUsedMem()),
				nodeAttr.getMemPercentRate(), '%');
		System.out.printf("        Threads Total: %d Running: %d  Blocked: %d \n",
				nodeAttr.getTotalThreads(), nodeAttr.getRunningThreads(),
				nodeAttr.getBlockedThreads());
		
		// Any blocked thread adds this warning line.
		if (nodeAttr.getBlockedThreads() > 0) {
			System.out.printf("  Fatal Error : find %d Blocked threads !!! \n",
					nodeAttr.getBlockedThreads());
		}

		// Queues print in map order, unsorted, unlike the controller report.
		Map<String, Integer> queueNameSizeMap = nodeAttr.getQueueInfos();
		for (String qname : queueNameSizeMap.keySet()) {
			System.out.printf("        QueueName: %s  length: %d\n", qname,
					queueNameSizeMap.get(qname));
		}
	}

}

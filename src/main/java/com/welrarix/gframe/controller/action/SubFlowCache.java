/*
 * Maps sub-flow task ids to policy ids in one static map; the getter returns that map itself, so
 * callers share its entries.
 */
package com.welrarix.gframe.controller.action;

import java.util.HashMap;
import java.util.Map;

public class SubFlowCache {
	private static Map<String,String> subFlowListenerMap = new HashMap<String,String>();
	
	public static void addSubFlowTask(String taskId,String policyId){
		subFlowListenerMap.put(taskId, policyId);
	}
	
	public static Map<String,String> getSubFlowListenerMap() {
		return subFlowListenerMap;
	}

}

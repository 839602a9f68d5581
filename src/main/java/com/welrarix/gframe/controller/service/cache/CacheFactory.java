/*
 * Static entry point to the three singleton caches, with each method delegating straight to the
 * core-info, instance-info or cycle-policy cache. Setting cycle policy ids only stores the filter;
 * the database is not read until refreshCyclePolicyInfos runs, so the ids must be set before that
 * refresh to take effect.
 */
package com.welrarix.gframe.controller.service.cache;

import com.welrarix.gframe.vo.InstanceInfoVO;
import com.welrarix.gframe.vo.PolicyVO;

import java.util.HashMap;
import java.util.List;

public class CacheFactory {
	public static InstanceInfoCache instanceInfoCache = InstanceInfoCache.getInstance();
	public static CyclePolicyCache cyclePolicyCache = CyclePolicyCache.getInstance();
	public static final CoreInfoCache coreInfoCache = CoreInfoCache.getInstance();



	public static void refreshCoreInfos() {
		coreInfoCache.refreshCoreInfos();
	}
	public static HashMap<String, String> getAllCoreInfos(){
		return coreInfoCache.getAllCoreInfos();
	}

	public static void refreshInstanceInfos() {
		instanceInfoCache.refreshInstanceInfos();
	}

	public static List<InstanceInfoVO> getInstanceInfos(String InstanceName) {
		return instanceInfoCache.getInstanceInfos(InstanceName);
	}

	public static List<InstanceInfoVO> getAllInstanceInfos(){
		return instanceInfoCache.getAllInstanceInfos();
	}

	public static InstanceInfoVO getInstanceInfo(String instanceid) {
		return instanceInfoCache.getInstanceInfo(instanceid);
	}

	// 定时策略信息
	public static void refreshCyclePolicyDCInfos(String controlPolicyIds) {
		// Only stores the filter; null or empty input is replaced by the cache's default filter.
		cyclePolicyCache.setControlPolicyIds(controlPolicyIds);
	}

	public static void refreshCyclePolicyInfos() {
		cyclePolicyCache.refreshCyclePolicyInfos();
	}

	public static List<PolicyVO> getAllCyclePolicyInfos(){
		return cyclePolicyCache.getAllCyclePolicyInfos();
	}

}

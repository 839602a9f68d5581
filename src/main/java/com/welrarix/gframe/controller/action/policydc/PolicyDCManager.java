/*
 * Holds one eagerly created instance that owns the policy id listener thread and the dispatch
 * thread. startDCWork starts both, and stopDCWork clears their loop flags so each stops after its
 * current pass.
 */
package com.welrarix.gframe.controller.action.policydc;

public class PolicyDCManager {

	private PolicyDCChangeListenerThread policyDCChangeListenerThread=new PolicyDCChangeListenerThread();
	private PolicyDCCheckThread policyDCCheckThread=new PolicyDCCheckThread();
	//单例
	private static PolicyDCManager policyDCManager=new PolicyDCManager();
	public static PolicyDCManager getPolicyDCManager()
	{
		return policyDCManager;
	}
	private PolicyDCManager(){

	}
	/**
	 * 启动policydc数据监听和分发
	 */
	public void startDCWork()
	{
		policyDCChangeListenerThread.start();
		policyDCCheckThread.start();
	}
	/**
	 * 关闭policydc数据监听和分发
	 */
	public void stopDCWork()
	{
		policyDCChangeListenerThread.stopListener();
		policyDCCheckThread.stopDCCheck();
	}
}

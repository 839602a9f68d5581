package com.welrarix.gframe.executor.flow;

import com.welrarix.gframe.executor.listener.FlowListener;

/**
 * 类说明
 *    自定义工作流程接口，由自定义流程XML文件自动生成该流程处理对象
 *    1、执行流程：startProcess()
 *    2、流程执行过程中，设置超时等待：setTimeOut(long millis)
 *    3、监听流程的执行：addEventListener(FlowListener listener)
 *    4、停止流程执行服务：stopProcess()
 *    5、设置调试流程断点（批量组只有开始节点，常驻至少有两个节点或以上）：releaseDebug(String nodeId)
 *    6、柱塞调试点闸口：releaseDebugAll();
 * <p>  
 */
public interface WorkFlow {
	
	/**
	 * Flow types compared with FlowInfo.getFlowType(); WORK_TYPE_AUTO makes WorkFlowManager attach
	 * a ResidentFlowListener.
	 */
	public static final int WORK_TYPE_AUTO=1;
	
	public static final int WORK_TYPE_HALF=2;
	
	/**
	 * Group codes that match the values NodeGroup.getNodeGroupType() is compared against in
	 * RealTimeProcessEngine: 1 batch, 2 resident.
	 */
	public static final int FLOW_TYPE_BATCH=1;
	
	public static final int FLOW_TYPE_REALTIME=2;
	
	public static final int FLOW_TYPE_ALL=3;
	
	/**
	 * 设置流程执行的超时时间
	 * @param millis
	 */
	public void setTimeOut(long millis);
	
	/**
	 * 添加流程监听执行过程
	 * @param listener 事间监听对象
	 */
	public void addEventListener(FlowListener listener);
	
	/**
	 * 启动流程处理过程，以非阻塞线程启动
	 * @throws Exception
	 */
	public void startProcess() throws Exception;
	
	/**
	 * 非阻塞线程，停止流程执行 <p>
	 * 一、批量流程需要在执行过一次后才能以非阻塞方式停止 <p>
	 * 二、常驻流程可以直接停止 <p>
	 * @throws Exception
	 */
	public void stopProcess() throws Exception;
	
	/**
	 * 调试按钮需要调用的方法
	 * @param nodeId
	 */
	public void releaseDebug(String nodeId);
	
	/**
	 * 调试所有
	 */
	public void releaseDebugAll();
	
	/**
	 * 设置流程名称
	 * @param name
	 */
	public void setName(String name);
	
	/**
	 * 获取流程相关变量上下文
	 * @return
	 */
	public FlowContext getCtx();
	
}

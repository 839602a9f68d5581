/*
 * Engine contract that RealTimeProcessEngine implements: fire starts a run, stop ends it, and the
 * release methods free debug breakpoints.
 */
package com.welrarix.gframe.executor.flow;

/**
 * 类说明
 *    工作流程一般有批量流程和实时流程之分,他们之间的关联和区别，需要进行研究和发现
 * <p>   
 */
public interface WorkFlowEngine {

	public void fire() throws Exception;
		
	/**
	 * 调试按钮需要调用的方法，释放某个小组的断点，一般只有常驻流程需要调试
	 * @param nodeId
	 */
	public void releaseDebug(String nodeId);
	
	/**
	 * 调试所有，释放所有小组的断点，一般批量流程需要调试整个流程的运行状态
	 */
	public void releaseDebugAll();	
	
	public void stop() throws Exception;
	
}

package com.welrarix.gframe.executor.debug;

/**
 * 流程调试器接口
 *
 */
public interface DebugFlow {

	/**
	 * 启动调试
	 */
	public void start() throws Exception;

	/**
	 * 停止调试
	 */
	public void stop() throws Exception;

	/**
	 * 添加节点调试
	 * @param nodeId
	 */
	public void addDebugNode(String nodeId);

	/**
	 * 注销节点调试
	 * @param nodeId
	 */
	public void cancelDebugNode(String nodeId);

	/**
	 * 直接释放节点执行
	 * @param nodeId
	 */
	public void releaseDebug(String nodeId);


	/**
	 * 直接释放当前全部执行
	 */
	public void releaseDebugAll();

	/**
	 * 查看节点日志
	 * @param nodeId
	 */
	public String checkNodeLog(String nodeId);

	/**
	 * 查看节点结果
	 * @param nodeId
	 */
	public String checkNodeResult(String nodeId);

	/**
	 * 查看流程日志
	 * @return
	 */
	public String checkFlowLog();

	/**
	 * 上报节点状态
	 */
	public String[] reportStatus();

	/**
	 * 用主程序提交的xml替换当前流程中节点的xml，以便调试使用
	 * @param nodeId
	 * @param xml
	 */
	public void setNodeXml(String nodeId,String xml);

	/**
	 * 调试节点，返回调试器
	 * @param nodeId
	 * @return
	 */
	public DebugWatcher nodeDebug(String nodeId);
}

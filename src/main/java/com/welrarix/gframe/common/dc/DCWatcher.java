package com.welrarix.gframe.common.dc;

/**
 * <p>
 * 监控数据中心
 * </p>
 */
public interface DCWatcher
{
	
	/**
	 * ZK连接服务器列表发生变化时所匹配的监控器
	 * @param dcUtil 数据中心工具 
	 */
	public boolean isMatch(DCUtil dcUtil);
	
	/**
	 * 注册监控器
	 * @param dcUtil 数据中心工具 
	 */
	public void regWatcher(DCUtil dcUtil);
}

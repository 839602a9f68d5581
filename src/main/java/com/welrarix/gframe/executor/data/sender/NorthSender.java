/*
 * Declares a sender lifecycle: init takes a connection description, send pushes one object, and
 * close releases the handle.
 */
package com.welrarix.gframe.executor.data.sender;

public interface NorthSender {

	/**
	 * 初始化方法
	 */
	public void init(NorthConnectionInfoVO connectionInfo) throws Exception;
	
	public String getName();
	
	/**
	 * 推送方法
	 * @param obj
	 */
	public void send(Object obj) throws Exception;
	
	/**
	 * 关闭句柄
	 */
	public void close() throws Exception;
	
	/**
	 * 获取发送连接参数字段
	 * @return
	 */
	public String getParamStr();
	
}

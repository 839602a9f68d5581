/*
 * Contract for a line-oriented socket wrapper that can reconnect, expose its streams, read and
 * write lines, and report its role and connection state.
 */
package com.welrarix.gframe.executor.data.support.inter;

import java.io.InputStream;
import java.io.OutputStream;

public interface ISocket{
	
	/**
	 * 重新建立socket连接
	 * @throws Exception
	 */
	void reConnect() throws Exception;
	
	/**
	 * CLIENT and SERVER are the values getSocketType returns.
	 */
	Integer CLIENT = 0;
	
	Integer SERVER = 1;
	
	// 关闭
	public void close () throws Exception;
	
	public InputStream getInputStream();
	
	public OutputStream getOutPutStream();
	
	public void writeLine(String data);
	
	public String readLine( );
	
	public Integer getSocketType();
	
	public Boolean isConnected();

}

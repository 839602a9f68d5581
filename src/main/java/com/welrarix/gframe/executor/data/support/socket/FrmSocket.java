/*
 * Contract for a socket that is connected first, then reads and writes strings or byte arrays, and
 * is stopped when no longer needed.
 */
package com.welrarix.gframe.executor.data.support.socket;

public interface FrmSocket {

	/**
	 * 方法描述:初始化连接
	 * 
	 *
	 * @throws Exception
	 * @return void
	 */
	public void connect() throws Exception;
	
	public void stop();
	
	public String readString() throws Exception;
	
	public byte[] readByteArray() throws Exception;
	
	public void writeString(String str) throws Exception;
	
	public void writeByte(byte[] data) throws Exception;
	
}

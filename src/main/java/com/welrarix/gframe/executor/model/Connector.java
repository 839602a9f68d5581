/*
 * Implementors report a connection type; the constants name control as 1 and data as 2.
 */
package com.welrarix.gframe.executor.model;

public interface Connector {
	
	/**
	 * 控制连接
	 */
	public final static int CONN_TYPE_CONTROL = 1;
	/**
	 * 数据连接
	 */
	public final static int CONN_TYPE_DATA = 2;

	public int getConnType();
}

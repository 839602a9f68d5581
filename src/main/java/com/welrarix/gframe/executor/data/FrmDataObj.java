/*
 * Common contract for framework data objects: each reports an integer type tag from the constants
 * here, says whether it is a collection, and releases its contents through clear.
 */
package com.welrarix.gframe.executor.data;

import java.io.Serializable;

public interface FrmDataObj extends Serializable, Cloneable {
	/**
	 * Tags 1 to 20 are single-value kinds and 100 and 101 are collections; values must stay
	 * distinct. Note that cmdConnection is 7 and socketConnection is 8, although they are declared
	 * in the other order.
	 */
	public final static int STRING = 1;
	public final static int FILE = 2;
	public final static int TABLE = 3;
	public final static int jdbcconnection = 4;
	public final static int MQConnection = 5;
	public final static int GCACHE = 6;
	public final static int socketConnection = 8;
	public final static int cmdConnection = 7;
	public final static int BYTEARRAY = 9;
	public final static int UDPSERVER = 10;
	public final static int TCPSERVER = 11;
	public final static int TCPCLIENT = 12;
	public final static int HTTPSERVER = 13;
	public static final int JFCConnection = 14;
	public static final int LOCALCACHE = 15;
	public static final int HTTPTRANSFER = 16;
	public static final int HTTPCLIENT = 17;
	public static final int HTTPSSERVER = 18;
	public static final int HTTPSCLIENT = 19;
	public static final int SUBTASKVO = 20;
	public final static int MAP = 100;
	public final static int LIST = 101;

	public int getDataType();

	public boolean isCollection();
	
	public void clear();
}

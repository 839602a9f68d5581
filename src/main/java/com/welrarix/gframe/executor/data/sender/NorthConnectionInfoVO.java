/*
 * Serializable connection description read through node id, type and name getters, with string
 * constants naming the connection kinds it can carry.
 */
package com.welrarix.gframe.executor.data.sender;

import java.io.Serializable;

public interface NorthConnectionInfoVO extends Serializable{
	/**IBM MQ连接**/
	public static final String ibmmq = "IBMMQ";
	/**GCPMQ连接**/
	public static final String gcpmq = "GCPMQ";
	/**FTP连接**/
	public static final String ftp = "FTP";
	/**ESB连接**/
	public static final String esb = "ESB";
	/**HDFS连接**/
	public static final String hdfs = "HDFS";
	
	/**
	 * Type code for an ActiveMQ connection.
	 */
	public static final String activemq="ACTIVEMQ";
	
	
	public String getNodeId();
	
	public String getType();
	
	public String getName();
}

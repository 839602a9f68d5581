package com.welrarix.gframe.executor.data.support.socket;

/**
 * Key names for socket settings held in a string-to-string map; numeric ones such as port or
 * timeOut can be read with ParamGetterUtil.getInteger.
 */
public class ParamKeyConstant {

	
	/******************************Socket相关配置*********************************/

	/** 服务器IP地址 */
	public static final String IP = "ip";
	
	/** 端口号 */
	public static final String PORT = "port";
	
	/** Socket读写时缓存长度设置 */
	public static final String BUF_LENGTH = "bufferLength";
	
	/** socket 接收缓冲区大小*/
	public static final String SO_RCVBUF = "receiveBufferSize";
	
	/** socket 发送缓冲区大小*/
	public static final String SO_SNDBUF = "sendBufferSize";
	
	/** socket超时时间设置*/
	public static final String SO_TIMEOUT = "timeOut";
	
	/** socket字符编码*/
	public static final String ENCODING = "encoding";
}

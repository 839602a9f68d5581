package com.welrarix.gframe.common.socketmq.util.msg;

/**
 * 类    名：MsgVar
 * 描    述: json methon call成员命名，描述，集合<br>
 */
public class MsgVar {
	/**
	 * 请求类型 ,JSONObject
	 */
	public static final String TYPE_REQ = "requestType";
	
	
	/**
	 * 请求响应回应类型 ,JSONObject
	 */
	public static final String TYPE_RESP = "responseType";
	
	
	/**
	 * 写入队列名称 ,String
	 */
	public static final String QUEUE_NAME = "queueName";
	
	
	/**
	 * 需要写入的消息，返回的消息，JSONObject
	 */
	public static final String MSG = "msg";
	
	
	/**
	 * 需要写入的消息数组，返回的消息数组 ,JSONObjectArray
	 */
	public static final String MSGS = "msgs";
	
	
	/**
	 * 需要读取消息的数量
	 */
	public static final String MSG_NUM = "readNum";
	
	
	/**
	 * 简单的请求或响应内容
	 */
	public static final String SIMPLE_INFO = "info";
	
	
	/**
	 * 请求类型，JSONObject,api
	 */
	public static final String TYPE_REQ_API = "api";
	
	
	/**
	 * 请求类型，JSONObject,read
	 */
	public static final String TYPE_REQ_READ = "read";
	
	
	/**
	 * 请求类型，JSONObject,write
	 */
	public static final String TYPE_REQ_WRITE = "write";
	
	
	/**
	 * 响应类型，JSONObject,write success
	 */
	public static final String TYPE_RESP_WRITE_SUC = "write success";
	
	
	/**
	 * 响应类型，JSONObject,write fail
	 */
	public static final String TYPE_RESP_WRITE_FAIL = "write fail";
	
	
	/**
	 * 请求类型，JSONObject,regist
	 */
	public static final String TYPE_REQ_REGIST = "regist";
	
	
	/**
	 * 响应类型，JSONObject,regist success
	 */
	public static final String TYPE_RESP_REGIST_SUC = "regist success";
	
	
	/**
	 * 请求类型，JSONObject,close
	 */
	public static final String TYPE_REQ_CLOSE = "close";
	
	
	/**
	 * 响应类型，JSONObject,close success
	 */
	public static final String TYPE_RESP_CLOSE_SUC = "close success";
	
	
	/**
	 * 请求类型，JSONObject,connect
	 */
	public static final String TYPE_REQ_TEST_CONNECT = "connect";
	
	
	/**
	 * 响应类型，JSONObject,connect success
	 */
	public static final String TYPE_RESP_TEST_CONNECT = "connect success";
	
	
}

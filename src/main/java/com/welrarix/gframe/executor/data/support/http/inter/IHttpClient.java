/*
 * Contract for an HTTP client that connects, sends GET, POST, PUT or DELETE requests with optional
 * headers, and returns each reply as a ResponseVO.
 */
package com.welrarix.gframe.executor.data.support.http.inter;

import com.welrarix.gframe.executor.data.support.http.ResponseVO;

import java.io.IOException;
import java.util.Map;

public interface IHttpClient
{
	/**
	 * The SEND_TYPE codes are the values expected in the sendType argument of send.
	 */
	int SEND_TYPE_GET = 1;

	int SEND_TYPE_POST = 2;

	int SEND_TYPE_PUT = 3;

	int SEND_TYPE_DELETE = 4;

	// 连接
	void connect ();

	// 关闭链接
	void close () throws  IOException;
	
	void responseClose ();
	
	/**
	 * The data argument carries the request body for the methods that have one.
	 */
	ResponseVO send ( String tarUrl , int sendType , String data , Map<String , String> headers ) throws Exception;

	ResponseVO sendHttpGet ( String tarUrl , Map<String , String> headers ) throws Exception;

	ResponseVO sendHttpPost ( String url , String param , Map<String , String> headers ) throws Exception;

	ResponseVO sendHttpDelete ( String url , Map<String , String> headers ) throws Exception;

	ResponseVO sendHttpPut ( String url , String param , Map<String , String> headers ) throws Exception;

}

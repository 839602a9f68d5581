package com.welrarix.gframe.common.socketmq.exception;

public class ServerConnectionException extends Exception{
	private static final long serialVersionUID = 1L;
	/**
	 * 无参构造函数
	 */
	public ServerConnectionException(){
	}
	/**
	 * 接收该异常的文字描述
	 * @param msg
	 */
	public ServerConnectionException(String msg){
		super(msg);
	}
	/**
	 * 接收该异常描述异常
	 * @param ex
	 */
	public ServerConnectionException(Throwable ex){
		super(ex);
	}
	/**
	 * 接收该异常的文字描述和该异常描述异常
	 * @param msg
	 * @param ex
	 */
	public ServerConnectionException(String msg,Throwable ex){
		super(msg,ex);
	}
}

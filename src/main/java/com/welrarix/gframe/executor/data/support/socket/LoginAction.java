/*
 * Describes one step in a login exchange: its position, whether it sends or receives, and a
 * parameter string.
 */
package com.welrarix.gframe.executor.data.support.socket;

public class LoginAction {

	
	private int index;
	/** 动作类型 send（发送） ，receive（接收） */
	public static final String TYPE_RECEIVE = "receive";
	public static final String TYPE_SEND = "send";
	/**
	 * New actions start as receive until setTypeToSend is called.
	 */
	private String actionType = TYPE_RECEIVE;
	private String param;
	public LoginAction (int index){
		this.index = index;
	}
	public String getParam() {
		return param;
	}
	public void setParam(String param) {
		this.param = param;
	}
	/**
	 * The int index is boxed to Integer when returned.
	 */
	public Integer getIndex() {
		return index;
	}
	public void setTypeToReceive() {
		this.actionType = TYPE_RECEIVE;
	}
	public void setTypeToSend() {
		this.actionType = TYPE_SEND;
	}
	public String getActionType() {
		return actionType;
	}
}

/*
 * Message body giving a thread count per class name, with the exeName value and the time the
 * message was created. The count and the time are strings, so callers format numbers themselves.
 * toString labels its output threadNumMsg.
 */
package com.welrarix.gframe.vo;

/**
 * 线程数量统计消息体
 * 
 */
public class ThreadNumMsg {
	
	private String className;
	
	private String count;
	
	private String exeName;
	
	private String createMsgTime;
	
	@Override
	public String toString() {
		return "threadNumMsg [className=" + className + ", count=" + count + ", exeName=" + exeName
				+ ", createMsgTime=" + createMsgTime + "]";
	}

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public String getCount() {
		return count;
	}

	public void setCount(String count) {
		this.count = count;
	}

	public String getExeName() {
		return exeName;
	}

	public void setExeName(String exeName) {
		this.exeName = exeName;
	}

	public String getCreateMsgTime() {
		return createMsgTime;
	}

	public void setCreateMsgTime(String createMsgTime) {
		this.createMsgTime = createMsgTime;
	}
}

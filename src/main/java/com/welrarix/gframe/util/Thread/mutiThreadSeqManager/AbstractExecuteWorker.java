/*
 * Base worker that maps input data to a result; its task name defaults to the name of the thread
 * that creates it.
 */
package com.welrarix.gframe.util.Thread.mutiThreadSeqManager;

/**
 * 任务worker
 * 模块之间传递的数据应该只用value object 并且是不能修改的。
 */
public abstract class AbstractExecuteWorker {
	private String taskName=Thread.currentThread().getName();
	public abstract Object execute(Object data);
	public void setTaskName(String name){
		this.taskName=name;
	}
	public String getTaskName(){
		return this.taskName;
	}
	
}

package com.welrarix.gframe.util.helper;

/**
 * 继承Runnable 增加中断Runnable 类本身提供的运行方法
 **/
public interface ControllRunnable extends Runnable{
	/**
	 * 中断，释放不使用资源
	 **/
	public void release(); 
	
}

package com.welrarix.gframe.util.Thread;

/**
 * Tasks handed to the thread pool implement dispose as the unit of work that run calls.
 */
public interface IControllable extends java.lang.Runnable
{
	// 此类是为线程池中传进去线程所继承实现， 实现 dispose 属性
	public abstract void dispose();
}

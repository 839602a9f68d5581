/*
 * Contract with two calls: dispose receives one object, and release takes no arguments.
 */
package com.welrarix.gframe.util.taskdispatcher;

public interface IProcess {
	
	public void dispose(Object dispoveObj);
	
	public void release();
}

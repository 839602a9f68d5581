/*
 * Checked exception that a Component's init may throw, built from a message, a cause, or both.
 */
package com.welrarix.gframe.executor.model;

public class ComponentInitException extends Exception{
	
	private static final long serialVersionUID = 1961521995151234481L;

	public ComponentInitException(String message){
		super(message);
	}
	public ComponentInitException(Throwable cause){
		super(cause);
	}
	public ComponentInitException(String message, Throwable cause){
		super(message,cause);
	}
}

/*
 * Checked exception raised when a component's execute fails. For example, ComponentProxy wraps an
 * interrupted interval sleep in one.
 */
package com.welrarix.gframe.executor.model;

public class ComponentExecuteException extends Exception {
    
	private static final long serialVersionUID = 1961521995151234481L;
    
    public ComponentExecuteException(String message){
        super(message);
    }
    public ComponentExecuteException(Throwable cause){
        super(cause);
    }
    public ComponentExecuteException(String message, Throwable cause){
        super(message,cause);
    }

}

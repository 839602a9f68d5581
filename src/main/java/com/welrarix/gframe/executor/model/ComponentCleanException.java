/*
 * Checked exception that a Component's clean method may throw. Its three constructors carry a
 * message, a cause, or both to Exception.
 */
package com.welrarix.gframe.executor.model;

public class ComponentCleanException extends Exception {
 	
	private static final long serialVersionUID = 1961521995151234481L;
     
     public ComponentCleanException(String message){
         super(message);
     }
     public ComponentCleanException(Throwable cause){
         super(cause);
     }
     public ComponentCleanException(String message, Throwable cause){
         super(message,cause);
     }

 
}

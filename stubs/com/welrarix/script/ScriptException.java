/* Stand-in for the maker's script library (com.welrarix.script), which cannot be had: only the members gframe calls. */
package com.welrarix.script;

public class ScriptException extends Exception {
	private static final long serialVersionUID = 1L;

	public ScriptException(String message, Throwable cause) {
		super(message, cause);
	}
}

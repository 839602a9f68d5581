/* Stand-in for the maker's command-line library (com.welrarix.util.cmdLine), which cannot be had: only the members gframe calls. */
package com.welrarix.util.cmdLine;

public class CmdContext {
	private final String prompt;

	public CmdContext(String prompt) {
		this.prompt = prompt;
	}

	public String getPrompt() {
		return prompt;
	}

	/** Stack traces are printed when the system property cmdline.debug is true. */
	public boolean isDebug() {
		return Boolean.getBoolean("cmdline.debug");
	}
}

/* Stand-in for the maker's command-line library (com.welrarix.util.cmdLine), which cannot be had: only the members gframe calls. */
package com.welrarix.util.cmdLine;

public interface CmdAgent {
	void process(String cmdParamStr, CmdContext context) throws Exception;
}

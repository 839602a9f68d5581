/*
 * Holds the process ID and work path that ProcessApi.killProcess reads; the ID must not be blank.
 */
package com.welrarix.gframe.subprocess.api;

public class ProcessKillInputParams {
	private String processID;
	private String workPath;

	public String getProcessID() {
		return processID;
	}

	public void setProcessID(String processID) {
		this.processID = processID;
	}

	public String getWorkPath() {
		return workPath;
	}

	public void setWorkPath(String path) {
		this.workPath = path;
	}
}

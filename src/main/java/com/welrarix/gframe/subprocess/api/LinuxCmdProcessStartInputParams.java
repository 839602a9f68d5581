package com.welrarix.gframe.subprocess.api;

import java.util.List;

/**
 * Input of a Linux command run as a subprocess: the command, its folder and its output.
 */
public class LinuxCmdProcessStartInputParams {
	private List<String> cmdList;
	private String workPath;
	private String cmdResult;

	public List<String> getCmdList() {
		return cmdList;
	}

	public void setCmdList(List<String> cmdList) {
		this.cmdList = cmdList;
	}

	public String getWorkPath() {
		return workPath;
	}

	public void setWorkPath(String workPath) {
		this.workPath = workPath;
	}

	public String getCmdResult() {
		return cmdResult;
	}

	public void setCmdResult(String cmdResult) {
		this.cmdResult = cmdResult;
	}
}

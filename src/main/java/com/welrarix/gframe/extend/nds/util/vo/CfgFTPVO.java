/*
 * Holds the settings for reaching one FTP source: host, port, login, source path, control
 * encoding, connection type and timeout, as plain mutable fields with getters and setters.
 */
package com.welrarix.gframe.extend.nds.util.vo;

/**
 * FTP settings of an NDS source.
 */
public class CfgFTPVO {
	private String ip;
	/**
	 * Port and connection type are Integer, so they stay null until configured, while timeOut is a
	 * primitive int that starts at 0.
	 */
	private Integer port;
	private String userName;
	private String passWord;
	private String srcPath;
	private String encoding;
	private Integer connectionType;
	private int timeOut;

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public Integer getPort() {
		return port;
	}

	public void setPort(Integer port) {
		this.port = port;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassWord() {
		return passWord;
	}

	public void setPassWord(String passWord) {
		this.passWord = passWord;
	}

	public String getSrcPath() {
		return srcPath;
	}

	public void setSrcPath(String srcPath) {
		this.srcPath = srcPath;
	}

	public String getEncoding() {
		return encoding;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	public Integer getConnectionType() {
		return connectionType;
	}

	public void setConnectionType(Integer connectionType) {
		this.connectionType = connectionType;
	}

	public int getTimeOut() {
		return timeOut;
	}

	public void setTimeOut(int timeOut) {
		this.timeOut = timeOut;
	}
}

/*
 * Holds the host and port of one socket source; the port is an Integer and stays null until set.
 */
package com.welrarix.gframe.extend.nds.util.vo;

/**
 * Socket settings of an NDS source.
 */
public class CfgSocketVO {
	private String ip;
	private Integer port;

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
}

/*
 * Holds one controller's name, its list of IP addresses and a single port, as plain fields with
 * getters and setters; the list is kept as given and is null until set.
 */
package com.welrarix.gframe.util.controllercache;

import java.util.List;

/**
 * A controller as an executor sees it: name, addresses and port.
 */
public class ControllerInfoVO {
	private String controllerName;
	private List<String> ips;
	private int port;

	public String getControllerName() {
		return controllerName;
	}

	public void setControllerName(String controllerName) {
		this.controllerName = controllerName;
	}

	public List<String> getIps() {
		return ips;
	}

	public void setIps(List<String> ips) {
		this.ips = ips;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}
}

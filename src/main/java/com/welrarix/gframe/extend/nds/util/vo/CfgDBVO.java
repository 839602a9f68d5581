/*
 * Holds a JDBC driver class name, connection URL, user and password for one database source, as
 * plain mutable fields that stay null until set.
 */
package com.welrarix.gframe.extend.nds.util.vo;

/**
 * Database settings of an NDS source.
 */
public class CfgDBVO {
	/**
	 * The driver is kept only as a class name; nothing here loads it.
	 */
	private String driverName;
	private String url;
	private String user;
	private String password;

	public String getDriverName() {
		return driverName;
	}

	public void setDriverName(String driverName) {
		this.driverName = driverName;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}

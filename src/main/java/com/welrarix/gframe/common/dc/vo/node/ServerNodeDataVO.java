package com.welrarix.gframe.common.dc.vo.node;

import com.welrarix.gframe.common.dc.vo.BaseNodeDataVO;

/**
 * Data that a controller and an executor node both register in ZooKeeper.
 */
public abstract class ServerNodeDataVO extends BaseNodeDataVO {
	private Long id;
	private String ip;
	private int socketServerPort;
	private String serverName;
	private String installDir;
	private String user;
	private String version;
	private String isYarnEnv;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public int getSocketServerPort() {
		return socketServerPort;
	}

	public void setSocketServerPort(int socketServerPort) {
		this.socketServerPort = socketServerPort;
	}

	public String getServerName() {
		return serverName;
	}

	public void setServerName(String serverName) {
		this.serverName = serverName;
	}

	public String getInstallDir() {
		return installDir;
	}

	public void setInstallDir(String installDir) {
		this.installDir = installDir;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getIsYarnEnv() {
		return isYarnEnv;
	}

	public void setIsYarnEnv(String isYarnEnv) {
		this.isYarnEnv = isYarnEnv;
	}
}

package com.welrarix.gframe.common.dc.vo.node;

import com.welrarix.gframe.common.dc.vo.BaseNodeDataVO;

/**
 * Data of an API server node registered in ZooKeeper.
 */
public class ApiServerDataVO extends BaseNodeDataVO {
	private String ip;
	private int port;

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}
}

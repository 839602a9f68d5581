package com.welrarix.gframe.common.dc.vo.node;

import com.welrarix.gframe.common.dc.vo.BaseNodeDataVO;

/**
 * An extension socket server registered in ZooKeeper under ext_ and its label.
 */
public class DCSocketServerVO extends BaseNodeDataVO {
	private String lable;
	private String ip;
	private int port;

	public String getLable() {
		return lable;
	}

	public void setLable(String lable) {
		this.lable = lable;
	}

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

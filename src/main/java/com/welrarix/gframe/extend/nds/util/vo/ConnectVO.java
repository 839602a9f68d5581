/*
 * Carries a connection's name, its protocol name and a map of variable names to values. The map
 * stays null until setVariableInfo supplies one or setVariable creates a HashMap on first use.
 */
package com.welrarix.gframe.extend.nds.util.vo;

import java.util.HashMap;
import java.util.Map;

/**
 * @description 连接器的数据结构，用于NDS连接监控，为了节省资源，这里Connector只记录连接的关键信息，其余信息由工具在解析时
 * 结合配置文件进行
 */
public class ConnectVO {

	private String connectName;

	private String protocolName;

	private Map<String, String> variableInfos;

	public String getConnectName() {
		return connectName;
	}

	public void setConnectName(String connectName) {
		this.connectName = connectName;
	}

	public String getProtocolName() {
		return protocolName;
	}

	public void setProtocolName(String protocolName) {
		this.protocolName = protocolName;
	}

	public Map<String, String> getVariableInfo() {
		return variableInfos;
	}

	/**
	 * Replaces the whole map reference, so later setVariable calls write into the supplied map
	 * itself.
	 */
	public void setVariableInfo(Map<String, String> variableInfos) {
		this.variableInfos = variableInfos;
	}

	public void setVariable(String variableName, String variableValue) {
		if (variableInfos == null) {
			variableInfos = new HashMap<>();
		}
		variableInfos.put(variableName, variableValue);
	}

}

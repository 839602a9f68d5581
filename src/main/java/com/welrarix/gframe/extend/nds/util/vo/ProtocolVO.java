/*
 * Describes a protocol by name, description, data type class, element class and element name. It
 * also holds a list of variable names, which setVariableNames replaces wholesale and
 * setVariableName grows one name at a time.
 */
package com.welrarix.gframe.extend.nds.util.vo;

import java.util.ArrayList;
import java.util.List;

/**
 * @description 协议去的数据结构，用于NDS连接监控
 */
public class ProtocolVO {
	private String protocolName;

	private String dataTypeClass;

	private String protocolElementClass;
	
	private String protocolELementName;

	private String protocolDesc;

	private List<String> variableNames;

	public String getProtocolName() {
		return protocolName;
	}

	public void setProtocolName(String protocolName) {
		this.protocolName = protocolName;
	}

	public String getDataTypeClass() {
		return dataTypeClass;
	}

	public void setDataTypeClass(String dataTypeClass) {
		this.dataTypeClass = dataTypeClass;
	}

	public String getProtocolElementClass() {
		return protocolElementClass;
	}

	public void setProtocolElementClass(String protocolElementClass) {
		this.protocolElementClass = protocolElementClass;
	}

	public String getProtocolDesc() {
		return protocolDesc;
	}

	public void setProtocolDesc(String protocolDesc) {
		this.protocolDesc = protocolDesc;
	}

	public List<String> getVariableNames() {
		return variableNames;
	}

	public void setVariableNames(List<String> variableNames) {
		this.variableNames = variableNames;
	}

	/**
	 * @description 设置或者新增节点的时候会调用此方法
	 */
	public void setVariableName(String variableName) {
		// The list is created on the first single add, so getVariableNames returns null until a
		// name is added or a list is set.
		if (variableNames == null) {
			variableNames = new ArrayList<String>();
		}
		// Appends without checking for duplicates, so adding the same name twice leaves it in the
		// list twice, in call order.
		variableNames.add(variableName);
	}

	public String getProtocolELementName() {
		return protocolELementName;
	}

	public void setProtocolELementName(String protocolELementName) {
		this.protocolELementName = protocolELementName;
	}

}

package com.welrarix.gframe.executor.data;

/**
 * A column of a FrmTable.
 */
public class FrmTableColumn {
	private String name;
	private String type;
	private int length;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public int getLength() {
		return length;
	}

	public void setLength(int length) {
		this.length = length;
	}
}

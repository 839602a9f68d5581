/*
 * Wraps a string as data object type 1; toString returns it unchanged, which is null after clear.
 */
package com.welrarix.gframe.executor.data;

public class FrmString extends FrmDataObjBase {
	private String str;

	public FrmString(String str) {
		this.str = str;
	}

	@Override
	public int getDataType() {
		return 1;
	}

	public String getString() {
		return str;
	}

	@Override
	public String toString() {
		return str;
	}

	@Override
	public void clear() {
		str = null;
	}

	/**
	 * Builds a new FrmString with the same reference, so cloning a cleared object gives null
	 * again.
	 */
	@Override
	protected Object clone() throws CloneNotSupportedException {
		return new FrmString(str);
	}
	
	
}

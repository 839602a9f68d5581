/*
 * Wraps a byte array under the BYTEARRAY tag; the array is stored and returned by reference, and
 * clear drops it.
 */
package com.welrarix.gframe.executor.data;

import java.util.Arrays;

public class FrmByteArray extends FrmDataObjBase {
	private byte[] byteArray;

	public FrmByteArray(byte[] byteArray) {
		this.byteArray = byteArray;
	}

	public byte[] getByteArray() {
		return byteArray;
	}


	@Override
	public int getDataType() {
		return FrmDataObj.BYTEARRAY;
	}

	@Override
	public void clear() {
		this.byteArray = null;
	}

	/**
	 * Returns a copied byte[] rather than a FrmByteArray, or null once clear has run.
	 */
	protected Object clone() throws CloneNotSupportedException {
		if (this.byteArray != null) {
			byte[] newByte = Arrays.copyOf(this.byteArray, this.byteArray.length);
			return newByte;
		}else 
			return null;
		
	}	
	
}

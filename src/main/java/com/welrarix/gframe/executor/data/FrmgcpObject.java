/*
 * Holds one WSRF UpdateType value as a data object; clear drops the reference, so getUptype
 * returns null afterward.
 */
package com.welrarix.gframe.executor.data;

import org.oasisOpen.docs.wsrf.x2004.x06.wsrfWSResourceProperties12Draft01.UpdateType;

public class FrmgcpObject extends FrmDataObjBase {

	private static final long serialVersionUID = 1L;
	private UpdateType uptype;

	public FrmgcpObject(UpdateType uptype){
		this.uptype = uptype;
	}
	@Override
	public int getDataType() {
		return 20;
	}
	
	@Override
	public void clear() {
		uptype = null;
	}
	public UpdateType getUptype() {
		return uptype;
	}
}

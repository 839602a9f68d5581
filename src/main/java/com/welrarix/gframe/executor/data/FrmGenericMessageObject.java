/*
 * Carries a GenericMessage under the SUBTASKVO tag; clear drops the reference, after which
 * getGenmessage returns null.
 */
package com.welrarix.gframe.executor.data;

import com.welrarix.raptor.common.message.GenericMessage;

public class FrmGenericMessageObject  extends FrmDataObjBase{
	private static final long serialVersionUID = 1L;
	private GenericMessage genmessage;
	
	/**
	 * The message is held by reference, not copied.
	 */
	public FrmGenericMessageObject( GenericMessage genmessage){
		this.genmessage=genmessage;
	}

	@Override
	public int getDataType() {
		return FrmDataObj.SUBTASKVO;
	}

	@Override
	public void clear() {
		genmessage=null;
	}

	public GenericMessage getGenmessage() {
		return genmessage;
	}

	

}

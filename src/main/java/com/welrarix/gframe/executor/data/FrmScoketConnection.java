/*
 * Wraps one ISocket as data object type 8; getSocket returns that same object and clear leaves it
 * untouched.
 */
package com.welrarix.gframe.executor.data;

import com.welrarix.gframe.executor.data.support.inter.ISocket;

import java.io.Serializable;

public class FrmScoketConnection extends FrmDataObjBase implements Serializable {
	private static final long serialVersionUID = -2911913896991704269L;
	private ISocket socket;

	public FrmScoketConnection(ISocket socket) {
		this.socket = socket;
	}

	@Override
	public int getDataType() {
		return 8;
	}

	public ISocket getSocket() {
		return socket;
	}

	@Override
	public void clear() {
		
	}

}

/*
 * Abstract command-running connection; subclasses supply execute, close and isAvailable, while the
 * type tag is fixed at cmdConnection.
 */
package com.welrarix.gframe.executor.data;

public abstract class FrmCmdConnection extends FrmDataObjBase {
	public abstract String execute(String cmd);

	public abstract void close();

	public abstract boolean isAvailable();

	@Override
	public int getDataType() {
		return FrmDataObj.cmdConnection;
	}
}

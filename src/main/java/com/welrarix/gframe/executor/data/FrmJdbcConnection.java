/*
 * Holds a JDBC Connection as data object type 4; getJdbcConnection returns it, and clear does not
 * close it.
 */
package com.welrarix.gframe.executor.data;

import java.sql.Connection;

public class FrmJdbcConnection extends FrmDataObjBase {
	private Connection conn;

	public FrmJdbcConnection(Connection conn) {
		this.conn = conn;
	}

	@Override
	public int getDataType() {
		return 4;
	}

	public Connection getJdbcConnection() {
		return conn;
	}

	@Override
	public void clear() {
		
	}
}

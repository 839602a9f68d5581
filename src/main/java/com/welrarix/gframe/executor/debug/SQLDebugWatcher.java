/*
 * Debug watcher that exposes a JDBC connection, an output table name and a way to close the
 * connection.
 */
package com.welrarix.gframe.executor.debug;

import java.sql.Connection;

public interface SQLDebugWatcher extends DebugWatcher{

	public Connection getConnection();

	public String getOutputTableName();

	public void closeConnection();

}

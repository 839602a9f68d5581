/*
 * Carries a JMS Connection through the framework under the MQConnection type tag. clear does
 * nothing, so the connection stays open until whoever holds it through getMqConnection closes it.
 */
package com.welrarix.gframe.executor.data;

import java.io.Serializable;

import javax.jms.Connection;

public class FrmActiveMqConnection extends FrmDataObjBase implements Serializable {
	private static final long serialVersionUID = 4800637885262040831L;
	private Connection mqConnection;
	
	public FrmActiveMqConnection(Connection connection) {
		mqConnection = connection;
	}

	@Override
	public int getDataType() {
		return FrmDataObj.MQConnection;
	}

	public Connection getMqConnection() {
		return mqConnection;
	}

	@Override
	public void clear() {
		
	}
	
}

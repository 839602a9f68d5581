/*
 * Wraps one IBM MQ queue handle as data object type 5; getMqQueue returns that same handle and
 * clear leaves the queue untouched.
 */
package com.welrarix.gframe.executor.data;

import com.ibm.mq.MQQueue;

import java.io.Serializable;

public class FrmIbmMqConnection extends FrmDataObjBase implements Serializable {
	private static final long serialVersionUID = 7367009103901524958L;

	private MQQueue mqQueue;
	
	public FrmIbmMqConnection(MQQueue mQQueue) {
		super();
		mqQueue = mQQueue;
	}

	@Override
	public int getDataType() {
		return 5;
	}

	public MQQueue getMqQueue() {
		return mqQueue;
	}

	@Override
	public void clear() {
		
	}

}

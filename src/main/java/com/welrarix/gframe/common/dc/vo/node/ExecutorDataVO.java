package com.welrarix.gframe.common.dc.vo.node;

/**
 * Data of an executor node registered in ZooKeeper.
 */
public class ExecutorDataVO extends ServerNodeDataVO {
	private boolean executorServiceOk;

	public boolean isExecutorServiceOk() {
		return executorServiceOk;
	}

	public void setExecutorServiceOk(boolean executorServiceOk) {
		this.executorServiceOk = executorServiceOk;
	}
}

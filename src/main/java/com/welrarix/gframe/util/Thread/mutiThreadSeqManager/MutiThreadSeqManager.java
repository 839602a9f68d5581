package com.welrarix.gframe.util.Thread.mutiThreadSeqManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 多线程顺序处理管理器：持有指定数量的同类worker
 */
public class MutiThreadSeqManager {
	private final List<AbstractExecuteWorker> workers = new ArrayList<AbstractExecuteWorker>();

	/** Creates workerNum instances of the worker class, which must extend AbstractExecuteWorker. */
	public MutiThreadSeqManager(int workerNum, Class<?> worker) throws Exception {
		for (int i = 0; i < workerNum; i++) {
			workers.add((AbstractExecuteWorker) worker.newInstance());
		}
	}
}

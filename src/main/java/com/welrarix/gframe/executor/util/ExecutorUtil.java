package com.welrarix.gframe.executor.util;

import com.welrarix.gframe.common.config.ConfigUtil;

/**
 * 执行器公共参数
 */
public class ExecutorUtil {

	/** Milliseconds a task poller waits after finding no task: Executor.taskTimeInterval, 1000 by default. */
	public static long getTaskTimeInterval() {
		return ConfigUtil.getInstance().get("Executor.taskTimeInterval", 1000L);
	}
}

/*
 * Contract for task implementations: execute runs with a flow Context and returns a Result.
 */
package com.welrarix.gframe.executor.process;

import com.welrarix.gframe.executor.data.Result;
import com.welrarix.gframe.executor.flow.Context;

/**
 * 任务执行接口
 *
 */
public interface TaskRunnable {
    void stopListener();

    Result execute(Context paramContext) throws Exception;
}

/*
 * A component that throws when STATUS is fail, so its task is reported as failed. Any other value,
 * or none, succeeds with the description "echo " plus the task ID and the context result "echo
 * done".
 */
package com.welrarix.gframe.run;

import com.welrarix.gframe.executor.data.Result;
import com.welrarix.gframe.executor.flow.Context;
import com.welrarix.gframe.executor.model.Component;
import com.welrarix.gframe.executor.model.ComponentExecuteException;

/** Test component: ends with the status that the task parameter STATUS gives, and says so. */
public class EchoComponent implements Component {
	public void init(Context ctx, String xml) {
	}

	public void clean() {
	}

	public Result execute(Context ctx) throws ComponentExecuteException {
		String status = ctx.getFlowParas().get("STATUS");
		if ("fail".equals(status)) {
			throw new ComponentExecuteException("echo failed as asked");
		}
		Result result = new Result();
		// The debug flow test looks for description:echo debug_ in the node result, so the task ID
		// there starts with debug_.
		result.setDescription("echo " + ctx.getTaskID());
		ctx.setResult("echo done");
		return result;
	}
}

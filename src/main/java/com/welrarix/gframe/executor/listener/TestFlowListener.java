/*
 * Listener that ignores every flow event and answers false to every condition expression. Its two
 * setters only store the context and flow info, and no method here reads them back.
 */
package com.welrarix.gframe.executor.listener;

import com.welrarix.gframe.executor.flow.FlowContext;
import com.welrarix.gframe.executor.flow.FlowInfo;

public class TestFlowListener implements FlowListener {
	
	private FlowContext ctx;
	private FlowInfo flowInfo;
	
	public void setFlowContext(FlowContext ctx) {
		this.ctx = ctx;
	}
	
	public void setFlowInfo(FlowInfo flowInfo) {
		this.flowInfo = flowInfo;
	}


	@Override
	public void beforeProcessStarted(ProcessStartedEvent e) throws Exception {
	}

	@Override
	public void afterProcessCompleted(ProcessCompletedEvent e) throws Exception {
	}

	@Override
	public void beforeNodeTriggered(NodeTriggeredEvent e) throws Exception {
	}

	@Override
	public void afterNodeCompleted(NodeCompletedEvent e) throws Exception {
	}

	@Override
	public boolean conditionExpressionTriggered(
			ConditionExpressionTriggeredEvent ctex) throws Exception {
		return false;
	}

}

/*
 * Runs one debug pass of a single main flow. It builds a debug task with an immediate policy,
 * registers itself under the task id, hands the task to FlowTaskManager and runs it on its own
 * worker thread. The release and log methods read the flow context stored in ctxMap under the task
 * id: the engine under debug_engine_<taskId> and log buffers under debug_log_<id>. So they only
 * work after start has run and the engine has filled that context.
 */
package com.welrarix.gframe.executor.debug;

import com.welrarix.gframe.executor.flow.FlowContext;
import com.welrarix.gframe.executor.flow.WorkFlowEngine;
import com.welrarix.gframe.executor.process.FlowTaskManager;
import com.welrarix.gframe.vo.PolicyVO;

import java.sql.Timestamp;

/**
 * @端口类
 * @类名称 SimpleDebugFlow
 * @类描述 用于单个主程序流程的调试
 * 
 */

public class SimpleDebugFlow extends AbstractDebugFlow {

	public SimpleDebugFlow(String flowName, String flowPath, String globalFlowPth, String comDir, String supDir) {
		this.flowName = flowName;
		this.flowPath = flowPath;
		this.globalFlowPth = globalFlowPth;
		this.comDir = comDir;
		this.supDir = supDir;
	}

	public void start() {
		// The node with id end is marked for debugging before the parent start runs. In
		// BatchProcessConcurrentEngine a debug node with that id pauses for at most ten minutes
		// instead of until it is released.
		addDebugNode("end");
		super.start();
		// Each id reads the clock separately, so the task, instance and policy ids can carry
		// different millisecond values; for flow t2 at time 1000 the instance id is t2-1000.
		String flowInsId = flowName + "-" + System.currentTimeMillis();
		task.setTask_id("debug_" + System.currentTimeMillis());
		task.setFlow_id(flowName);
		task.setFlow_ins_id(flowInsId);
		task.setTaskTime(System.currentTimeMillis());
		PolicyVO policy = new PolicyVO();
		policy.setPolicy_type("immdiate");
		policy.setAction(0);
		policy.setFlow_ins_id(flowInsId);
		policy.setPolicy_id(System.currentTimeMillis() + "");
		policy.setSubFlow(false);
		policy.setUpdateTime(new Timestamp(System.currentTimeMillis()));
		policy.setCycle_regular("");
		policy.setExecutor_id("");
		task.setPolicyvo(policy);
		// Registration is done before the worker thread is created, so it is already in place when
		// the task begins running.
		addDebugFlowMap(task.getTask_id(), this);
		System.out.println("任务已生成taskid=" + task.getTask_id());
		FlowTaskManager.addFlowTask(task);
		// Naming the thread after the task id links it to this debug task in thread dumps.
		Thread worker = new Thread(new FlowTaskManager.Worker(task));
		worker.setName(task.getTask_id());
		worker.start();
	}

	public void stop() {
		releaseDebugAll();
	}

	public void releaseDebug(String nodeId) {
		FlowContext ctx = ctxMap.get(task.getTask_id());
		WorkFlowEngine engine = (WorkFlowEngine) ctx.get("debug_engine_" + task.getTask_id());
		engine.releaseDebug(nodeId);

	}

	public void releaseDebugAll() {
		FlowContext ctx = ctxMap.get(task.getTask_id());
		WorkFlowEngine engine = (WorkFlowEngine) ctx.get("debug_engine_" + task.getTask_id());
		engine.releaseDebugAll();

	}

	public String checkNodeLog(String nodeId) {
		FlowContext ctx = ctxMap.get(task.getTask_id());
		// Node logs use debug_log_ plus the node id; the flow-wide log in checkFlowLog uses the
		// same prefix with the task id.
		StringBuffer sb = (StringBuffer) ctx.get("debug_log_" + nodeId);
		return sb.toString();
	}

	public String checkFlowLog() {
		FlowContext ctx = ctxMap.get(task.getTask_id());
		StringBuffer flowSb = (StringBuffer) ctx.get("debug_log_" + task.getTask_id());
		return flowSb.toString();
	}

	/**
	 * Sample run: it pauses at one node, waits five seconds, prints the flow log, releases the
	 * node, waits three seconds, then prints that node's result.
	 */
	public static void main(String args[]) {
		SimpleDebugFlow df = new SimpleDebugFlow("t2", "D:\\test\\t2\\flow\\t2",
				"D:\\test\\t2\\flow\\globalflow", "D:\\test\\t2\\com", "D:\\test\\t2\\com");
		System.out.println("开始调试");
		df.addDebugNode("37DDEB8E-F9A3-8077-C051-6D081114491C");
		df.start();
		try {
			Thread.sleep(5000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		String log = df.checkFlowLog();
		System.out.println(log);
		System.out.println("调试结束");
		df.releaseDebug("37DDEB8E-F9A3-8077-C051-6D081114491C");
		try {
			Thread.sleep(3000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		String nodeRes = df.checkNodeResult("37DDEB8E-F9A3-8077-C051-6D081114491C");
		System.out.println(nodeRes);
	}
}

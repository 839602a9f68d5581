/*
 * Runs one flow as a resident debug task. start loads everything through the base class, builds a
 * task with a standing policy whose action 0 starts the flow, registers itself under the task id,
 * and runs a FlowTaskManager worker on its own thread. stop sets the same policy's action to 1 and
 * runs another worker for that task. Node logs, the flow log and node release are read from the
 * task's FlowContext under keys built from the task and node ids.
 */
package com.welrarix.gframe.executor.debug;

import com.welrarix.gframe.executor.flow.FlowContext;
import com.welrarix.gframe.executor.flow.WorkFlowEngine;
import com.welrarix.gframe.executor.process.FlowTaskManager;
import com.welrarix.gframe.vo.PolicyVO;

import java.sql.Timestamp;

/**
 * 常驻流程调试器
 *
 */
public class ResidentDebugFlow extends AbstractDebugFlow{

	/**
	 * 构造函数
	 * @param flowName 流程名称
	 * @param flowPath 流程目录
	 * @param globalFlowPth 全局流程
	 * @param comDir 元件目录
	 * @param supDir 支持包目录
	 */
	public ResidentDebugFlow(String flowName,String flowPath,String globalFlowPth,String comDir,String supDir){
		this.flowName = flowName;
		this.flowPath = flowPath;
		this.globalFlowPth = globalFlowPth;
		this.comDir = comDir;
		this.supDir = supDir;
	}

	/**
	 * 开始调试
	 */
	public void start(){

		super.start();

		// The instance id and the task id each read the clock separately, so with flowName t3 at
		// time 1000 they come out as t3-1000 and debug_1000, and the two times can differ.
		String flowInsId = flowName+"-"+System.currentTimeMillis();

		//构造task对象
		task.setTask_id("debug_"+System.currentTimeMillis());

		task.setFlow_id(flowName);

		task.setFlow_ins_id(flowInsId);

		task.setTaskTime(System.currentTimeMillis());

		PolicyVO policy = new PolicyVO();
		policy.setPolicy_type("standing");
		policy.setAction(0); //启动流程
		policy.setFlow_ins_id(flowInsId);
		policy.setPolicy_id(System.currentTimeMillis()+"");
		policy.setSubFlow(false);
		policy.setUpdateTime(new Timestamp(System.currentTimeMillis()));
		policy.setCycle_regular("");
		policy.setExecutor_id("");
		task.setPolicyvo(policy);

		//加入task映射表
		addDebugFlowMap(task.getTask_id(), this);

		System.out.println("任务已生成taskid="+task.getTask_id());

		// Registration above happens before the task is queued and its worker starts, so
		// reportResult and reportNodeStatus can find this debugger from the first node the worker
		// runs.
		FlowTaskManager.addFlowTask(task);

		Thread worker = new Thread(new FlowTaskManager.Worker(task));
		worker.setName(task.getTask_id());
		worker.start();

	}


	/**
	 * 停止常驻流程
	 */
	public void stop() throws Exception {

		//设置停止标志
		task.getPolicyvo().setAction(1);

		// Stopping reuses the same task and policy object with action 1 on a new, unnamed worker,
		// and stop returns without waiting for that worker.
		Thread worker = new Thread(new FlowTaskManager.Worker(task));
		worker.start();

		System.out.println("常驻流程停止");

	}

	@Override
	public void releaseDebug(String nodeId) {
		FlowContext ctx = ctxMap.get(task.getTask_id());
		// The engine is looked up under debug_engine_ plus the task id and node id, for example
		// debug_engine_debug_1000_n1, and must already be stored there for that node.
		WorkFlowEngine engine = (WorkFlowEngine)ctx.get("debug_engine_"+task.getTask_id()+"_"+nodeId);
		engine.releaseDebug(nodeId);
	}

	@Override
	public void releaseDebugAll() {
	}

	/**
	 * 查看节点日志
	 * @param nodeId
	 */
	public String checkNodeLog(String nodeId){
		FlowContext ctx = ctxMap.get(task.getTask_id());
		// Node logs are kept under debug_log_ plus the node id, and the flow log under debug_log_
		// plus the task id.
		StringBuffer sb = (StringBuffer)ctx.get("debug_log_"+nodeId);
		return sb.toString();
	}

	/**
	 * 查看流程日志
	 * @return
	 */
	@Override
	public String checkFlowLog() {
		FlowContext ctx = ctxMap.get(task.getTask_id());
		StringBuffer flowSb = (StringBuffer)ctx.get("debug_log_"+task.getTask_id());
		return flowSb.toString();
	}

	/**
	 * 测试代码
	 * @param args
	 */
	public static void main(String[] args){

		ResidentDebugFlow df = new ResidentDebugFlow("t3","D:\\test\\t2\\flow\\t3","D:\\test\\t2\\flow\\globalflow",
				"D:\\test\\t2\\com","D:\\test\\t2\\com");
		System.out.println("开始调试");

		df.start();

		try {
			// The sample lets the resident flow run about eight seconds in total before it
			// requests stop.
			Thread.sleep(5000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		System.out.println("调试结束");

		try {
			Thread.sleep(3000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}


		try {
			df.stop();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

}

/*
 * Serves the task part of the socket API. Its public static String(String) methods, getAllTasks
 * and executeTask, are the ones ApiManager registers under "/task"; the private helpers fail that
 * filter. getAllTasks lists tasks as a JSON object keyed by task id. executeTask parses a task,
 * hands it to FlowTaskManager and replies through buildResult with a code and a message, except
 * that an ordinary flow's own result string is returned as is.
 */
package com.welrarix.gframe.common.socketapi.server;

import com.welrarix.gframe.executor.flow.FlowContext;
import com.welrarix.gframe.executor.flow.WorkFlow;
import com.welrarix.gframe.executor.flow.WorkFlowManager;
import com.welrarix.gframe.executor.process.FlowTaskManager;
import com.welrarix.gframe.monitor.SubProcessMonitor;
import com.welrarix.gframe.vo.PolicyVO;
import com.welrarix.gframe.vo.TaskVO;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiHandlerTask {

	private static Log log = LogFactory.getFactory().getInstance(ApiHandlerTask.class);
	/**
	 * Formats task times as fourteen digits, year down to second, with no separators.
	 */
	private static final SimpleDateFormat timestamp = new SimpleDateFormat("yyyyMMddHHmmss");

	public static String getAllTasks(String params) throws JSONException {
		JSONObject jsonAll = new JSONObject();
		List<TaskVO> taskList = FlowTaskManager.getNormalFlowList();
		// Process tasks are added only when SubProcessMonitor declares getProcessTasks, and they
		// go into the list that getNormalFlowList returned.
		if (isSupportProcessTask() == true) {

			taskList.addAll(SubProcessMonitor.getProcessTasks());
		}
		for (TaskVO taskvo : taskList) {
			String taskid = taskvo.getTask_id();
			JSONObject one = new JSONObject();
			one.put("flow_id", taskvo.getFlow_id());
			one.put("flow_ins_id", taskvo.getFlow_ins_id());
			one.put("task_time", timestamp.format(new Date(taskvo.getTaskTime())));
			PolicyVO policy = taskvo.getPolicyvo();
			one.put("policy_id", policy.getPolicy_id());
			one.put("policy_type", policy.getPolicy_type());
			one.put("flow_type", policy.getFlowType());
			// Tasks sharing an id overwrite each other, so the last one in list order remains.
			jsonAll.put(taskid, one);
		}
		return jsonAll.toString();
	}

	private static boolean isSupportProcessTask() {
		// Checks by name alone at run time, so any declared getProcessTasks counts, whatever its
		// parameters.
		Method[] methods = SubProcessMonitor.class.getDeclaredMethods();
		for (Method m : methods) {
			String methodName = m.getName();
			if (methodName.equals("getProcessTasks")) {
				return true;
			}
		}
		return false;
	}

	public static String executeTask(String params) throws JSONException {
		log.debug("recive msg :" + params);
		TaskVO taskVO = null;
		String result = null;
		try {
			taskVO = new TaskVO();
			taskVO.fromJson(params);
			taskVO.addPara("isSynExcuteTask", "true");// 添加判断是否同步

		} catch (Exception e1) {
			// Any exception while parsing ends here with code -1 before any flow runs.
			log.error("接收到的参数格式不对，请检查", e1);
			result = buildResult(-1, "接收到的参数格式不对，请检查~");
			return result;
		}
		try {
			WorkFlow workFlow = FlowTaskManager.processTaskVo(taskVO);
			// 对于常驻任务，要返回启动成功或失败的提示
			if ("standing".equals(taskVO.getPolicyvo().getPolicy_type())
					&& taskVO.getPolicyvo().getAction() == 0) {
				// For a standing start, a null workflow from processTaskVo is read as the flow
				// already running.
				if (workFlow == null) {
					result = buildResult(-1, "流程[" + taskVO.getFlow_id() + taskVO.getFlow_ins_id() + "]已经启动，不能再次启动!");
				} else {
					result = buildResult(0, "流程[" + taskVO.getFlow_id() + taskVO.getFlow_ins_id() + "]启动成功!");
				}
				// 对于常驻任务，要返回停止成功或失败的提示
			} else if ("standing".equals(taskVO.getPolicyvo().getPolicy_type())
					&& taskVO.getPolicyvo().getAction() == 1) {
				boolean resultFlag = FlowTaskManager.stopNormalStandingTask(taskVO);
				if (resultFlag) {
					result = buildResult(0, "流程[" + taskVO.getFlow_id() + taskVO.getFlow_ins_id() + "]停止成功!");
				} else {
					result = buildResult(-1,
							"流程[" + taskVO.getFlow_id() + taskVO.getFlow_ins_id() + "]的常驻任务已经不存在，无法停止");
				}
			} else {
				// 一般的流程，获取结果
				FlowContext ctx = workFlow.getCtx();
				try {
					// The context's string is returned unwrapped, so its shape is whatever the
					// flow produced; only a null or a thrown exception becomes a -1 message.
					result = ctx.getResult();
					if (result == null) {
						result = buildResult(-1, "获取结果异常");
					}
				} catch (Exception e) {
					log.error("getResult is error ", e);
					result = buildResult(-1, "获取结果异常");
				}
			}
		} catch (Throwable e) {
			log.error("taskID[" + taskVO.getTask_id() + "]," + "flowInstance[" + taskVO.getFlow_ins_id()
					+ "]exe exception fail", e);
			if ("standing".equals(taskVO.getPolicyvo().getPolicy_type())
					&& taskVO.getPolicyvo().getAction() == 0) {
				// The active-flow key is the flow id followed by the instance id, the same
				// concatenation the messages show.
				WorkFlowManager.removeActiveFlowMap(String.valueOf(taskVO.getFlow_id()) + taskVO.getFlow_ins_id());
				result = buildResult(-1, taskVO.getFlow_id() + taskVO.getFlow_ins_id() + "流程启动失败！");
			} else if ("standing".equals(taskVO.getPolicyvo().getPolicy_type())
					&& taskVO.getPolicyvo().getAction() == 1) {

				result = buildResult(-1, taskVO.getFlow_id() + taskVO.getFlow_ins_id() + "流程停止失败！");
			} else {
				result = buildResult(-1, "流程执行失败！");
			}
			// Each branch of this catch also reports the exception message for the task, passing
			// false as the last argument.
			FlowTaskManager.sendExceptionTaskStatus(taskVO, e.getMessage(), false);
		}

		log.debug("result info =" + result);
		return result;
	}

	/**
	 * 封装返回结果
	 * 
	 * @param code
	 *            0 成功，其它失败
	 * @param message
	 *            返回提示
	 * @return 结果json字符串
	 */
	private static String buildResult(int code, String message) {
		JSONObject resultJson = new JSONObject();
		// A failed put is only logged, so the returned string may lack later fields.
		try {
			resultJson.put("code", code);
			resultJson.put("message", message);
			resultJson.put("result", new JSONObject());// 此字段暂不用填写
		} catch (JSONException e) {
			log.error("封装结果json异常", e);
		}
		return resultJson.toString();
	}

}

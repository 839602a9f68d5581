/*
 * Keeps this controller's periodic schedules, one per policy, and limits how many of each policy's
 * tasks are out at once. addSchedule builds a Schedule from the policy's cycle rule and registers
 * it under the policy id with a TaskGroup queue and a running count of 0. It then hands the
 * Schedule to one shared Timer. noticeNewTask takes queued tasks and sends them through the
 * CyclePolicyProcThread, up to the concurrency limit. noticeStatus receives final results: it
 * frees a slot, re-queues a failed task while retries remain and pulls the next tasks, and it
 * passes results for tasks this node did not send on to the other controllers. All static methods
 * synchronize on the class, so the maps are only touched under that one lock.
 */
package com.welrarix.gframe.controller.action.schedule;

import com.welrarix.gframe.common.dc.DCFactory;
import com.welrarix.gframe.common.dc.DCUtil;
import com.welrarix.gframe.common.dc.util.IPConfigCache;
import com.welrarix.gframe.common.dc.vo.node.ControllerDataVO;
import com.welrarix.gframe.common.socketmq.client.JsonQueueClient;
import com.welrarix.gframe.common.socketmq.client.JsonQueueFactory;
import com.welrarix.gframe.controller.action.TaskScanProcesser;
import com.welrarix.gframe.controller.service.ReplaceVarUtil;
import com.welrarix.gframe.vo.CycleTaskFinshVO;
import com.welrarix.gframe.vo.PolicyVO;
import com.welrarix.gframe.vo.TaskStatusVO;
import com.welrarix.gframe.vo.TaskVO;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ScheduleManager {
	private static Log log = LogFactory.getFactory().getInstance(
			"Schedule_ScheduleManager");

	/**
	 * key:taskid,value:policyid
	 */
	@SuppressWarnings("unchecked")
	private static Map<String, String> listenerMap = new HashMap<String, String>();
	/**
	 * Key: original task id, value: the task as first sent; kept only when the policy allows
	 * retries, so a failed run can be queued again from it.
	 */
	private static Map<String, TaskVO> taskListenerMap = new HashMap<String, TaskVO>();
	/**
	 * Key: original task id, value: how many retries have been sent so far; a retry is queued
	 * while this count is below the policy's retry number, e.g. retry number 3 gives counts 0 to 3
	 * and four sends in all.
	 */
	private static Map<String, Integer> taskRetryNumMap = new HashMap<String, Integer>();
	
	/**
	 * key:policyid,value:schedule
	 */
	@SuppressWarnings("unchecked")
	private static Map<String, Schedule> scheduleMap = new HashMap<String, Schedule>();

	/**
	 * key:policyid,value:TaskGroup
	 */
	@SuppressWarnings("unchecked")
	private static Map<String, TaskGroup> taskGroupMap = new HashMap<String, TaskGroup>();

	/**
	 * key:policyid,value:数字，代表当前下发任务的数量 如果数字已经达到policy中要求的同时进行的任务数，则不再下发新的任务
	 */
	@SuppressWarnings("unchecked")
	private static Map<String, Integer> currentWorkNumMap = new HashMap<String, Integer>();

	/**
	 * 向各个controller通知扫描策略任务的情况时，所使用的队列客户端对象
	 */
	@SuppressWarnings("unchecked")
	private static final Map<String, JsonQueueClient> statusQueueMap = new HashMap<String, JsonQueueClient>();

	/**
	 * One Timer thread runs every policy's Schedule in turn, so a slow run delays the others.
	 */
	private static Timer timer = new Timer();

	/**
	 * Stays null until setCyclePolicyProcThread is called; until then every send in noticeNewTask
	 * fails and is only logged.
	 */
	private static CyclePolicyProcThread cppt = null;

	public static void setCyclePolicyProcThread(CyclePolicyProcThread ct) {
		cppt = ct;
	}

	public static synchronized void addSchedule(PolicyVO policy,
			boolean supplyFlag) {
		Schedule schedule = createSchedule(policy.getCycle_regular(), supplyFlag);// 调用的下面的createSchedule方法，在那个方法中调用了init初始化周期策略
		// A policy whose stop time has already passed is not registered at all, so no group or
		// counter exists for it.
		if (!schedule.isActive()) {
			log.debug("策略[" + policy.getPolicy_id() + "]已失效");
			return;
		}
		schedule.setPolicy(policy);
		scheduleMap.put(policy.getPolicy_id(), schedule);
		TaskGroup tg = new TaskGroup(policy.getPolicy_id());
		taskGroupMap.put(policy.getPolicy_id(), tg);
		schedule.setTaskGroup(tg);// 进入此方法之后，用来生成任务实例TaskVO对象，并放入taskGroup中
		// The counter must exist before the timer starts, because noticeNewTask and noticeStatus
		// unbox it straight from get.
		currentWorkNumMap.put(policy.getPolicy_id(), 0);// 将当前正在执行的个数赋值为0
		// The first run is at the start time that init moved past the current time, then every
		// getPeriod milliseconds at a fixed rate.
		timer.scheduleAtFixedRate(schedule,
				new Date(schedule.getPolicyStartTime()), schedule.getPeriod());// 执行周期任务
	}

	/**
	 * Replacing drops the old schedule's queued tasks and resets the running count to 0; the new
	 * schedule is always built with supplyFlag false.
	 */
	public static synchronized void updateSchedule(PolicyVO policy) {
		deleteSchedule(policy);
		addSchedule(policy, false);
	}

	public static synchronized void deleteSchedule(PolicyVO policy) {
		if (!scheduleMap.containsKey(policy.getPolicy_id())) {
			log.debug("周期调度中没有策略[" + policy.getPolicy_id() + "]，不必删除");
			return;
		}
		Schedule sch = scheduleMap.remove(policy.getPolicy_id());
		// cancel stops further timer runs of the old Schedule; a run already in progress still
		// finishes.
		sch.cancel();
		TaskGroup tg = taskGroupMap.remove(policy.getPolicy_id());
		tg.clearTask();
		currentWorkNumMap.remove(policy.getPolicy_id());
	}

	/**
	 * cycleRegular 格式规定如下： 以周期性调度为例：格式为： 2,startTime,stoptime,period,retryNum,concurrent
	 * 2用来区分调度类型1为系统检测，2为变量检测 starttime:策略启动时间
	 * stoptime:策略结束时间，如果为空，则永不停止。
	 * period:策略执行的周期，格式为数字,再带单位，如：2_day
	 * retryNum:重试次数 concurrent:任务最大并行执行数
	 */
	@SuppressWarnings("unchecked")
	private static synchronized Schedule createSchedule(String cycleRegular,
			boolean supplyFlag) {
		// The first character of the rule selects the class: 2 for the variable schedule, 1 for
		// the system time schedule; no other value is handled.
		String type = cycleRegular.trim().substring(0, 1);
		Schedule schedule = null;
		if ("2".equals(type)) {
			schedule = new VariableTimeSchedule(supplyFlag);
		} else if ("1".equals(type)) {
			schedule = new SystemTimeSchedule();
		}
		schedule.init(cycleRegular);
		return schedule;
	}

	/**
	 * 通知任务结束
	 * 
	 * @param ctf
	 */
	public static synchronized void noticeStatus(CycleTaskFinshVO ctf) {
		// Result relayed from another controller; acted on only if this node sent the task, and
		// unlike the TaskStatusVO overload it never forwards, so a relayed message is not passed
		// on again.
		if (listenerMap.containsKey(ctf.getTaskId())) {
			noticeStatus(ctf.getTaskId(), ctf.getResult());
		}
	}

	/**
	 * 通知任务结束
	 * 
	 * @param taskStatus
	 */
	public static synchronized void noticeStatus(TaskStatusVO taskStatus) {
		if (listenerMap.containsKey(taskStatus.getTaskid())) {
			noticeStatus(taskStatus.getTaskid(), taskStatus.getResult());
		} else {
			// Only final results (2 success, -1 failure) of tasks this node did not send are
			// broadcast to the other controllers; a send error is only logged.
			if (taskStatus.getResult() == 2 || taskStatus.getResult() == -1) {
				try {
					CycleTaskFinshVO ctf = new CycleTaskFinshVO();
					ctf.setTaskId(taskStatus.getTaskid());
					ctf.setResult(taskStatus.getResult());
					sendCycleTaskFinsh(ctf.toJson());
				} catch (Exception err) {
					log.error("周期策略通知失败", err);
				}
			}
		}
	}

	/**
	 * 通知任务结束
	 * 
	 * @param result
	 */
	@SuppressWarnings("unchecked")
	public static synchronized void noticeStatus(String taskId, int result) {
		// Other result values are ignored, so the running count only drops on success or failure.
		// The listener entry is removed first, so a duplicate final status finds no policy and
		// changes nothing.
		if (result == 2 || result == -1) {
			String policyId = listenerMap.get(taskId);
			listenerMap.remove(taskId);
			log.debug("================================================taskId: "+taskId+", policyId: "+ policyId + ", contains: "+ scheduleMap.containsKey(policyId));
			if (scheduleMap.containsKey(policyId)) {
				// 获取重试次数
				Schedule s = scheduleMap.get(policyId);
				log.debug("retryNum: "+s.getrRetryNum());
				int retryNum = s.getrRetryNum();
				if (retryNum > 0) {// 生成重试任务
					String srcTaskId = "";
					// Retry ids contain _x, and the original id is everything before the last
					// underscore, e.g. abc_x1 gives abc, so all retries of a task share one entry
					// in the two retry maps.
					if (taskId.indexOf("_x") > 0) {// 该任务是重试任务
						srcTaskId = taskId.substring(0, taskId.lastIndexOf("_"));
					} else {
						srcTaskId = taskId;
					}
					if (result == 2) {// 成功
						taskListenerMap.remove(srcTaskId);
						taskRetryNumMap.remove(srcTaskId);
					} else if (result == -1) {// 失败
						if (retryNum > taskRetryNumMap.get(srcTaskId)) {// 重试
							TaskGroup tg = taskGroupMap.get(policyId);
							TaskVO task = taskListenerMap.get(srcTaskId);
							// The same TaskVO object gets a new retry id and is queued again, so
							// the id for its next retry is derived from this retry id.
							task.setTask_id(TaskScanProcesser
									.createRetryTaskID(task.getTask_id()));
							tg.addTask(task);
						} else {// 不再重试
							taskListenerMap.remove(srcTaskId);
							taskRetryNumMap.remove(srcTaskId);
						}
					}
				}
				// The count is lowered only when above 0, so it never goes negative, and the freed
				// slot is filled at once from the queue.
				int currentWorkNum = currentWorkNumMap.get(policyId);
				if (currentWorkNum > 0) {
					currentWorkNumMap.put(policyId, currentWorkNum - 1);
				}
				noticeNewTask(policyId);
			}
		}
	}

	@SuppressWarnings("unchecked")
	private static synchronized void sendCycleTaskFinsh(String msg)
			throws Exception {

		// The own node name is removed so the status goes only to other controllers.
		DCUtil dcUtil = DCFactory.getDcUtil();
		List<String> names = dcUtil.getControllerList();
		names.remove(DCFactory.getNodeName());
		for (String name : names) {
			JsonQueueClient client = null;
			// One queue client per controller is created on first use and cached; an exception
			// from any write stops the loop and reaches the caller.
			if (statusQueueMap.containsKey(name)) {
				client = statusQueueMap.get(name);
			} else {
				ControllerDataVO controllerData = dcUtil
						.getControllerData(name);
				String socketServerIp = IPConfigCache.getInstance().getIP(
						controllerData.getIp(),
						controllerData.getSocketServerPort(),
						controllerData.getId());
				int socketServerPort = controllerData.getSocketServerPort();
				JsonQueueFactory jsonQueueFactory = JsonQueueFactory
						.getInstance();
				client = jsonQueueFactory.getQueueClient(socketServerIp,
						socketServerPort,
						"REMOTE://TASKSTATUS_" + name);
				statusQueueMap.put(name, client);
			}
			client.writeData(msg);
		}
	}

	/**
	 * 某个任务实例结束之后，需要通知相关的周期策略，以便发送新的任务
	 * 
	 * @param policyId
	 */
	@SuppressWarnings("unchecked")
	public static synchronized void noticeNewTask(String policyId) {
		try {
			// 首先判断当前正在执行的任务是否达到最大的可并行执行任务数，如果已经达到，则不再向各个agent中发送任务
			int currentWorkNum = currentWorkNumMap.get(policyId);
			Schedule schedule = scheduleMap.get(policyId);
			TaskGroup taskGroup = taskGroupMap.get(policyId);
			log.debug("noticeNewTask：当前任务组中任务共[" + taskGroup.size() + "]个,当前正在执行["
					+ currentWorkNum + "]个，允许并行执行["
					+ schedule.getConcurrentNumber() + "]个");
			if (taskGroup.size() == 0) {
				return;
			}
			// Example: limit 3 with 1 running asks for 2 tasks, and getTasks returns fewer if the
			// queue holds less; with the system schedule's limit of Integer.MAX_VALUE the request
			// covers the whole queue.
			if (currentWorkNum == schedule.getConcurrentNumber()) {
				return;
			}
			// 获得允许并行的任务数量
			List<TaskVO> list = taskGroup.getTasks(schedule
					.getConcurrentNumber()
					- currentWorkNum);
			log.debug("从任务组中共获取[" + list.size() + "]个任务");
			if (list.size() == 0) {
				return;
			}
			TaskVO task;
			for (Iterator it = list.iterator(); it.hasNext();) {
				task = (TaskVO) it.next();
				try {
					ReplaceVarUtil.replaceVar(task);
					// The task has already left the group; if its send throws, it is logged, not
					// put back, and takes no slot.
					cppt.sendTask(task);
					log.debug("一个任务已下发[" + task.getTask_id() + "]");
					currentWorkNumMap.put(policyId,
							currentWorkNumMap.get(policyId) + 1);
					listenerMap.put(task.getTask_id(), policyId);
					// 增加重试次数
					if (task.getTask_id().indexOf("_x") > 0) {// 重试任务
						String srcTaskId = task.getTask_id().substring(0,
								task.getTask_id().lastIndexOf("_"));
						taskRetryNumMap.put(srcTaskId, taskRetryNumMap
								.get(srcTaskId) + 1);
					} else {
						if (schedule.getrRetryNum() > 0) {
							taskListenerMap.put(task.getTask_id(), task);
							taskRetryNumMap.put(task.getTask_id(), 0);
						}
					}
					// 任务组的状态被修改了，所以要更新状态
					schedule.savePolicyStatus();
				} catch (Exception err) {
					log.error("任务[" + task.getTask_id() + "]下发失败", err);
				}
			}
		} catch (Exception err) {
			log.error("策略[" + policyId + "]noticeNewTask异常", err);
		}
	}

	public static synchronized TaskGroup getTaskGroup(String policyId) {
		TaskGroup taskGroup = taskGroupMap.get(policyId);
		return taskGroup;
	}
}

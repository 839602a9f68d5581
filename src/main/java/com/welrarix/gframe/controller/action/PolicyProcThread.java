/*
 * Turns incoming policy messages into executable tasks. A policy with a non-empty cycle_regular is
 * retyped as a cycle policy and handed to ScheduleManager instead of running now. Otherwise the
 * flow instance's base parameters are copied into a new TaskVO and overridden by the policy's
 * non-empty parameters. The task then goes through ReplaceVarUtil, gets a scan time window from
 * addScanStartTimeAndScanStopTime, and is dispatched as JSON. Any exception or Error drops only
 * the current message, and the loop continues.
 */
package com.welrarix.gframe.controller.action;

import com.welrarix.gframe.common.DataProcessThread;
import com.welrarix.gframe.controller.action.schedule.ScheduleManager;
import com.welrarix.gframe.controller.service.ReplaceVarUtil;
import com.welrarix.gframe.controller.service.cache.CacheFactory;
import com.welrarix.gframe.util.StringUtil;
import com.welrarix.gframe.util.helper.SysHelper;
import com.welrarix.gframe.vo.InstanceInfoVO;
import com.welrarix.gframe.vo.PolicyVO;
import com.welrarix.gframe.vo.TaskVO;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

public class PolicyProcThread extends DataProcessThread {
	/**
	 * Used only by this thread's loop to stamp task ids.
	 */
	private SimpleDateFormat yyyyMMddHHmmss = new SimpleDateFormat("yyyyMMddHHmmss");

	@Override
	public void dispose() {
		log.debug(this.getClass() + "线程启动!");
		while (this.isStart()) {
			try {
				Object obj = super.readData();
				if (obj == null) {
					SysHelper.waitIt(this, 1000L);
					continue;
				}
				String json = (String) obj;
				log.info("1 rec policy json msg" + json);

				PolicyVO policyvo = new PolicyVO();
				policyvo.fromJson(json);

				// 将周期策略转至周期管理池中
				if (policyvo.getCycle_regular() != null
						&& !"".equals(policyvo.getCycle_regular())) {
					log.info("即时策略[" + policyvo.getPolicy_id() + "]["
							+ policyvo.getFlow_ins_id() + "]转周期策略["
							+ policyvo.getCycle_regular() + "]");
					policyvo.setPolicy_type("cycle");
					ScheduleManager.addSchedule(policyvo, true);
					continue;
				}

				String flow_ins_id = policyvo.getFlow_ins_id();
				InstanceInfoVO iiv = CacheFactory.getInstanceInfo(flow_ins_id);// 取底板参数
				// A miss triggers one full cache refresh and one retry; if the instance is still
				// missing, the policy is discarded and no task is built.
				if (iiv == null) {
					CacheFactory.refreshInstanceInfos();
					iiv = CacheFactory.getInstanceInfo(flow_ins_id);
					if (iiv == null) {
						log.error("没有找到流程实例信息!该策略丢弃");
						continue;
					}
				}

				TaskVO taskvo = new TaskVO();
				taskvo.setFlow_id(iiv.getFlow_id());// 加入流程编号
				taskvo.setFlow_ins_id(flow_ins_id);
				// 任务编号：时间戳+随机数+格式化时间
				long currentTimeMillis = System.currentTimeMillis();
				String formatTime = yyyyMMddHHmmss.format(new Date(
						currentTimeMillis));
				// The id joins the millisecond timestamp, a SysHelper random number, an underscore
				// and the yyyyMMddHHmmss time.
				taskvo.setTask_id(String.valueOf(System.currentTimeMillis())
						+ new SysHelper().randomNum() + "_" + formatTime);// 任务编号
				taskvo.setTaskTime(currentTimeMillis);

				// 将业务流程实例的底板信息放入任务实例中。
				HashMap<String, String> para_map = iiv.getParaMap();
				String key;
				String value;
				for (Iterator<?> it = para_map.keySet().iterator(); it.hasNext();) {
					key = (String) it.next();
					value = (String) para_map.get(key);
					taskvo.addPara(key, value);
				}

				// 使用回传的非空底板参数覆盖业务流程实例的底板参数
				HashMap<String, String> policy_para_map = policyvo.getParas();
				// Runs after the base copy, so policy values win; a null or empty policy value
				// leaves the base value in place.
				for (Iterator<String> it = policy_para_map.keySet().iterator(); it
						.hasNext();) {
					key = it.next();
					value = policy_para_map.get(key);
					if (value == null || "".equals(value))
						continue;
					taskvo.addPara(key, value);
				}

				// Variables are replaced next, before the scan window, so SCAN_START_TIME,
				// SCAN_STOP_TIME and PERIOD_TIME are read after substitution.
				taskvo.setPolicyvo(policyvo);
				// 替换参数变量
				ReplaceVarUtil.replaceVar(taskvo);

				// 补充任务信息
				addScanStartTimeAndScanStopTime(taskvo, currentTimeMillis);

				// 交给处理线程
				super.dispatch(taskvo.toJson());
			} catch (Exception e) {
				log.error("策略处理失败", e);
			} catch (Error e) {
				log.error("策略处理失败", e);
			}
		}
	}

	/**
	 * Both bounds are normalised by ParseDataInString and written back. With one bound present,
	 * the other is derived using PERIOD_TIME seconds. With neither, start is the task time and
	 * stop is derived from it. With both, they are kept as given.
	 */
	private void addScanStartTimeAndScanStopTime(TaskVO taskvo, long currentTimeMillis) {
		String scanStartTime = null;
		String scanStopTime = null;
		// 从参数值获取开始时间、结束时间
		String scan_start_time = taskvo.getPara("SCAN_START_TIME");
		String scan_stop_time = taskvo.getPara("SCAN_STOP_TIME");

		scanStartTime = StringUtil.ParseDataInString(scan_start_time);
		scanStopTime = StringUtil.ParseDataInString(scan_stop_time);

		// 根据已经存在的开始结束时间进行自动补充以及计算
		if ("".equals(scanStartTime) && !"".equals(scanStopTime)) {
			// 根据结束时间计算开始
			scanStartTime = calcScanStartTime(scanStopTime, taskvo);
		} else if (!"".equals(scanStartTime) && "".equals(scanStopTime)) {
			// 根据开始时间计算结束
			scanStopTime = calcScanStopTime(scanStartTime, taskvo);
		} else if ("".equals(scanStartTime) && "".equals(scanStopTime)) {
			// 根据当前时间计算开始时间、结束时间。
			scanStartTime = StringUtil.Date2String(new Date(currentTimeMillis));
			// E.g. PERIOD_TIME 300 puts the stop five minutes after now; without PERIOD_TIME the
			// stop equals the start.
			scanStopTime = calcScanStopTime(scanStartTime, taskvo);
		}
		// 补充开始结束时间到参数中
		taskvo.addPara("SCAN_START_TIME", scanStartTime);
		taskvo.addPara("SCAN_STOP_TIME", scanStopTime);
	}

	private String calcScanStartTime(String scan_stop_time, TaskVO taskvo) {
		String scanStartTime = calcTime(scan_stop_time, taskvo, false);
		return scanStartTime;
	}

	private String calcScanStopTime(String scan_start_time, TaskVO taskvo) {
		String scanStopTime = calcTime(scan_start_time, taskvo, true);
		return scanStopTime;
	}

	/**
	 * 
	 * @MethodName : calcTime 
	 * @Description : 根据输入时间计算开始或者结束时间
	 * @param strTime 输入时间
	 * @param taskvo 任务实例
	 * @param isAdd 是否需要对输入时间进行增加操作
	 * 
	 * @return String 根据输入时间计算得到的时间
	 */
	private String calcTime(String strTime, TaskVO taskvo, boolean isAdd) {
		String resultTime = null;
		Date time = StringUtil.String2Date(strTime);
		String periodStr = (String) taskvo.getParas().get(
				"PERIOD_TIME");
		// The seconds are multiplied by 1000L, so the product is a long; a non-numeric PERIOD_TIME
		// throws NumberFormatException, and dispose then drops the policy.
		if (periodStr != null && !"".equals(periodStr)) {
			if (isAdd) {
				// 计算结果为输入时间加上给定的时间长度（秒）
				resultTime = StringUtil.Date2String(new Date(time.getTime()
						+ (Integer.parseInt(periodStr) * 1000L)));
			} else {
				// 计算结果为输入时间减去给定的时间长度（秒）
				resultTime = StringUtil.Date2String(new Date(time.getTime()
						- (Integer.parseInt(periodStr) * 1000L)));
			}
		} else {
			// 保持不变
			resultTime = strTime;
		}
		return resultTime;
	}

}

/*
 * Time-only schedule: init parses the comma-separated rule into start, stop, period and retry
 * count and moves the start past the current time, and the timer's period comes from getPeriod.
 * generateBeforeTimeTasks walks a cursor from the start one period at a time and makes one TaskVO
 * per boundary up to the given time, so a late call catches up with several tasks. isActive
 * compares the stop time with the timer's scheduled execution time, and a stop time of -1 never
 * ends the policy. Nothing is saved between runs.
 */
package com.welrarix.gframe.controller.action.schedule;

import com.welrarix.gframe.util.StringUtil;
import com.welrarix.gframe.util.helper.SysHelper;
import com.welrarix.gframe.vo.TaskVO;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 基于系统时间周期调度的扫描，即不用判定变量，只要时间到，就下发任务给各个agent 此类的调度，有如下特点： 1、因为没有判定变量的限制，同一个时间段的同一种策略，只会产生一个任务。
 */
public class SystemTimeSchedule extends Schedule {
	private static Log log = LogFactory.getFactory().getInstance(
			"Schedule_SystemTimeSchedule");

	/**
	 * 本扫描策略的启动时间
	 */
	private long policyStartTime;

	/**
	 * 本扫描策略的结束时间，如果为空，则表明永不停止。
	 */
	private long policyStopTime;

	/**
	 * 本扫描策略执行的周期
	 */
	private int period = 5;

	/**
	 * 本扫描策略的执行周期的单位参数 sec:秒,min:分,hour:时,day:天,week:周,mon:月
	 */
	private String periodField = "min";

	/**
	 * 本扫描策略的重试次数。如果重试次数为3，那么表示本任务总共会作为任务下发3+1=4次。
	 */
	private int retryNum = 0;

	/**
	 * 本扫描策略的最大并行执行数
	 */
	private int concurrentNum = Integer.MAX_VALUE;

	private SysHelper sysHelper=new SysHelper();


	public SystemTimeSchedule() {
		super();
	}

	@Override
	public int getConcurrentNumber() {
		return this.concurrentNum;
	}

	/**
	 * Set by init for the unit mon; month steps then go through Calendar, so month lengths are
	 * respected.
	 */
	private boolean isMonth = false;

	@Override
	public long getPeriod() {
		// Example: 2_day gives 2 * 24 * 60 * 60 * 1000 = 172800000 ms; an unknown unit gives 0.
		long time = 0;
		if ("sec".equals(this.periodField)) {
			time = this.period * 1000L;
		} else if ("min".equals(this.periodField)) {
			time = this.period * 60 * 1000L;
		} else if ("hour".equals(this.periodField)) {
			time = this.period * 60 * 60 * 1000L;
		} else if ("day".equals(this.periodField)) {
			time = this.period * 24 * 60 * 60 * 1000L;
		} else if ("week".equals(this.periodField)) {
			time = this.period * 7 * 24 * 60 * 60 * 1000L;
		} else if ("mon".equals(this.periodField)) {
			// For mon a fixed one day is returned whatever the period, so the timer fires daily;
			// the month step itself is made with Calendar.
			time = 24 * 60 * 60 * 1000;
		}
		return time;
	}

	@Override
	public long getPolicyStartTime() {
		return this.policyStartTime;
	}

	/**
	 * 1,startTime,stoptime,period,retryNum 1用来区分调度类型1为系统检测，2为变量检测
	 * starttime:策略启动时间，为空则取当前时间
	 * stoptime:策略结束时间，如果为空，则永不停止。
	 * period:策略执行的周期，格式为数字,再带单位，如：2_day，不带单位时按分钟计
	 * retryNum:重试次数
	 * 
	 * @param cycleRegular
	 */
	@Override
	public void init(String cycleRegular) {
		String[] strs = cycleRegular.split(",");
		long currentTimeMillis = System.currentTimeMillis();
		// Fields by index: 1 start, 2 stop, 3 period, 4 retry number, so the rule needs at least
		// five fields; no concurrency field is read, and the limit stays Integer.MAX_VALUE.
		if (strs[1].trim().length() == 0) {
			this.policyStartTime = currentTimeMillis;
		} else {
			this.policyStartTime = StringUtil.String2Date(strs[1]).getTime();
		}
		if (strs[2].trim().length() == 0) {
			// -1 marks no stop time; isActive only checks stop times above 0.
			this.policyStopTime = -1;
		} else {
			this.policyStopTime = StringUtil.String2Date(strs[2]).getTime();
		}

		String periodStr = strs[3];
		String[] pers = periodStr.split("_");
		// A period without _ keeps the default unit min, e.g. 10 means ten minutes.
		if (pers.length == 1) {
			this.period = Integer.parseInt(periodStr);
		} else {
			this.period = Integer.parseInt(pers[0]);
			this.periodField = pers[1];
		}
		if ("mon".equals(this.periodField)) {
			this.isMonth = true;
		}
		this.retryNum = Integer.parseInt(strs[4]);
		// Example for the loop below: start 10:00, period 5 min, now 10:12 gives 10:05, 10:10 and
		// then 10:15, the first boundary not before now.
		long periodTime = this.getPeriod();
		// 启动时间已过时，按周期推到当前时间之后
		while (this.policyStartTime < currentTimeMillis) {
			if (this.isMonth) {
				Calendar now = Calendar.getInstance();
				now.setTimeInMillis(this.policyStartTime);
				now.add(Calendar.MONTH, this.period);
				this.policyStartTime = now.getTimeInMillis();
			} else {
				this.policyStartTime += periodTime;
			}
		}
		log.debug("初始化：[" + StringUtil.Date2String(new Date(this.policyStartTime))
				+ "][" + this.policyStopTime + "][" + periodStr + "]["
				+ this.retryNum + "][" + this.concurrentNum + "]");
	}

	/**
	 * Cursor for the next boundary to turn into a task; 0 means not yet used, and it is then taken
	 * from policyStartTime.
	 */
	private long cacheStartTime = 0;

	@Override
	public List<TaskVO> generateBeforeTimeTasks(long time) {
		List<TaskVO> list = new ArrayList<TaskVO>();
		// 此处生成的是但前时间以前（包括）的需要执行的任务

		if (this.cacheStartTime == 0) {
			this.cacheStartTime = this.policyStartTime;
		}
		long periodTime = this.getPeriod();
		// A boundary up to 100 ms after time still counts. Example: cursor 10:00, period 5 min,
		// time 10:10 gives tasks for 10:00, 10:05 and 10:10 and leaves the cursor at 10:15.
		while (this.isActive() && (this.cacheStartTime <= (time + 100))) {
			TaskVO task = new TaskVO();
			String startTime = StringUtil.longToDateStr(this.cacheStartTime);
			long currentTimeMillis = System.currentTimeMillis();

			// The id ends in an underscore plus the boundary time, after the current time, a
			// random number and the inherited controller_id.
			task.setTask_id(String.valueOf(currentTimeMillis)
					+ sysHelper.randomNum() + this.controller_id + "_"
					+ startTime);

			task.setTaskTime(currentTimeMillis);

			// 起止时间写入任务参数列表
			task.addPara("SCAN_START_TIME", StringUtil.Date2String(new Date(
					currentTimeMillis)));
			// SCAN_START_TIME holds the creation time, while SCAN_STOP_TIME is the boundary plus
			// one getPeriod.
			long scan_stop_time = this.cacheStartTime + periodTime;
			task.addPara("SCAN_STOP_TIME", StringUtil.Date2String(new Date(
					scan_stop_time)));

			list.add(task);
			if (this.isMonth) {
				Calendar now = Calendar.getInstance();
				now.setTimeInMillis(this.cacheStartTime);
				now.add(Calendar.MONTH, this.period);
				this.cacheStartTime = now.getTimeInMillis();
			} else {
				this.cacheStartTime += periodTime;
			}
		}
		log.debug("generateBeforeTimeTasks:currentTime["
				+ StringUtil.Date2String(new Date(time)) + "],varStartTime["
				+ StringUtil.Date2String(new Date(this.policyStartTime))
				+ "],varStopTime["
				+ StringUtil.Date2String(new Date(this.policyStopTime)) + "]");

		return list;
	}

	/**
	 * 策略是否仍有效，即结束时间未早于调度时间
	 * 
	 * @return
	 */
	@Override
	public boolean isActive() {
		// scheduledExecutionTime is the TimerTask's time of its most recent scheduled run, so the
		// stop check follows the timer rather than the cursor.
		if (this.policyStopTime > 0L
				&& this.policyStopTime < this.scheduledExecutionTime()) {
			log.debug("策略结束时间比调度时间小，此策略已失效");
			return false;
		}
		return true;
	}

	/**
	 * 只有变量调度策略会用到此参数，系统调度不必使用次参数
	 */
	@Override
	public void savePolicyStatus() {
		// 无需再存储
	}

	@Override
	public int getrRetryNum() {
		return retryNum;
	}
}

package com.welrarix.gframe.executor.process.zk;

import com.welrarix.gframe.common.DataProcessThread;
import com.welrarix.gframe.common.config.ConfigUtil;
import com.welrarix.gframe.executor.process.FlowTaskManager;
import com.welrarix.gframe.executor.util.ExecutorUtil;
import com.welrarix.gframe.monitor.MachineMonitorManger;
import com.welrarix.gframe.monitor.MemoryMonitor;
import com.welrarix.gframe.util.helper.SysHelper;
import com.welrarix.gframe.vo.TaskVO;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GetGroupTaskProcesser extends DataProcessThread {
	private static Log log = LogFactory.getFactory().getInstance(
			GetGroupTaskProcesser.class);
	private long sequence = 0;
	private long processSelectCtr = 0;
	private long threadSelectCtr = 0;
	private String groupName = "";
	private boolean isProcessTask = false;

	public GetGroupTaskProcesser(String groupName) {
		this.groupName = groupName;
	}

	/**
	 * Keeps one polling thread per executor group. A null or empty set stops and drops every
	 * thread. Otherwise it compares the set with the map: it interrupts and removes groups that
	 * are no longer listed and starts threads for new ones. Existing groups keep their running
	 * thread.
	 */
	public static synchronized void updateGroups(Set<String> gs) {
		log.debug("开始更新容器分组情况" + gs);
		if (gs == null || gs.size() == 0) {
			for (String name : ts.keySet()) {
				GetGroupTaskProcesser t = ts.get(name);
				t.interrupt();
			}
			ts.clear();
		} else {
			Set<String> addSet = new HashSet<String>();
			Set<String> delSet = new HashSet<String>();
			for (String name : ts.keySet()) {
				if (!gs.contains(name)) {
					delSet.add(name);
				}
			}
			for (String name : gs) {
				if (!ts.containsKey(name)) {
					addSet.add(name);
				}
			}
			for (String name : delSet) {
				GetGroupTaskProcesser t = ts.get(name);
				t.interrupt();
				ts.remove(name);
				log.info("remove getGroup[" + name + "]TaskProcesser");
			}
			for (String name : addSet) {
				GetGroupTaskProcesser t = new GetGroupTaskProcesser(name);
				t.setName("getGroup[" + name + "]TaskProcesser");
				log.debug("容器组[" + name + "]获取任务线程启动");
				t.start();
				ts.put(name, t);

			}
		}
	}

	/**
	 * Shared by every instance and guarded by the class lock through the two synchronized static
	 * methods.
	 */
	private static Map<String, GetGroupTaskProcesser> ts = new HashMap<String, GetGroupTaskProcesser>();

	/** The executor groups whose tasks this executor now polls. */
	public static synchronized Set<String> getGroupNames() {
		// Returns a copy, so callers can iterate without holding the class lock.
		return new HashSet<String>(ts.keySet());
	}

	int processCount = 0;

	private String getProcessTask() throws Exception {
		if (!MachineMonitorManger.hasEnoughMachineMem()) {
			// The counter reaches 15 on the sixteenth consecutive memory wait, so the message is
			// logged once every sixteen waits, after which it resets.
			if (processCount++ >= 15) {
				log.debug("机器没有足够的内存，暂时不接收进程级任务");
				processCount = 0;
			}
			SysHelper.waitIt(this, 2000);
			return null;
		} else {
			String json = ZKControllerManager.getGroupTaskJson(
					processSelectCtr++, groupName, true);
			return json;
		}
	}

	int threadCount = 0;

	/**
	 * A stop flag from MemoryMonitor is checked before the memory check. Either one makes the
	 * method wait 2 seconds and return null instead of fetching a thread-level task.
	 */
	private String getThreadTask() throws Exception {
		if (MemoryMonitor.isStop()) {
			if (threadCount++ >= 15) {
				log.debug("容器等待内部任务执行完毕后再接收新任务");
				threadCount = 0;
			}
			SysHelper.waitIt(this, 2000);
			return null;
		} else if (!MemoryMonitor.hasEnoughMem()) {
			if (threadCount++ >= 15) {
				log.debug("容器没有足够的内存，暂时不接收线程级任务");
				threadCount = 0;
			}
			SysHelper.waitIt(this, 2000);
			return null;
		} else {
			String json = ZKControllerManager.getGroupTaskJson(
					threadSelectCtr++, groupName);
			return json;
		}
	}

	@Override
	public void dispose() {
		boolean result;
		long timeout = System.currentTimeMillis();
		log.info("getGroup[" + groupName + "]TaskProcesser thread start!");
		while (isStart()) {
			try {
				result = ConfigUtil.isProcessExecutor();
				// Logs at most once per five minutes without a task, because timeout is reset both
				// here and whenever a task arrives.
				if (System.currentTimeMillis() - timeout > 1000 * 60 * 5) {
					log.info("GetTaskProcesser已超过5分钟没有接收到新的任务");
					timeout = System.currentTimeMillis();
					if (result) {
						log
								.info("高级属性proces_stask_group_names中包含["
										+ groupName + "]该容器不接收线程级任务");
					}
				}

				String json = null;
				// sequence is incremented on every pass. Without the process-executor flag, even
				// values fetch thread tasks and odd values fetch process tasks.
				if (sequence++ % 2 == 0 && !result) {
					isProcessTask = false;
					json = this.getThreadTask();
				} else {
					isProcessTask = true;
					json = this.getProcessTask();
				}

				if (json == null) {
					SysHelper.waitIt(this, ExecutorUtil.getTaskTimeInterval());
					continue;
				}
				log.debug("第[" + sequence + "]次循环获取到任务,当前容器内存空闲["
						+ MemoryMonitor.getFreePercent() + "%],机器内存空闲["
						+ MachineMonitorManger.getMachineFreeMemory() + "MB]:"
						+ json);
				timeout = System.currentTimeMillis();

				TaskVO fto = new TaskVO();
				fto.fromJson(json);

				if (isProcessTask) {
					boolean isBack = isPutBackTask(fto, log);
					if (isBack) {// 放回控制器
						boolean discardTask = backCountMore5DiscardTask(fto,
								log);
						if (!discardTask) {
							// processSelectCtr was already incremented by the fetch, so the task
							// goes back with the next counter value.
							ZKControllerManager.putGroupTaskToController(
									processSelectCtr, groupName, fto.toJson(),
									true);
						}
						continue;
					} else {
						FlowTaskManager.addFlowTask(fto);
						ZKControllerManager.sendTaskStatusOfTaskGetSucc(json);
						// Paces the next fetch by the remaining machine memory instead of a fixed
						// wait.
						waitItDiffTime(fto, log);
					}
				} else {
					FlowTaskManager.addFlowTask(fto);
					ZKControllerManager.sendTaskStatusOfTaskGetSucc(json);
					SysHelper.waitIt(this, 1000L);
				}
			} catch (Exception e) {
				log.error("获取任务失败", e);
				SysHelper.waitIt(this, 2000);
			} catch (Error e) {
				try {
					log.error("获取任务失败 error", e);
					SysHelper.waitIt(this, 2000);
				} catch (Exception e2) {
					log.error("获取任务失败 error", e2);
				}
			}
		}
		log.info("getGroup[" + groupName + "]TaskProcesser thread stop!");
	}

	/**
	 * Marks a task for return when the free machine memory left after its start memory is below 20
	 * percent, or below the value from getMachineMemFreeNum minus 10. It also increments the
	 * task's back count. For example, with 3000 free, 512 needed and a total of 16000, the result
	 * is 15.55 percent, so the task is returned.
	 */
	public static boolean isPutBackTask(TaskVO fto, Log logger) {
		boolean result = false;
		// 扣除任务启动内存后的机器空闲比例低于20%，
		// 或低于getMachineMemFreeNum()减10时，任务放回控制器
		double freePer = getFreePercent(fto, logger);

		long freeNum = MachineMonitorManger.getMachineMemFreeNum();
		if (freePer < 20 || freePer < freeNum - 10) {
			logger.debug("freePer =[" + freePer + "]freeNum=[" + freeNum + "]");
			int backCountInt = fto.backCount();
			backCountInt++;
			fto.setBackCount(backCountInt);
			result = true;
		}
		return result;
	}

	private static double getFreePercent(TaskVO fto, Log logger) {
		long freeMemory = MachineMonitorManger.getMachineFreeMemory();
		long totalMem = MachineMonitorManger.getTotalMemory();
		String startMemory = fto.getPara("startMemory");
		// Used when startMemory is missing or not a number, since Long.parseLong then throws
		// NumberFormatException.
		long startMemoryLong = 512;
		try {
			startMemoryLong = Long.parseLong(startMemory);
		} catch (NumberFormatException e) {
			logger.error("", e);
		}
		// The start memory is subtracted directly from the machine free memory, and the result is
		// taken as a percent of the total; it can be negative.
		double freePer = (freeMemory - startMemoryLong) * 1.0 / totalMem * 1.0
				* 100;
		return freePer;
	}

	/**
	 * Sleeps longer as free memory drops: 500 ms above 60 percent, 1, 2 or 3 seconds above 50, 40
	 * or 30 percent, and no wait at 30 percent or below. For example, 45 percent gives 2000 ms.
	 */
	public static void waitItDiffTime(TaskVO fto, Log logger) {
		try {
			double percent = getFreePercent(fto, logger);
			// 当前机器空闲大于60% sleep 500ms
			if (percent > 60) {
				Thread.sleep(500L);
			} else if (percent > 50) {
				Thread.sleep(1000L);
			} else if (percent > 40) {
				Thread.sleep(2000L);
			} else if (percent > 30) {
				Thread.sleep(3000L);
			}
		} catch (Exception e) {
			try {
				Thread.sleep(1000L);
			} catch (InterruptedException e1) {

			}
		}
	}

	/**
	 * A count above 5 means the sixth return. If the failure status cannot be sent, the method
	 * returns false and the caller puts the task back again.
	 */
	public static boolean backCountMore5DiscardTask(TaskVO fto, Log logger) {
		int backCountInt = fto.backCount();
		if (backCountInt > 5) {
			try {
				String json = fto.toJson();
				logger
						.warn("容器内存不够运行该任务，已经被5次放回控制容器，该任务丢弃TaskVO="
								+ json);
				ZKControllerManager.sendTaskStatus(json, -1,
						"容器内存不够运行该任务，已经被5次放回控制容器，该任务丢弃");
				return true;
			} catch (Exception e) {
				logger.error("sendTaskStatus error ", e);
			}
		}
		return false;
	}
}

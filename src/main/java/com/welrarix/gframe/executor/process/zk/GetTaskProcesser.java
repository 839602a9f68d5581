/*
 * Polls the controller for tasks not tied to an executor group. The loop mirrors
 * GetGroupTaskProcesser and reuses its static put-back, discard and pacing helpers. It alternates
 * thread-level and process-level fetches by the parity of sequence unless this is a process
 * executor. Fetched tasks go to FlowTaskManager and are reported as fetched. A process task that
 * does not fit in machine memory goes back to the controller until it has been returned more than
 * five times.
 */
package com.welrarix.gframe.executor.process.zk;

import com.welrarix.gframe.common.DataProcessThread;
import com.welrarix.gframe.common.config.ConfigUtil;
import com.welrarix.gframe.executor.process.FlowTaskManager;
import com.welrarix.gframe.executor.util.ExecutorUtil;
import com.welrarix.gframe.monitor.MachineMonitorManger;
import com.welrarix.gframe.monitor.MemoryMonitor;
import com.welrarix.gframe.util.helper.SysHelper;
import com.welrarix.gframe.vo.TaskVO;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GetTaskProcesser extends DataProcessThread {
	private static Log log = LogFactory.getFactory().getInstance(
			GetTaskProcesser.class);
	private long sequence = 0;
	private long processSelectCtr = 0;
	private long threadSelectCtr = 0;
	private boolean isProcessTask = false;

	int processCount = 0;

	private String getProcessTask() throws Exception {
		if (!MachineMonitorManger.hasEnoughMachineMem()) {
			// Logs on every sixteenth consecutive memory wait, then resets; the counter is not
			// reset when memory recovers.
			if (processCount++ >= 15) {
				log.debug("机器没有足够的内存，暂时不接收进程级任务");
				processCount = 0;
			}
			SysHelper.waitIt(this, 2000);
			return null;
		} else {
			// The value is passed before it is incremented, and processSelectCtr is later reused
			// when a task is put back.
			String json = ZKControllerManager.getTaskJson(processSelectCtr++,
					true);
			return json;
		}
	}

	int threadCount = 0;

	private String getThreadTask() throws Exception {
		// A stop flag from MemoryMonitor takes priority over the memory check. Both paths wait 2
		// seconds and return null.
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
			String json = ZKControllerManager.getTaskJson(threadSelectCtr++);
			return json;
		}
	}

	@Override
	public void dispose() {
		boolean result;
		long timeout = System.currentTimeMillis();
		while (isStart()) {
			try {
				result = ConfigUtil.isProcessExecutor();
				if (System.currentTimeMillis() - timeout > 1000 * 60 * 5) {
					log.info("GetTaskProcesser已超过5分钟没有接收到新的任务");
					timeout = System.currentTimeMillis();
					if (result) {
						log.info("高级属性proces_stask_group_names中包含该容器所属的组不接收线程级任务");
					}
				}

				String json = null;
				// Even passes fetch thread tasks only when the process-executor flag is off; all
				// other passes fetch process tasks.
				if (sequence++ % 2 == 0 && !result) {
					isProcessTask = false;
					json = this.getThreadTask();
				} else {
					isProcessTask = true;
					json = this.getProcessTask();
				}
				// Waits the configured interval on top of any 2-second wait already spent inside
				// the fetch method.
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
                    boolean isBack = GetGroupTaskProcesser.isPutBackTask(fto, log);
                    if (isBack) {// 放回控制器
                        boolean discardTask = GetGroupTaskProcesser.backCountMore5DiscardTask(fto,
                                log);
                        if (!discardTask) {
                            // Uses the already incremented processSelectCtr, matching the value
                            // the next fetch would use.
                            ZKControllerManager.putTaskToController(processSelectCtr, fto.toJson(),
                                    true);
                        }
                        continue;
                    } else {
                        FlowTaskManager.addFlowTask(fto);
                        ZKControllerManager.sendTaskStatusOfTaskGetSucc(json);
                        GetGroupTaskProcesser.waitItDiffTime(fto, log);
                    }
                } else {
                    FlowTaskManager.addFlowTask(fto);
                    ZKControllerManager.sendTaskStatusOfTaskGetSucc(json);
                    // A thread task is followed by a fixed 1-second wait rather than memory-based
                    // pacing.
                    SysHelper.waitIt(this, 1000L);
                }
            } catch (Exception e) {
                // Errors and exceptions are caught so the polling thread keeps looping after a
                // failed fetch.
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
    }



}

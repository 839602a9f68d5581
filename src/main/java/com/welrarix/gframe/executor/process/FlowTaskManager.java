/*
 * Runs the executor loop that polls queued TaskVOs and starts each one on its own thread. The loop
 * picks one of four workers: an in-flow subprocess launcher, a module subprocess launcher, a
 * subtask worker tied to an active workflow, or a plain Worker that builds and starts the
 * workflow. Running tasks are kept in normalFlowList, and its monitor also guards taskMap, which
 * records stopped tasks (0 means stopped and waiting, 1 means requeued). Stop, failure and report
 * paths build TaskStatusVO objects and pass them to TaskStatusSender or to the subprocess monitor
 * channel. Every five minutes dispose starts a report thread, which ends by calling activeStopTask
 * to requeue stopped tasks one at a time while nothing else runs.
 */
package com.welrarix.gframe.executor.process;

import com.welrarix.gframe.common.DataProcessThread;
import com.welrarix.gframe.common.constant.SysEnvVar;
import com.welrarix.gframe.common.socketmq.data.StrDataStore;
import com.welrarix.gframe.executor.data.FrmDataObj;
import com.welrarix.gframe.executor.data.Result;
import com.welrarix.gframe.executor.debug.AbstractDebugFlow;
import com.welrarix.gframe.executor.flow.FlowContext;
import com.welrarix.gframe.executor.flow.FlowInfo;
import com.welrarix.gframe.executor.flow.GlobalFlowInfo;
import com.welrarix.gframe.executor.flow.MixedWorkFlow;
import com.welrarix.gframe.executor.flow.WorkFlow;
import com.welrarix.gframe.executor.flow.WorkFlowBuilder;
import com.welrarix.gframe.executor.flow.WorkFlowManager;
import com.welrarix.gframe.executor.listener.Node;
import com.welrarix.gframe.executor.listener.NodeGroup;
import com.welrarix.gframe.executor.log.FlowLoggerFactory;
import com.welrarix.gframe.executor.model.ComponentProxy;
import com.welrarix.gframe.executor.moudle.MoudleInfo;
import com.welrarix.gframe.executor.moudle.MoudleManager;
import com.welrarix.gframe.executor.process.zk.ZKUtil;
import com.welrarix.gframe.monitor.MemoryMonitor;
import com.welrarix.gframe.monitor.SubProcessMonitor;
import com.welrarix.gframe.monitor.TaskMemoryCache;
import com.welrarix.gframe.subprocess.api.JavaProcessStartInputParams;
import com.welrarix.gframe.subprocess.api.ProcessApi;
import com.welrarix.gframe.subprocess.innerflow.SubProcessStartMain;
import com.welrarix.gframe.util.StringUtil;
import com.welrarix.gframe.util.helper.SysHelper;
import com.welrarix.gframe.vo.SubTaskVO;
import com.welrarix.gframe.vo.TaskStatusVO;
import com.welrarix.gframe.vo.TaskVO;
import com.welrarix.script.Script;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.slf4j.Logger;

public class FlowTaskManager extends DataProcessThread
{
	/**
	 * Fixed descriptions used in statuses that the subprocess launchers and stopStandingTask send
	 * through the monitor channel.
	 */
	private static String noPidRunException = "没有获取到子进程pid";

	private static String forceStop = "-3强行终止";

	private static String activeTaskRepeatStart = "重复启动";

	private static Log log = LogFactory.getFactory().getInstance(FlowTaskManager.class);
	
	
	/**
	 * Unbounded FIFO queue feeding dispose; activeStopTask also puts requeued force-stopped tasks
	 * back here.
	 */
	private static LinkedBlockingQueue<TaskVO> ftQ = new LinkedBlockingQueue<TaskVO>();
	
	/**
	 * The queue has no set capacity, so add does not block the caller.
	 */
	public static void addFlowTask(TaskVO flowTask){
		ftQ.add(flowTask);
	}
	
	/**
	 * Waits at most one second; a timeout or an interrupt returns null, which dispose treats as
	 * "no task".
	 */
	public static TaskVO getFlowTask(){
		try {
			return ftQ.poll(1, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	public static int getFtQSize(){
		return ftQ.size();
	}
	
	/**
	 * Tasks currently running on this executor; its monitor is also the lock for every access to
	 * taskMap.
	 */
	private final static List<TaskVO> normalFlowList = new ArrayList<TaskVO>();

	/**
	 * Keyed by TaskVO equality; the value is 0 after a type-0 stop and 1 once activeStopTask has
	 * requeued the task.
	 */
	private final static Map<TaskVO, Integer> taskMap = new HashMap<TaskVO, Integer>();

	public static void addNormalFlowList(TaskVO task)
	{
		synchronized (normalFlowList)
		{
			normalFlowList.add(task);
		}
	}

	public static void removeNormalFlowList(TaskVO task)
	{
		synchronized (normalFlowList)
		{
			normalFlowList.remove(task);
		}
	}

	/**
	 * Removes only the first task with a matching id; the break is required because going on with
	 * the for-each after remove would throw ConcurrentModificationException.
	 */
	public static void removeNormalFlowList(String taskId)
	{
		synchronized (normalFlowList)
		{
			for (TaskVO task : normalFlowList)
			{
				if (taskId != null && taskId.equals(task.getTask_id()))
				{
					normalFlowList.remove(task);
					break;
				}
			}
		}
	}

	/**
	 * Returns a copy so callers can iterate without holding the lock while other threads change
	 * the list.
	 */
	public static List<TaskVO> getNormalFlowList()
	{
		synchronized (normalFlowList)
		{
			return new ArrayList<TaskVO>(normalFlowList);
		}
	}

	public static boolean normalFlowListContainsTask(TaskVO task)
	{
		synchronized (normalFlowList)
		{
			return normalFlowList.contains(task);
		}
	}

	/**
	 * A null id never matches and gives false.
	 */
	public static boolean normalFlowListContainsTask(String taskId)
	{
		synchronized (normalFlowList)
		{
			for (TaskVO task : normalFlowList)
			{
				if (taskId != null && taskId.equals(task.getTask_id()))
				{
					return true;
				}
			}
			return false;
		}
	}

	// 根据taskId获取任务对象
	public static TaskVO getTaskById(String taskId)
	{
		// A blank or null id returns null without taking the lock.
		if (StringUtils.isBlank(taskId))
		{
			return null;
		}
		synchronized (normalFlowList)
		{
			for (TaskVO task : normalFlowList)
			{
				if (taskId.equals(task.getTask_id()))
				{
					return task;
				}
			}
		}

		return null;
	}

	// 停止常驻流程
	public static void stopStandingTask(final TaskVO task)
	{
		// The stop runs on its own thread, so the caller does not wait for workflow shutdown.
		Thread t = new Thread(new Runnable()
		{

			@Override
			public void run()
			{
				try
				{
					// A task whose "process" parameter is set to anything other than "thread" runs
					// outside this JVM; it is only reported with forceStop on the subprocess
					// monitor channel and removed from normalFlowList.
					if (org.apache.commons.lang.StringUtils.isNotBlank(task.getPara("process")) && !(task.getPara("process").equals("thread")))
					{
						// 对于流外子进程类任务，直接发送状态至流程
						sendExceptionTaskStatus(task, forceStop, true);
						return;
					}
					// False means the workflow instance was already gone and a user-stop status
					// has been sent, so there is no subtask sweep.
					boolean result = stopNormalStandingTask(task);
					if (!result)
					{
						return;
					}
					stopSubTask(task);

				}
				catch (Exception e)
				{
					// Failures are only logged; no status is sent from here.
					log.error(new StringBuilder("停止流程实例[").append(task.getFlow_ins_id()).append("]时出错，错误信息为：").toString(), e);
				}

			}

			private void stopSubTask(TaskVO task)
			{
				stopAllSubTaskByTask(task);
			}

		});
		// The name is "stopFlowInsID-" followed by the instance id and the current millis, e.g.
		// instance "ins7" gives "stopFlowInsID-ins71700000000000".
		t.setName(new StringBuilder("stopFlowInsID-").append(task.getFlow_ins_id()).append(System.currentTimeMillis()).toString());
		t.start();
	}

	/**
	 * Returns true after stopping an active workflow, and false after reporting that none existed;
	 * an exception from stopProcess goes to the caller and the active entry stays.
	 */
	public static boolean stopNormalStandingTask(TaskVO task) throws Exception
	{
		// 停止应该是根据流程实例
		WorkFlow workFlow = (WorkFlow) WorkFlowManager.getActiveWorkFlow(new StringBuilder(String.valueOf(task.getFlow_id())).append(task.getFlow_ins_id()).toString());
		// The active-workflow key is the flow id followed directly by the instance id with no
		// separator, e.g. flow "f1" and instance "9" give "f19"; dispose and processTaskVo build
		// the same key.
		if (workFlow != null)
		{
			workFlow.stopProcess();
			WorkFlowManager.removeActiveFlowMap(new StringBuilder(String.valueOf(task.getFlow_id())).append(task.getFlow_ins_id()).toString());
		}
		else
		{
			log.debug(new StringBuilder("待停止的常驻任务的流程实例已经不存在，流程流程实例为：[").append(task.getFlow_ins_id()).toString());
			TaskStatusVO tv = new TaskStatusVO();
			// The status carries the id stored in the "_old_taskid" parameter rather than
			// getTask_id, with result -1.
			tv.setTaskid(task.getPara("_old_taskid"));
			tv.setFlow_ins_id(task.getFlow_ins_id());
			tv.setResult(-1);
			tv.setDescription("用户停止");
			tv.setExcutor_id(ZKUtil.getCurrentNodeName());
			tv.setUpdate_time(System.currentTimeMillis());
			tv.setFlowType("execute");
			tv.addSubFlowInfo(task);
			TaskStatusSender.addTaskStatus(tv);
			log.debug(new StringBuilder("发送任务状态[").append(task.getPara("_old_taskid")).append("]用户终成功！").toString());
			return false;
		}
		return true;
	}

	/**
	 * 停止一个流程实例下的所有子任务
	 */
	protected static void stopAllSubTaskByTask(TaskVO taskVo)
	{
		// The lock is held for the whole sweep; subTaskFinish calls removeNormalFlowList, which
		// takes the same monitor again, and Java allows that re-entry.
		synchronized (normalFlowList)
		{
			// Matches are collected first and finished in a second loop, because subTaskFinish
			// removes from normalFlowList and doing that inside the first for-each would throw
			// ConcurrentModificationException.
			List<SubTaskVO> list = new ArrayList<>();
			for (TaskVO task : normalFlowList)
			{
				// Only SubTaskVOs whose flow id and instance id both equal those of the stopped
				// task are matched.
				if ((task instanceof SubTaskVO) && task.getFlow_id().equals(taskVo.getFlow_id()) && task.getFlow_ins_id().equals(taskVo.getFlow_ins_id()))
				{
					// 监听停止
					SubTaskVO subTaskVo = stopListener((SubTaskVO) task);
					list.add(subTaskVo);
				}
			}
			if (list.size() > 0)
			{
				for (SubTaskVO task : list)
				{
					// Each subtask is finished with result 2, a fresh empty Result and start time
					// 0, so its result file names the epoch as its start.
					subTaskFinish(task, "用户停止", 0l, task.getWorkFlow().getCtx(), new Result(), 2);
				}
			}
		}

	}

	// 传进来的就是taskId，停止该任务,1为人为终止,2为自动强行终止
	public static void stopTask(final String taskId, final int type)
	{

		// Type 1 calls userStopProcess, type 2 calls autoStopProcess, and type 0 calls stopProcess
		// and also goes through the taskMap bookkeeping below.
		Thread t = new Thread(new Runnable()
		{
			// Starts as the requested type and is raised to 2 when a type-0 stop hits a task that
			// taskMap already holds.
			private int stopType;

			@Override
			public void run()
			{
				// The search, the stop and the bookkeeping all run under the list lock, so other
				// list users wait until the stop call returns.
				synchronized (normalFlowList)
				{
					stopType = type;
					// 遍历任务列表，找到该taskId对应的任务，调用停止方法
					TaskVO task = null;
					SubTaskVO mvSubTask = null;
					for (TaskVO taskVO : normalFlowList)
					{
						if (!taskId.equals(taskVO.getTask_id()))
						{
							continue;
						}
						task = taskVO;
						// 子任务停止监听器特殊处理
						if (taskVO instanceof SubTaskVO)
						{
							// stopListener always returns its argument, so any SubTaskVO leaves
							// the loop here and skips the taskMap and workflow steps.
							mvSubTask = stopListener(taskVO);
							if (mvSubTask != null)
							{
								break;
							}
						}

						// 把这个停止的任务放到hash表中，第一次默认为是未激活状态，这个值是0；若该任务已在表中，说明已经被激活过一次，
						// 直接清除并改为自动强行终止
						if (type == 0)
						{
							// The first type-0 stop records the task with 0 so that activeStopTask
							// can requeue it later; a second stop of the same task removes it and
							// switches to an auto stop, so it is not requeued again.
							if (taskMap.containsKey(task))
							{
								taskMap.remove(task);
								log.debug(new StringBuilder("此任务[").append(task.getTask_id()).append("]已经被激活过一次，不在继续，直接清除").toString());
								stopType = 2;
							}
							else
							{
								taskMap.put(task, 0);
							}
						}

						// Types 1 and 2 cast the workflow to MixedWorkFlow; a failed cast or stop
						// is logged by the catch below.
						WorkFlow workFlow = taskVO.getWorkFlow();
						try
						{
							// 1为正常的强行终止，根据下发的消息类型来判是人为，还是自动
							if (stopType == 1)
							{
								((MixedWorkFlow) workFlow).userStopProcess();
							}
							else if (stopType == 2)
							{
								((MixedWorkFlow) workFlow).autoStopProcess();
							}
							else
							{
								workFlow.stopProcess();
							}
							// Memory info is dropped only when the stop call returned normally.
							TaskMemoryCache.removeTaskMemInfo(taskId);
						}
						catch (Exception e)
						{
							log.error(new StringBuilder("任务[").append(taskId).append("]停止出错").toString(), e);
						}
						// The workflow reference is cleared even when the stop threw; the task
						// itself stays in normalFlowList here.
						taskVO.setWorkFlow(null);
						break;
					}

					// The subtask is removed after the loop has ended, so the list is not changed
					// during iteration; it is then reported with result 2.
					if (mvSubTask != null)
					{
						normalFlowList.remove(mvSubTask);
						sendSubTaskStatus(mvSubTask, "用户停止", 2);
					}

				}
			}
		});
		t.setName(new StringBuilder("stoptask").append(taskId).append(System.currentTimeMillis()).toString());
		t.start();

	}

	// 监听停止
	private static SubTaskVO stopListener(TaskVO taskVO)
	{
		// The cast needs a SubTaskVO; both callers check this before calling.
		SubTaskVO subTaskVO = (SubTaskVO) taskVO;
		TaskRunnable taskRunnable = subTaskVO.getTaskRunnable();
		taskRunnable.stopListener();
		return subTaskVO;
	}

	/**
	 * taskMap shares the normalFlowList monitor, so the removal is taken under that lock.
	 */
	public static void removeActiveTask(TaskVO task)
	{
		synchronized (normalFlowList)
		{
			taskMap.remove(task);
		}

	}

	/**
	 * Only the entry for the first listed task with this id is dropped; a task no longer in
	 * normalFlowList keeps its taskMap entry.
	 */
	public static void removeActiveTask(String taskId)
	{
		synchronized (normalFlowList)
		{
			for (TaskVO task : normalFlowList)
			{
				if (taskId != null && taskId.equals(task.getTask_id()))
				{
					taskMap.remove(task);
					break;
				}
			}
		}

	}

	// 停强行终止的任务
	public static void stopRunningTask()
	{
		// Removes tasks that were requeued (value 1) and are still listed, after a 30-second wait.
		synchronized (normalFlowList)
		{
			if (taskMap.size() > 0 && normalFlowList.size() > 0)
			{
				List<TaskVO> tasks = new ArrayList<TaskVO>();
				for (TaskVO tt : taskMap.keySet())
				{
					for (TaskVO t : normalFlowList)
					{
						// The comparison is identity (==), so only the very object held in taskMap
						// counts, not an equal copy; the Integer is unboxed and compared with 1.
						if (taskMap.get(tt) == 1 && tt == t)
						{
							tasks.add(tt);
						}
					}
				}
				// 如果有将要强行终止的任务则先等待30s，再从任务列表中移除
				if (tasks.size() > 0)
				{
					try
					{
						// The 30000 ms sleep happens while holding the list lock, so every method
						// that synchronizes on normalFlowList waits for it.
						Thread.sleep(30000);
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
					for (TaskVO task : tasks)
					{
						normalFlowList.remove(task);
					}
				}

			}
		}

	}

	// 轮询看是否要强行中止所有任务
	public static void activeStopTask()
	{
		// Called at the end of each report; it requeues at most one stopped task per call.
		synchronized (normalFlowList)
		{

			// Runs first so that requeued tasks ready for removal are out of the list before the
			// emptiness check below.
			stopRunningTask();

			// A task is requeued only when nothing is running; the first entry with value 0 in
			// HashMap order is taken, so the order among stopped tasks is unspecified.
			if (taskMap.size() > 0 && normalFlowList.size() == 0)
			{
				TaskVO task = null;
				for (TaskVO t : taskMap.keySet())
				{
					int i = taskMap.get(t).intValue();
					if (i == 0)
					{
						task = t;
						break;
					}
				}
				if (task != null)
				{
					// Marked 1 before requeueing so it is not picked again; the stopTask
					// bookkeeping then escalates a later type-0 stop of it.
					taskMap.put(task, 1);
					log.debug(new StringBuilder("触发启动强行终止的任务[").append(task.getTask_id()).append("]").toString());
					// 激活之前先释放一下内存
					System.gc();
					addFlowTask(task);
				}
				else
				{
					log.debug("当前已无可激活的强行终止任务,恢复任务接收");
					// Every entry is already 1, so MemoryMonitor is released and task intake
					// resumes.
					MemoryMonitor.release();
				}
			}
			else if (taskMap.size() == 0 && normalFlowList.size() == 0 && MemoryMonitor.isStop())
			{
				// With no stopped entries and no running tasks, a stopped MemoryMonitor is
				// released.
				log.debug("当前已无可激活的强行终止任务,恢复任务接收");
				MemoryMonitor.release();
			}
		}
	}

	/**
	 * Runs while isStart() is true and sends each exception or Error from one dispatch to
	 * sendTaskStartFailStatus, so the loop survives it.
	 */
	@Override
	public void dispose()
	{
		// time marks the last report and timeout marks the last launched worker; both are compared
		// against 300000 ms, five minutes.
		long time = System.currentTimeMillis();
		long timeout = System.currentTimeMillis(); // 接收超时时间
		while (isStart())
		{
			TaskVO flowTask = null;

			try
			{
				if (System.currentTimeMillis() - timeout > 300000)
				{
					log.info("已超过5分钟没有新的任务");
					timeout = System.currentTimeMillis();
				}

				if (System.currentTimeMillis() - time > 300000)
				{
					printNormalFlowList();
					time = System.currentTimeMillis();
				}

				// An empty poll waits up to 1 s and then SysHelper.waitIt waits another 1000 ms,
				// so an idle loop turns about every two seconds.
				flowTask = getFlowTask();
				if (flowTask == null)
				{
					// 如果没有消息，则线程等待1秒，减少cpu占用
					SysHelper.waitIt(this, 1000);
					continue;
				}

				log.debug(new StringBuilder("flow param is ").append(flowTask.getFlow_id()).append(flowTask.getFlow_ins_id()).toString());
				// Looks up the running workflow by the flow id plus instance id key described in
				// stopNormalStandingTask.
				WorkFlow workFlow = WorkFlowManager.getActiveWorkFlow(new StringBuilder(String.valueOf(flowTask.getFlow_id())).append(flowTask.getFlow_ins_id()).toString());

				// workFlow不为空，策略不是常驻，且不是子任务
				if (workFlow != null && !flowTask.getPolicyvo().getPolicy_type().equals("standing") && !(flowTask instanceof SubTaskVO))
				{
					// 常驻流程已在运行，把下发的任务交给其上下文
					log.debug("常驻流程下发及时策略。。。。。");
					// A non-standing task for an already active instance is passed to that
					// workflow's context instead of getting a thread; subtasks are left out
					// because they get their own worker.
					workFlow.getCtx().setTask(flowTask);
					continue;
				}

				// 获取流程信息
				FlowInfo flowInfo = WorkFlowManager.getFlowInfo(flowTask.getFlow_id());

				// 常驻流程没有启动时，下发给它的批量策略不执行
				if (workFlow == null && !flowTask.getPolicyvo().getPolicy_type().equals("standing") && flowInfo != null && 1 == flowInfo.getFlowType() && !(flowTask instanceof SubTaskVO))
				{
					// With no active instance, a non-standing task for a flow whose type is 1 is
					// rejected, and the status goes through TaskStatusSender.
					log.debug("常驻流程没有启动,下发常驻流程的批量策略不能执行~");
					sendExceptionTaskStatus(flowTask, "常驻流程没有启动,下发常驻流程的批量策略不能执行", false);
					continue;
				}

				// The idle timer resets only when a worker is launched, not when a task is passed
				// to a context or rejected.
				timeout = System.currentTimeMillis();
				Thread worker = null;

				// 如果是流内子进程任务，或原创子进程类任务，则启动独立工作线程
				if (org.apache.commons.lang.StringUtils.isNotBlank(flowTask.getPara("process")) && flowTask.getPara("process").equals("process"))
				{
					// The "process" parameter chooses the launcher: "process" gives
					// InnerFlowSubProcessWorker and "javaModuleProcess" gives
					// OriginalSubProcessWorker; otherwise a SubTaskVO with an active workflow gets
					// a SubTaskWorker, and everything else, including a SubTaskVO without one,
					// gets a Worker.
					log.debug("It is one runtime_type=process task!");
					worker = new Thread(new InnerFlowSubProcessWorker(flowTask));
				}
				else if (org.apache.commons.lang.StringUtils.isNotBlank(flowTask.getPara("process")) && flowTask.getPara("process").equals("javaModuleProcess"))
				{
					log.debug("It is one runtime_type=javaModuleProcess task!");
					worker = new Thread(new OriginalSubProcessWorker(flowTask));
				}
				else if (workFlow != null && (flowTask instanceof SubTaskVO))
				{
					log.debug("It is one subTask!");
					SubTaskVO subTaskVO = (SubTaskVO) flowTask;
					worker = new Thread(new SubTaskWorker(subTaskVO, workFlow));
				}
				else
				{
					worker = new Thread(new Worker(flowTask));
				}
				// Worker threads are named after the task id.
				worker.setName(flowTask.getTask_id());
				worker.start();
			}
			catch (Exception e)
			{
				// Reporting failures are only printed, so one bad task cannot end the dispatch
				// loop.
				try
				{
					log.error(new StringBuilder("task[").append(flowTask.getTask_id()).append("],flowInstance[").append(flowTask.getFlow_ins_id()).append("]start exception fail").toString(), e);
					sendTaskStartFailStatus(flowTask, e.getMessage());
				}
				catch (Exception e1)
				{
					e1.printStackTrace();
				}
			}
			catch (Error e)
			{
				// Errors are caught as well, for the same reason.
				try
				{
					log.error(new StringBuilder("task[").append(flowTask.getTask_id()).append("],flowInstance[").append(flowTask.getFlow_ins_id()).append("]start error fail").toString(), e);
					sendTaskStartFailStatus(flowTask, e.getMessage());
				}
				catch (Exception e1)
				{
					e1.printStackTrace();
				}
			}
		}

	}

	/*
	 * 当任务启动失败时，向任务管理发送失败消息以便控制流程进入终态
	 */
	private static void sendTaskStartFailStatus(TaskVO flowTask, String failMsg)
	{
		// Builds a failure status without removing the task from normalFlowList, without touching
		// the memory cache and without adding sub-flow info.
		TaskStatusVO tv = new TaskStatusVO();
		tv.setTaskid(flowTask.getTask_id());
		tv.setFlow_ins_id(flowTask.getFlow_ins_id());
		tv.setResult(-1);
		// 描述截断为100个字符
		if (failMsg != null && failMsg.length() > 100)
		{
			// Trims the message to 100 characters, e.g. a 250-character message keeps its first
			// 100.
			failMsg = failMsg.substring(0, 100);
		}
		// A null message is appended as the text "null".
		tv.setDescription(new StringBuilder("流程启动执行失败2,").append(failMsg).toString());
		try
		{
			// If the node name cannot be read, the status is still sent, just without an executor
			// id.
			tv.setExcutor_id(ZKUtil.getCurrentNodeName());
		}
		catch (Exception e1)
		{
			log.error("zk获取节点名称出错", e1);
		}
		tv.setUpdate_time(System.currentTimeMillis());

		// Standing tasks report flow type "active"; all others report "execute".
		if ("standing".equals(flowTask.getPolicyvo().getPolicy_type()))
		{
			tv.setFlowType("active");
		}
		else
		{
			tv.setFlowType("execute");
		}
		TaskStatusSender.addTaskStatus(tv);

		log.warn("发送流程任务启动失败状态");
	}

	/**
	 * 获取模块唯一标识
	 */
	private static String getModuleUniqueId(TaskVO flowTask)
	{
		// The module identity comes from three task parameters, combined by
		// MoudleInfo.getUniqueId.
		String moudleName = flowTask.getPara(MoudleInfo.moudleName);
		String moudleVersion = flowTask.getPara(MoudleInfo.moudleVersion);
		String moudleCatalog = flowTask.getPara(MoudleInfo.moudleCatalog);
		return MoudleInfo.getUniqueId(moudleCatalog, moudleName, moudleVersion);
	}

	/**
	 * 获取第三方模块路径
	 */
	private static MoudleInfo getMoudlePath(TaskVO flowTask)
	{
		// Returns null when no module is registered under that id; OriginalSubProcessWorker turns
		// this into an exception.
		return MoudleManager.getMoudle(getModuleUniqueId(flowTask));
	}

	/**
	 * 为原创子进程启动引入框架的核心包
	 * 
	 * @param modulePath 模块类路径
	 * @return 拼接后的类路径
	 */
	private static String addGframeJar(String modulePath)
	{
		// 核心包目录
		String gframeJarDir = new StringBuilder(String.valueOf(SysEnvVar.GFRAME_DIR_LIB)).append("core").append(SysEnvVar.SYS_FILE_SPARATOR).toString();
		File dir = new File(gframeJarDir);
		File[] files = dir.listFiles();
		StringBuilder sb = new StringBuilder();

		File[] coreFiles = files;
		int length = files.length;
		// Only the first .jar that listFiles returns from the core directory is added, and that
		// order is not defined.
		for (int i = 0; i < length; ++i)
		{
			File f = coreFiles[i];
			if (f.getName().endsWith(".jar"))
			{
				// Each entry is prefixed with ":", so the result starts with a colon, e.g.
				// ":/lib/core/a.jar:/lib/apache/b.jar:...:modulePath".
				sb.append(":").append(f.getAbsolutePath());
				break;
			}
		}
		// apache目录
		String apacheDir = new StringBuilder(String.valueOf(SysEnvVar.GFRAME_DIR_LIB)).append("apache").append(SysEnvVar.SYS_FILE_SPARATOR).toString();
		addCommonJar(apacheDir, sb);
		// log目录
		String logDir = new StringBuilder(String.valueOf(SysEnvVar.GFRAME_DIR_LIB)).append("log").append(SysEnvVar.SYS_FILE_SPARATOR).toString();
		addCommonJar(logDir, sb);
		// json
		String jsonDir = new StringBuilder(String.valueOf(SysEnvVar.GFRAME_DIR_LIB)).append("json").append(SysEnvVar.SYS_FILE_SPARATOR).toString();
		addCommonJar(jsonDir, sb);

		// The module path is appended last, after the framework jars.
		sb.append(":").append(modulePath);
		return sb.toString();
	}

	/**
	 * 把目录下所有jar包追加到类路径
	 */
	private static void addCommonJar(String dir, StringBuilder sb)
	{
		// Appends every .jar in the directory, each preceded by ":".
		File dirPath = new File(dir);
		File[] dirPathFiles = dirPath.listFiles();
		for (File f : dirPathFiles)
		{
			if (f.getName().endsWith(".jar"))
			{
				sb.append(":").append(f.getAbsolutePath());
			}
		}
	}

	/**
	 * Reports a failed or rejected task with result -1; isSubProcess picks the monitor channel
	 * instead of TaskStatusSender.
	 */
	public static void sendExceptionTaskStatus(TaskVO flowTask, String description, boolean isSubProcess)
	{
		// The list removal and memory cleanup come before the status is built, so they still
		// happen if building the status fails.
		removeNormalFlowList(flowTask);
		TaskMemoryCache.removeTaskMemInfo(flowTask.getTask_id());
		try
		{
			TaskStatusVO tv = new TaskStatusVO();
			tv.setTaskid(flowTask.getTask_id());
			tv.setFlow_ins_id(flowTask.getFlow_ins_id());
			tv.setResult(-1);
			// A blank description gets the fixed text; otherwise the prefix is followed by at most
			// 100 characters of the description.
			if (org.apache.commons.lang.StringUtils.isBlank(description))
			{
				tv.setDescription("流程启动执行失败1");

			}
			else
			{
				// 描述截断为100个字符
				if (description != null && description.length() > 100)
				{
					description = description.substring(0, 100);
				}
				tv.setDescription(new StringBuilder("流程启动执行失败1,").append(description).toString());
			}
			// If the node name lookup throws here, the outer catch logs it and no status is sent.
			tv.setExcutor_id(ZKUtil.getCurrentNodeName());
			tv.setUpdate_time(System.currentTimeMillis());
			tv.addSubFlowInfo(flowTask);
			if ("standing".equals(flowTask.getPolicyvo().getPolicy_type()))
			{
				tv.setFlowType("active");
			}
			else
			{
				tv.setFlowType("execute");
			}
			if (isSubProcess)
			{
				// Subprocess statuses are stored as JSON under SubProcessMonitorChannel instead of
				// being queued for TaskStatusSender.
				StrDataStore.getInstance().put(SubProStatusProcesser.SubProcessMonitorChannel, tv.toJson());
			}
			else
			{
				TaskStatusSender.addTaskStatus(tv);
			}
			log.warn("发送流程任务失败状态");
		}
		catch (Exception ex)
		{
			log.error("流程失败状态创建失败，不能发送", ex);
		}
	}

	/*
	 * 这里需要移至另外一个线程中， 因为耗费的时间比较多
	 */
	private void printNormalFlowList() throws Exception
	{
		// Runs on its own thread so the dispatch loop does not wait for the report.
		Thread t = new Thread(new Runnable()
		{

			@Override
			public void run()
			{
				try
				{
					// The whole report, including the activeStopTask call, runs under the list
					// lock.
					synchronized (normalFlowList)
					{

						for (TaskVO task : normalFlowList)
						{
							log.debug(new StringBuilder("now current executor runing task[").append(task.getTask_id()).append("]flow[").append(task.getFlow_id()).append("]instance[").append(task.getFlow_ins_id()).append("]").toString());
							TaskStatusVO tv = new TaskStatusVO();
							tv.setTaskid(task.getTask_id());
							tv.setFlow_ins_id(task.getFlow_ins_id());
							// Result 1 with "正在执行" is resent for every listed task at each report.
							tv.setResult(1);
							tv.setDescription("正在执行");
							tv.setExcutor_id(ZKUtil.getCurrentNodeName());
							tv.setUpdate_time(System.currentTimeMillis());
							tv.addSubFlowInfo(task);
							if ("standing".equals(task.getPolicyvo().getPolicy_type()))
							{
								tv.setFlowType("active");

								// 打印正在执行的常驻流程的任务队列信息
								WorkFlow workFlow = WorkFlowManager.getActiveWorkFlow(new StringBuilder(String.valueOf(task.getFlow_id())).append(task.getFlow_ins_id()).toString());
								if (workFlow != null)
								{
									MixedWorkFlow mwf = (MixedWorkFlow) workFlow;
									FlowContext ctx = mwf.getCtx();
									// The context map links node ids to pending-data queues; the
									// cast is unchecked.
									Map<String, BlockingQueue<FrmDataObj>> resultListMap = (Map<String, BlockingQueue<FrmDataObj>>) ctx.get("_result_list_map");
									for (String nodeId : resultListMap.keySet())
									{
										BlockingQueue<FrmDataObj> queue = resultListMap.get(nodeId);
										int num = queue.size();
										// Only channels holding more than 10 pending items are
										// logged.
										if (num > 10)
										{
											log.debug(new StringBuilder("通道[").append(nodeId).append("]中的数据量[").append(num).append("]").toString());
										}
									}
								}

							}
							else
							{
								tv.setFlowType("execute");
							}
							TaskStatusSender.addTaskStatus(tv);
						}
						log.debug("**************************************");
						// Dumps taskMap: 0 entries are still stopped and 1 entries were requeued.
						for (TaskVO task : taskMap.keySet())
						{
							int i = taskMap.get(task).intValue();
							if (i == 0)
							{
								log.debug(new StringBuilder("no.0当前容器已被自动强行终止的任务[").append(task.getTask_id()).append("]流程[").append(task.getFlow_id()).append("]实例[").append(task.getFlow_ins_id()).append("]").toString());
							}
							else
							{
								log.debug(new StringBuilder("no.1之前被自动强行终止的任务重新激活处于执行状态[").append(task.getTask_id()).append("]流程[").append(task.getFlow_id()).append("]实例[").append(task.getFlow_ins_id()).append("]").toString());
							}
						}
						log.debug("**************************************");

						// Requeueing of stopped tasks is therefore paced by the five-minute
						// report, and a 30-second stopRunningTask wait falls on this report
						// thread.
						activeStopTask();

					}
				}
				catch (Exception e)
				{
					log.error("打印信息出现错误", e);
				}

			}
		});
		t.setName(new StringBuilder("print").append(System.currentTimeMillis()).toString());
		t.start();

	}

	// 这里新开线程，并且就不返回结果了
	public static class SubTaskWorker implements Runnable
	{
		private SubTaskVO flowTask;

		private WorkFlow workFlow;

		public SubTaskWorker(SubTaskVO task, WorkFlow workFlow)
		{
			this.flowTask = task;
			this.workFlow = workFlow;
		}

		@Override
		public void run()
		{
			// The Result is not used; status and result file are written inside processSubTaskVo.
			processSubTaskVo(flowTask, workFlow);
		}
	}

	/*
	 * 子任务执行完毕后的处理：移出任务列表，发送状态，写本地结果文件
	 */
	private static void subTaskFinish(SubTaskVO flowTask, String description, long startTime, FlowContext ctx, Result result, int res)
	{
		// The order is list removal, then status, then the local result file.
		removeNormalFlowList(flowTask);
		sendSubTaskStatus(flowTask, description, res);
		writeComponentStatusLocal(startTime, ctx, result, flowTask);
	}

	/**
	 * Runs one subtask on a new MixedWorkFlow that shares the parent workflow's components and
	 * scripts.
	 */
	private static Result processSubTaskVo(SubTaskVO flowTask, WorkFlow workFlow)
	{
		log.debug(new StringBuilder("接收到一条任务[").append(flowTask.getFlow_id()).append("]开始执行").toString());
		long startTime = System.currentTimeMillis();
		// Listed before the workflow is built, so stopTask and stopAllSubTaskByTask can find it
		// while it runs.
		addNormalFlowList(flowTask);
		FlowContext ctx = null;
		// 区分调试线程还是正常线程
		if (flowTask.getTask_id().startsWith("debug_"))
		{
			// Tasks whose id starts with "debug_" reuse the context held by AbstractDebugFlow;
			// others get a fresh one.
			ctx = AbstractDebugFlow.getFlowContext(flowTask.getTask_id());
		}
		else
		{
			ctx = new FlowContext();
		}

		// The FlowInfo is cloned so that setting type 2 does not change the shared instance the
		// manager returns.
		FlowInfo oldFlowInfo = WorkFlowManager.getFlowInfo(flowTask.getFlow_id());
		FlowInfo flowInfo = oldFlowInfo.clone();
		// 2:子任务
		flowInfo.setFlowType(2);
		ctx.put("_flow_task_vo", flowTask);
		ctx.put("_flow_info", flowInfo);
		// Component proxies and scripts are passed by reference from the parent context, so the
		// subtask works on the same component objects.
		ctx.put("_component_proxy_map", workFlow.getCtx().get("_component_proxy_map"));
		ctx.put("_component_proxy_map_node_name", workFlow.getCtx().get("_component_proxy_map_node_name"));
		ctx.put("_script_map", workFlow.getCtx().get("_script_map"));

		WorkFlowBuilder builder = new WorkFlowBuilder();
		// Stored on the task so that stopTask can reach the subtask's own workflow.
		WorkFlow mixedWorkFlow = builder.newMixedWorkFlow(ctx);
		flowTask.setWorkFlow(mixedWorkFlow);

		Result result = new Result();
		try
		{
			TaskRunnable taskRunnable = flowTask.getTaskRunnable();
			// Success is reported with result 2 and "执行完毕".
			result = taskRunnable.execute(ctx);
			// 子任务完成处理
			subTaskFinish(flowTask, "执行完毕", startTime, ctx, result, 2);
		}
		catch (Exception e)
		{
			log.error("subTask execute fail ！", e);
			String description = e.getMessage();
			// A failure reports at most 100 characters of the message with result -1; result is
			// then still the empty Result created above.
			if (description != null && description.length() > 100)
			{
				description = description.substring(0, 100);
			}
			// 子任务完成处理
			subTaskFinish(flowTask, description, startTime, ctx, result, -1);
		}
		return result;
	}

	private static void writeComponentStatusLocal(long startTime, FlowContext ctx, Result result, SubTaskVO flowTask)
	{
		// The file holds start and end times, status, output class name and description, one per
		// line.
		String startTimeStr = StringUtil.Date2String(new Date(startTime));
		FrmDataObj data = result.getOutputData();
		// Only the class name of the output object is written, or "null" when there is none.
		String output = data == null ? "null" : new StringBuilder(String.valueOf(data.getClass().getName())).toString();
		long endTime = System.currentTimeMillis();
		String endTimeStr = StringUtil.Date2String(new Date(endTime));
		String content = new StringBuilder("startTime:").append(startTimeStr).append("\nendTime:").append(endTimeStr).append("\nstatus:").append(result.getResultStatus())
				.append("\noutput:").append(output).append("\ndescription:").append(result.getDescription()).toString();

		// 在本地生成结果文件
		String localPath = FlowLoggerFactory.getLogPath(flowTask.getFlow_id(), flowTask.getFlow_ins_id(), flowTask.getTask_id());
		// The directory is created if missing; mkdirs' return value is not checked.
		File dir = new File(localPath);
		if (!dir.exists())
		{
			dir.mkdirs();
		}
		String componentId = ctx.getCurrentNodeID(flowTask.getComponent());
		// The name is the component id, start millis, end millis and status joined by "_", e.g.
		// "c1_1000_2500_2.result", appended directly to localPath.
		String resultFilePath = new StringBuilder(String.valueOf(localPath)).append(componentId).append("_").append(startTime).append("_").append(endTime).append("_").append(result.getResultStatus())
				.append(".result").toString();
		FileWriter writer = null;
		try
		{
			// The false flag overwrites any existing file of that name.
			writer = new FileWriter(resultFilePath, false);
			writer.write(content);
			writer.flush();
		}
		catch (IOException e)
		{
			log.error(new StringBuilder("写入元件结果文件[").append(resultFilePath).append("]出错").toString(), e);
			// The return still runs the finally block, which closes the writer.
			return;
		}
		finally
		{
			if (writer != null)
			{
				try
				{
					writer.close();
				}
				catch (IOException e)
				{
					log.error("writer.close() error", e);
				}
				writer = null;
			}
		}
	}

	private static void sendSubTaskStatus(SubTaskVO flowTask, String description, int result)
	{
		TaskStatusVO tv = new TaskStatusVO();
		tv.setTaskid(flowTask.getTask_id());
		tv.setFlow_ins_id(flowTask.getFlow_ins_id());
		tv.setResult(result);
		tv.setDescription(description);
		try
		{
			tv.setExcutor_id(ZKUtil.getCurrentNodeName());
		}
		catch (Exception e)
		{
			log.error("ZKUtil.getCurrentNodeName() is error", e);
		}
		tv.setUpdate_time(System.currentTimeMillis());
		// Subtask statuses always use flow type "execute"; callers pass 2 for finished or stopped
		// and -1 for failed.
		tv.setFlowType("execute");
		tv.addSubFlowInfo(flowTask);

		TaskStatusSender.addTaskStatus(tv);
		log.debug(new StringBuilder("发送任务状态[").append(flowTask.getTask_id()).append("]").toString());
	}

	public static WorkFlow processTaskVo(TaskVO flowTask) throws Exception
	{

		WorkFlow workFlow = null;
		// 内置系统流程通道处理
		SystemFlowManager.catchSysFlowChannl(flowTask);
		log.debug(new StringBuilder("接收到一条任务[").append(flowTask.getFlow_id()).append("]开始执行").toString());
		// A null from getWorkFlow means the workflow could not be built.
		workFlow = WorkFlowManager.getWorkFlow(flowTask);
		log.debug(new StringBuilder("workFlow=").append(workFlow).toString());
		log.debug(new StringBuilder("flowTask.getPolicyvo().getPolicy_type()=").append(flowTask.getPolicyvo().getPolicy_type()).toString());
		log.debug(new StringBuilder("flowTask.getPolicyvo().getAction()=").append(flowTask.getPolicyvo().getAction()).toString());
		if (workFlow == null)
		{
			if ("standing".equals(flowTask.getPolicyvo().getPolicy_type()) && flowTask.getPolicyvo().getAction() == 0)
			{
				// For a standing start (action 0), a null build may mean the instance is already
				// active; that is reported and null is returned instead of throwing, so Worker
				// does not remove the running instance's active entry.
				workFlow = WorkFlowManager.getActiveWorkFlow(new StringBuilder(String.valueOf(flowTask.getFlow_id())).append(flowTask.getFlow_ins_id()).toString());
				if (workFlow != null)
				{
					String errMsg = new StringBuilder("流程[").append(flowTask.getFlow_id()).append(flowTask.getFlow_ins_id()).append("]已经启动，不能再次启动!").toString();
					// 把失败的错误发送给控制端
					sendExceptionTaskStatus(flowTask, errMsg, false);
					return null;
				}
			}
			// Every other null build throws; Worker catches it and sends the failure status.
			throw new Exception("流程构建失败，请检测流程是否发布成功");
		}

		// 扫描并植入引用的全局静态元件
		Worker.scanGlobalStaticNodeQuote(workFlow);
		// Static components are added before the start, and the workflow is set on the task before
		// startProcess so the stop methods can reach it while it runs.
		flowTask.setWorkFlow(workFlow);
		// 流程开始执行
		workFlow.startProcess();
		return workFlow;
	}

	public static Result processSubTaskVo(SubTaskVO flowTask)
	{
		log.debug(new StringBuilder("flow param is ").append(flowTask.getFlow_id()).append(flowTask.getFlow_ins_id()).toString());
		// Uses the flow id plus instance id key; the parent workflow must be active, because
		// processSubTaskVo reads its context.
		WorkFlow workFlow = WorkFlowManager.getActiveWorkFlow(new StringBuilder(String.valueOf(flowTask.getFlow_id())).append(flowTask.getFlow_ins_id()).toString());
		Result result = processSubTaskVo(flowTask, workFlow);
		return result;
	}

	public static class Worker implements Runnable
	{
		/**
		 * Set by initLoggerAndCheckFlow; it stays null in debug mode or when the flow is missing,
		 * and the finally block checks for that.
		 */
		private Logger logger = null;

		// 流程任务
		private TaskVO flowTask;

		public Worker(TaskVO flowTask)
		{

			this.flowTask = flowTask;
		}

		@Override
		public void run()
		{
			try
			{
				// Throws when the flow is unknown, so processTaskVo runs only for flows whose info
				// exists.
				initLoggerAndCheckFlow();
				// 流程执行
				processTaskVo(flowTask);
			}
			catch (Exception e)
			{
				log.error(new StringBuilder("taskID[").append(flowTask.getTask_id()).append("],flowInstance[").append(flowTask.getFlow_ins_id()).append("]exe exception fail").toString(), e);
				if ("standing".equals(flowTask.getPolicyvo().getPolicy_type()) && flowTask.getPolicyvo().getAction() == 0)
				{
					// A failed standing start drops the instance's active entry so that a later
					// start is not blocked by it.
					WorkFlowManager.removeActiveFlowMap(new StringBuilder(String.valueOf(flowTask.getFlow_id())).append(flowTask.getFlow_ins_id()).toString());
				}
				sendExceptionTaskStatus(flowTask, e.getMessage(), false);
			}
			catch (Error e)
			{
				log.error(new StringBuilder("taskID[").append(flowTask.getTask_id()).append("],flowInstance[").append(flowTask.getFlow_ins_id()).append("]exe error fail").toString(), e);
				if ("standing".equals(flowTask.getPolicyvo().getPolicy_type()) && flowTask.getPolicyvo().getAction() == 0)
				{
					WorkFlowManager.removeActiveFlowMap(new StringBuilder(String.valueOf(flowTask.getFlow_id())).append(flowTask.getFlow_ins_id()).toString());
				}
				sendExceptionTaskStatus(flowTask, e.getMessage(), false);
			}
			finally
			{
				// 释放资源（流程不存在时日志尚未创建）
				if (!AbstractDebugFlow.DEBUG_FLAG && logger != null)
				{
					FlowLoggerFactory.removeAppender(logger);
				}
			}
		}

		// 初始化日志，验证流程是否存在
		public boolean initLoggerAndCheckFlow() throws Exception
		{
			String flowId = flowTask.getFlow_id();
			String flowInsId = flowTask.getFlow_ins_id();
			String taskId = flowTask.getTask_id();
			// The logger is registered under "flow_task_" plus the task id.
			String logKey = new StringBuilder("flow_task_").append(taskId).toString();
			// 获取流程信息
			FlowInfo flowInfo = WorkFlowManager.getFlowInfo(flowId);
			if (flowInfo == null)
			{
				throw new Exception(new StringBuilder("No flowId[").append(flowId).append("] flow,please check ").append(SysEnvVar.GFRAME_DIR_FLOW).append(" dir has not the flow[").append(flowTask)
						.append("]").toString());
			}

			// 调试不能记录日志到文件
			if (!AbstractDebugFlow.DEBUG_FLAG)
			{
				if (flowInfo.getFlowType() == 1)
				{
					// Flow type 1 logs by time with a path prefix such as ".../t1_"; other types
					// log by size to ".../t1.log".
					String logPath = new StringBuilder(String.valueOf(FlowLoggerFactory.getLogPath(flowId, flowInsId, taskId))).append(taskId).append("_").toString();
					// 按时间分割日志文件
					logger = FlowLoggerFactory.getLoggerUseTime(logKey, logPath);
				}
				else
				// 按大小分割日志文件
				{
					String logPath = new StringBuilder(String.valueOf(FlowLoggerFactory.getLogPath(flowId, flowInsId, taskId))).append(taskId).append(".log").toString();
					logger = FlowLoggerFactory.getLoggerUseSize(logKey, logPath);
				}
			}
			// Returns true whenever no exception was thrown.
			return true;
		}

		/*
		 * 流程启动之前扫描元件xml是否引用了全局静态元件，如果有就把它植入流程
		 */
		public static void scanGlobalStaticNodeQuote(WorkFlow workFlow) throws Exception
		{
			// Stores the substituted XML of each component in the context, finds the global static
			// components that XML names, and replaces earlier injected groups with fresh ones.
			MixedWorkFlow mwf = (MixedWorkFlow) workFlow;
			FlowContext ctx = mwf.getCtx();
			Map<String, ComponentProxy> cpMap = (Map<String, ComponentProxy>) ctx.get("_component_proxy_map");
			Map<String, ComponentProxy> cpNameMap = (Map<String, ComponentProxy>) ctx.get("_component_proxy_map_node_name");
			FlowInfo flowInfo = (FlowInfo) ctx.get("_flow_info");
			Map<String, String> cpXmlMap = new HashMap<String, String>();
			// A fresh XML map is created for each start and placed in the context before any
			// component is read.
			ctx.put("_component_xml_map", cpXmlMap);
			Set<String> set = new HashSet<String>();
			// 任务时间戳
			long time = System.currentTimeMillis();
			// 生成随机数后再放入到uniqueid中
			String random = new SysHelper().randomNum();
			// 任务唯一标识由时间戳和随机数组成
			String uniqueid = new StringBuilder(String.valueOf(time)).append(random).toString();
			// 时间戳和唯一标识存入上下文
			ctx.put("_flow_task_time", time);// 时间戳
			// The unique id is the timestamp followed by the random string, e.g. 1700000000000 and
			// "42" give "170000000000042"; repXmlValue substitutes both values.
			ctx.put("_flow_task_uniqueid", uniqueid);// 任务唯一标识
			// Locking on GlobalFlowInfo.class lets one start at a time read the shared static
			// registry and rewrite a flow's global quote set.
			synchronized (GlobalFlowInfo.class)
			{
				for (ComponentProxy cp : cpMap.values())
				{
					// 读取当前元件的xml
					String comXmlPath = flowInfo.getComponentFilePath(cp.getId());
					String xml = "";
					File file = new File(comXmlPath);
					try
					{
						FileInputStream in = new FileInputStream(file);
						// available() is used as the file size and the file is read with a single
						// read call.
						int size = in.available();
						byte[] buffer = new byte[size];
						in.read(buffer);
						in.close();
						xml = new String(buffer, "UTF-8");
					}
					catch (IOException ex)
					{
						log.error("元件xml加载出错", ex);
						throw ex;
					}
					// 替换xml中的变量
					xml = repXmlValue(xml, ctx, time, uniqueid);
					// Stored by component id after parameter substitution.
					cpXmlMap.put(cp.getId(), xml);

					// 判断当前运行的xml中是否调用到了全局静态元件ID
					if (GlobalFlowInfo.getNodeIds().size() > 0)
					{
						for (String key : GlobalFlowInfo.getNodeIds())
						{
							// A reference counts when the static node's name is element text
							// (">name<") or a quoted attribute value (="name"), with whitespace
							// allowed around it.
							Pattern pattern = Pattern.compile(new StringBuilder(">\\s*").append(GlobalFlowInfo.getNodeNameFromNodeId(key)).append("\\s*<").toString());
							Pattern pattern1 = Pattern.compile(new StringBuilder("=\\s*\"\\s*").append(GlobalFlowInfo.getNodeNameFromNodeId(key)).append("\\s*\"").toString());
							Matcher matcher = pattern.matcher(xml);
							Matcher matcher1 = pattern1.matcher(xml);
							if (matcher.find() || matcher1.find())
							{
								log.debug(new StringBuilder("元件[").append(cp.getId()).append("]检索到引用全局静态元件[").append(key).append("]，植入静态元件").toString());
								set.add(key);
							}
						}
					}
				}
				// 如果没有检索到全局静态元件，就返回
				if (set.size() == 0)
				{
					// With no references found, groups injected by an earlier start are left in
					// place.
					return;
				}

				// 如果引用了全局静态元件，先清除以前植入的全局静态元件，然后植入新的，防止一台执行器执行多个流程的时候的静态元件的共享问题
				List<NodeGroup> nodeGroupList = mwf.getNodeGroupList();
				// Removes the type-3 groups whose start node is in the previously recorded set, so
				// static groups from an earlier run are not doubled.
				for (String id : flowInfo.getGlobalQuoteIdSet())
				{
					NodeGroup ng = null;
					for (NodeGroup nodeGroup : nodeGroupList)
					{
						if (nodeGroup.getNodeGroupType() == 3 && id.equals(nodeGroup.getStartNode().getId()))
						{
							ng = nodeGroup;
							break;
						}
					}
					if (ng != null)
					{
						nodeGroupList.remove(ng);
					}
				}
				// 清除记录的全局静态元件引用
				flowInfo.clearGlobalQuoteIdSet();
				// 为引用到的每个全局静态元件重新赋值
				for (String nodeId : set)
				{
					// 1、创建元件
					ComponentProxy cp = GlobalFlowInfo.getStaticComponent(nodeId);
					// A new proxy copying the global one's fields is registered under both node id
					// and node name, so this flow does not hold the global instance.
					ComponentProxy newCp = new ComponentProxy(null);
					newCp.setComponentType(cp.getComponentType());
					newCp.setId(cp.getId());
					newCp.setName(cp.getName());
					newCp.setNodeName(cp.getNodeName());
					newCp.setObjectName(cp.getObjectName());
					newCp.setInterva(cp.getInterva());
					newCp.setIdleRun(cp.isIdleRun());
					newCp.setIntervalUnit(cp.getIntervalUnit());
					newCp.setFlowInfo(flowInfo);
					cpMap.put(nodeId, newCp);
					cpNameMap.put(cp.getNodeName(), newCp);
					// 2、获取路径下的xml文件
					String filePath = GlobalFlowInfo.getNodeConfigPath(nodeId);
					String xml = "";
					File file = new File(filePath);
					try
					{
						FileInputStream in = new FileInputStream(file);
						int size = in.available();
						byte[] buffer = new byte[size];
						in.read(buffer);
						in.close();
						xml = new String(buffer, "UTF-8");
					}
					catch (IOException ex)
					{
						log.error("元件xml加载出错", ex);
						throw ex;
					}
					// The static component's XML is stored as read, without parameter
					// substitution.
					cpXmlMap.put(cp.getId(), xml);
					// 3、植入到流程中
					NodeGroup ng = new NodeGroup();
					// Injected groups have type 3, which the cleanup loop above matches, and order
					// -5.
					Node node = new Node();
					node.setId(nodeId);
					node.setName(cp.getName());
					node.setType("common");
					node.setDebug(false);
					ng.setStartNode(node);
					ng.setNodeGroupType(3);
					ng.setOrder(-5);
					nodeGroupList.add(ng);
					// 记录引用的全局静态元件
					flowInfo.addGlobalQuoteId(nodeId);
				}
			}

		}

		/**
		 * 替换xml变量值及解析规则
		 */
		private static String repXmlValue(String xml, FlowContext ctx, long time, String uniqueid) throws Exception
		{
			// Evaluates "func_" parameters as scripts, then replaces ${key}, ${uniqueid} and
			// ${task_time} in the XML.
			Map<String, String> paras = (Map<String, String>) ctx.get("_paras");
			FlowInfo flowInfo = (FlowInfo) ctx.get("_flow_info");
			String[] vardef = new String[flowInfo.getParas().size()];
			Object[] varValues = new Object[flowInfo.getParas().size()];
			for (int i = 0; i < flowInfo.getParas().size(); i++)
			{
				// Each declaration is the parameter name followed by ":String", e.g.
				// "date:String".
				vardef[i] = new StringBuilder(String.valueOf(flowInfo.getParas().get(i))).append(":String").toString();
			}
			for (int i = 0; i < flowInfo.getParas().size(); i++)
			{
				varValues[i] = "";
			}
			// i follows the iteration over getParas, so varValues[i] lines up with vardef[i].
			int i = 0;
			log.debug(new StringBuilder("流程参数变量共[").append(flowInfo.getParas().size()).append("]个").toString());
			for (String para : flowInfo.getParas())
			{
				String value = paras.get(para);
				if (value == null)
				{
					value = "";
				}
				// A value containing "func_" is compiled with all parameters declared; only
				// earlier parameters have values yet and later ones are still "". The result is
				// also written back into the context's paras map.
				if (value.indexOf("func_") > -1)
				{
					log.debug(new StringBuilder("脚本方法：Script.getBuiltInClass()=").append(Script.getBuiltInClass()).toString());
					Script scr = new Script();
					// 设置内置类
					scr.setBuiltInClassName(FlowTaskManager.class, "com.welrarix.gframe.util.FuncUtil");
					scr.compile(value, vardef);
					Object obj = scr.run(varValues);
					varValues[i] = obj.toString();
					paras.put(para, obj.toString());
				}
				else
				{
					varValues[i] = value;
				}
				log.debug(new StringBuilder("流程参数变量[").append(para).append("]取值[").append(varValues[i]).append("]").toString());
				i = i + 1;
			}
			String keyStr = "";
			String valueStr = "";
			try
			{
				for (String key : paras.keySet())
				{
					keyStr = key;
					valueStr = paras.get(key);
					// 统一变量写法，去掉${}内的空格
					xml = xml.replaceAll(new StringBuilder("\\$\\{\\s*").append(key).append("\\s*\\}").toString(), new StringBuilder("\\${").append(key).append("}").toString());
					// First "${ key }" with spaces becomes "${key}", using key as a regex, and
					// then the literal "${key}" is replaced; e.g. "${ a }" with value "v1" becomes
					// "v1".
					String value = paras.get(key);
					// commons-lang replace leaves the text unchanged when the value is null.
					xml = org.apache.commons.lang.StringUtils.replace(xml, new StringBuilder("${").append(key).append("}").toString(), value);
				}
				// 替换动态参数uniqueid和task_time
				xml = xml.replaceAll("\\$\\{\\s*uniqueid\\s*\\}", uniqueid);
				// The dynamic values are replaced after all parameters, so a parameter value
				// containing ${uniqueid} is resolved as well.
				xml = xml.replaceAll("\\$\\{\\s*task_time\\s*\\}", new StringBuilder(String.valueOf(time)).toString());
			}
			catch (Exception e)
			{
				// Logs the key and value being processed, then rethrows so the start fails.
				log.error(new StringBuilder("元件xml中变量定义有问题，请查看[").append(keyStr).append("][").append(valueStr).append("]").toString(), e);
				throw e;
			}

			return xml;
		}
	}

	/**
	 * 流内子进程模式中，流外子进程执行线程
	 */
	public static class InnerFlowSubProcessWorker implements Runnable
	{
		/** 流程任务 */
		private TaskVO flowTask;

		/**
		 * Starts the subprocess that runs the flow via SubProcessStartMain and registers its pid
		 * with SubProcessMonitor.
		 */
		private ProcessApi processApi;

		public InnerFlowSubProcessWorker(TaskVO task)
		{
			this.flowTask = task;
			this.processApi = new ProcessApi();
		}

		@Override
		public void run()
		{
			// For standing tasks, pids already recorded for this flow instance mean it is running,
			// and the start is rejected as a repeat.
			if ("standing".equals(flowTask.getPolicyvo().getPolicy_type()))
			{
				List<String> subPidJsonStrs = SubProcessMonitor.getFlowInsID2PidMap(flowTask.getFlow_ins_id());
				if (subPidJsonStrs != null && subPidJsonStrs.size() > 0)
				{
					sendExceptionTaskStatus(flowTask, activeTaskRepeatStart, true);
					return;
				}
			}
			try
			{
				JavaProcessStartInputParams processStartInputParams = new JavaProcessStartInputParams();
				processStartInputParams.setMainClass(SubProcessStartMain.class.getName());// 子进程主类
				// The process is named task id, "_", flow instance id.
				processStartInputParams.setProcessName(new StringBuilder(String.valueOf(flowTask.getTask_id())).append("_").append(flowTask.getFlow_ins_id()).toString());

				// The task's log directory is used as the working directory and is created if
				// missing.
				String workPath = FlowLoggerFactory.getLogPath(flowTask.getFlow_id(), flowTask.getFlow_ins_id(), flowTask.getTask_id());
				File workPathFile = new File(workPath);
				if (!workPathFile.exists())
				{
					workPathFile.mkdirs();
				}
				processStartInputParams.setWorkPath(workPath);
				// 子进程任务id
				processStartInputParams.setTaskID(flowTask.getTask_id());

				// 记录父执行器信息，子进程直接与父执行器通信
				flowTask.addPara("parent_executor_port", String.valueOf(ZKUtil.getCurrentNodePort()));
				// The parent executor's port, name and IP are added to the task so the subprocess
				// can report back to this executor.
				flowTask.addPara("parent_executor_name", ZKUtil.getCurrentNodeName());
				flowTask.addPara("parent_executor_ip", ZKUtil.getCurrentNodeIp());

				flowTask.addPara("flowPath", getFlowPath());
				// The JSON is taken after the parameters are added, so the subprocess receives
				// them.
				processStartInputParams.setTaskVoJson(flowTask.toJson());

				processStartInputParams.setLogbackFilePath(SysEnvVar.GFRAME_DIR_DEV);

				/** 初始化内存 **/
				processStartInputParams.setStartMemory(flowTask.getPara("startMemory"));

				/** 文件字符集 **/
				processStartInputParams.setFile_encoding(flowTask.getPara("file_encoding"));

				log.info(new StringBuilder("start java sub process inputParams ").append(processStartInputParams.toString()).toString());

				String subProcessPid = processApi.startJavaProcess(processStartInputParams);

				// A blank pid is reported with noPidRunException on the monitor channel.
				if (org.apache.commons.lang.StringUtils.isBlank(subProcessPid))
				{
					sendExceptionTaskStatus(flowTask, noPidRunException, true);
				}

				// Registered by flow instance id, which the standing repeat check above reads.
				SubProcessMonitor.addNewSubProcess(flowTask, subProcessPid, workPath, flowTask.getFlow_ins_id());

			}
			catch (Exception e)
			{
				log.error("流程执行出错", e);
				sendExceptionTaskStatus(flowTask, e.getMessage(), true);
			}

		}

		/**
		 * 获取流程路径
		 */
		private String getFlowPath() throws Exception
		{
			// Returns the flow's directory; a missing flow throws, and run reports that through
			// its catch.
			String flowId = flowTask.getFlow_id();
			// 获取流程信息
			FlowInfo flowInfo = WorkFlowManager.getFlowInfo(flowId);
			if (flowInfo == null)
			{
				throw new Exception(new StringBuilder("No flowId[").append(flowId).append("] flow,please check data/flow/ dir has not the flow[").append(flowTask)
						.append("]").toString());
			}
			return flowInfo.getFlowDir();
		}

	}

	/**
	 * 原创子进程执行线程
	 */
	public static class OriginalSubProcessWorker implements Runnable
	{

		/** 流程任务 */
		private TaskVO flowTask;

		/**
		 * Starts the module's own main class in a subprocess with a class path built from
		 * framework jars and module libraries.
		 */
		private ProcessApi processApi;

		public OriginalSubProcessWorker(TaskVO task)
		{
			this.flowTask = task;
			this.processApi = new ProcessApi();
		}

		@Override
		public void run()
		{

			// Same repeat-start check for standing tasks as the in-flow launcher.
			if ("standing".equals(flowTask.getPolicyvo().getPolicy_type()))
			{
				List<String> subPidJsonStrs = SubProcessMonitor.getFlowInsID2PidMap(flowTask.getFlow_ins_id());
				if (subPidJsonStrs != null && subPidJsonStrs.size() > 0)
				{
					sendExceptionTaskStatus(flowTask, activeTaskRepeatStart, true);
					return;
				}
			}

			try
			{
				// A module not registered in MoudleManager aborts the start with an exception that
				// names its unique id.
				MoudleInfo moduleInfo = getMoudlePath(flowTask);
				if (moduleInfo == null)
				{
					throw new Exception(new StringBuilder("no module[").append(getModuleUniqueId(flowTask)).append("],").append("please check ").append(SysEnvVar.GFRAME_DIR_MOUDLE)
							.append(" dir has not the module").append(flowTask).append("]").toString());
				}
				JavaProcessStartInputParams processStartInputParams = new JavaProcessStartInputParams();
				processStartInputParams.setMainClass(com.welrarix.gframe.subprocess.original.SubProcessStartMain.class.getName());// 子进程主类
				processStartInputParams.setProcessName(new StringBuilder(String.valueOf(flowTask.getTask_id())).append("_").append(flowTask.getFlow_ins_id()).toString());
				// A "workPath" parameter takes priority; otherwise the task's log directory is
				// used.
				String workPath = flowTask.getPara("workPath");
				if (org.apache.commons.lang.StringUtils.isBlank(workPath))
				{
					workPath = FlowLoggerFactory.getLogPath(flowTask.getFlow_id(), flowTask.getFlow_ins_id(), flowTask.getTask_id());
				}
				File workPathFile = new File(workPath);
				if (!workPathFile.exists())
				{
					workPathFile.mkdirs();
				}
				processStartInputParams.setWorkPath(workPath);
				// 子进程任务id
				processStartInputParams.setTaskID(flowTask.getTask_id());
				// 记录父执行器信息，子进程直接与父执行器通信
				flowTask.addPara("parent_executor_port", String.valueOf(ZKUtil.getCurrentNodePort()));
				flowTask.addPara("parent_executor_name", ZKUtil.getCurrentNodeName());
				flowTask.addPara("parent_executor_ip", ZKUtil.getCurrentNodeIp());

				// The module's absolute path and lib path are passed to the subprocess as task
				// parameters.
				flowTask.addPara(com.welrarix.gframe.subprocess.original.SubProcessStartMain.modulePath, moduleInfo.getMoudleAbsolutePath());
				flowTask.addPara(MoudleInfo.libPath_, moduleInfo.getLibPath());

				processStartInputParams.setTaskVoJson(flowTask.toJson());
				processStartInputParams.setStartMemory(flowTask.getPara("startMemory"));
				processStartInputParams.setFile_encoding(flowTask.getPara("file_encoding"));
				// The full class path is the framework jars plus the module's start libraries; the
				// subprocess class path is set to the module libraries alone.
				processStartInputParams.setClassPath(addGframeJar(moduleInfo.getJavaStartLibParams()));
				// Logs this executor's own class path for comparison.
				log.info(new StringBuilder("java.class.path[").append(System.getProperty("java.class.path")).append("]").toString());
				processStartInputParams.setSubProcessClassPath(moduleInfo.getJavaStartLibParams());
				log.info(new StringBuilder("start java sub process inputParams ").append(processStartInputParams.toString()).toString());

				String subProcessPid = processApi.startJavaProcess(processStartInputParams);

				// A blank pid is reported with noPidRunException on the monitor channel.
				if (org.apache.commons.lang.StringUtils.isBlank(subProcessPid))
				{
					sendExceptionTaskStatus(flowTask, noPidRunException, true);
				}

				SubProcessMonitor.addNewSubProcess(flowTask, subProcessPid, workPath, flowTask.getFlow_ins_id());

			}
			catch (Exception e)
			{
				log.error("流程执行出错", e);
				sendExceptionTaskStatus(flowTask, e.getMessage(), true);
			}

		}

	}

}

/*
 * Reads JSON messages from its inherited data channel in a loop and routes each one to executors.
 * Registration messages go straight to the executor they name. Task messages pass through five
 * routing steps chosen by the task's orientation TYPE and DESTNAME. Messages for a named executor
 * are handed to a per-name ExecutorDispatcher thread held in a shared static map, while undirected
 * and group tasks are written to remote channels whose name is a prefix plus a node, group or
 * executor name. The undirected and group routes then queue task-status SQL and save the task JSON
 * through insertToDb. Flow-instance routing keeps static caches of executor data, node names and
 * failure counts that back a simple circuit breaker when the executor registry cannot be read.
 */
package com.welrarix.gframe.controller.action;

import com.welrarix.gframe.common.DataProcessThread;
import com.welrarix.gframe.common.channel.ChannelFactory;
import com.welrarix.gframe.common.channel.DataChannel;
import com.welrarix.gframe.common.dc.DCFactory;
import com.welrarix.gframe.common.dc.DCUtil;
import com.welrarix.gframe.common.dc.util.IPConfigCache;
import com.welrarix.gframe.common.dc.vo.node.ExecutorDataVO;
import com.welrarix.gframe.controller.action.schedule.ScheduleManager;
import com.welrarix.gframe.controller.service.SQLCreateUtil;
import com.welrarix.gframe.controller.service.SqlDaoUtil;
import com.welrarix.gframe.controller.service.SqlExecuteCacheFactory;
import com.welrarix.gframe.util.helper.SysHelper;
import com.welrarix.gframe.vo.RegisterVO;
import com.welrarix.gframe.vo.TaskStatusVO;
import com.welrarix.gframe.vo.TaskVO;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.BlockingQueue;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONException;

public class DispatchMdThread extends DataProcessThread {
	private static Log log = LogFactory.getFactory().getInstance(
			DispatchMdThread.class);

	/**
	 * Key names matching the literal keys that the routing methods read from the orientation map.
	 */
	public static final String taskOrient_type = "TYPE",
			taskOrient_DESTNAME = "DESTNAME";

	/**
	 * Orientation TYPE values: policy_directExecutor, ip, group and executor each select one of
	 * the send methods called from dispose, and an empty orientation selects the undirected route.
	 */
	public static final String Orient_policy_directExecutor = "policy_directExecutor",
			Orient_Ip_Executor = "ip", Orient_group_Executor = "group",
			Orient_flowInstance_directExecutor = "executor";

	public static final String DIRECT_CHANNEL_PREFIX = "REMOTE://MD_",
			UNDIRECT_CHANNEL_PREFIX = "REMOTE://TASK_",
			UNDIRECT_SUBPROCESS_CHANNEL_PREFIX = "REMOTE://TASK_SUBPROCESS_",
			GROUP_SUBPROCESS_CHANNEL_PREFIX = "REMOTE://GROUP_TASK_SUBPROCESS_",
			GROUP_CHANNEL_PREFIX = "REMOTE://GROUP_TASK_";

	/**
	 * 流程组的EXE
	 */
	private Map<String, String> flowGroupExecutor = new HashMap<String, String>();

	/**
	 * One dispatcher thread per executor name, created lazily and only touched inside the
	 * class-synchronized static methods.
	 */
	private static Map<String, ExecutorDispatcher> disMap = new HashMap<String, ExecutorDispatcher>();

	/**
	 * Server name to the last executor data seen in the registry; filled by
	 * sendFlowInstance2ExecutorOrientTask and read when the registry lookup fails or finds no
	 * match.
	 */
	private static Map<String, ExecutorDataVO> serverName2ExecutorDataMap = new HashMap();
	
	/**
	 * Server name to registry node name, used as the dispatcher key in the cached fallback path.
	 */
	private static Map<String, String> serverName2nodeNameMap = new HashMap();
	
	/**
	 * Consecutive failed health checks per server name; three or more put the server in the
	 * breaker state checked by isCircuitBreaker.
	 */
	private static Map<String, Integer> serverName2NoConnetTimeMap = new HashMap();
	
	/**
	 * Time in milliseconds of the last failure or recheck per server name; isCircuitBreaker
	 * compares it against a five-minute window.
	 */
	private static Map<String, Long> serverName2StartTime = new HashMap();

	/**
	 * Starts the dispatcher thread on the first use of a name and then queues the message on it,
	 * so a name removed by removeExecutorDispatcher gets a fresh thread on its next message.
	 */
	private static synchronized void putMsgToExecutorDispatcher(String exeName,
			String msg) {
		if (disMap.get(exeName) == null) {
			ExecutorDispatcher exeDis = new ExecutorDispatcher(exeName);
			exeDis.setName("ExecutorDispatcher" + exeName);
			disMap.put(exeName, exeDis);
			exeDis.start();
		}
		ExecutorDispatcher exeDis = disMap.get(exeName);
		exeDis.addMsg(msg);
	}

	/**
	 * Re-routes the current message and every message in the queue. Each task's DESTNAME is looked
	 * up in the database and split on '#', and the message goes to the dispatcher keyed by the
	 * first listed server name that matches a registered executor's server name. A current message
	 * without "TaskVO" in its text is skipped, while queued messages are always parsed as tasks,
	 * and the queue is iterated without being drained.
	 */
	public static synchronized void putMsgToOtherExecutor(String currentMsg,
			BlockingQueue<String> queue) throws Exception {
		DCUtil dcUtil = DCFactory.getDcUtil();
		List<String> exeNames = dcUtil.getExecutorList();
		if (currentMsg != null && currentMsg.contains("TaskVO")) {
			TaskVO fto = new TaskVO();
			fto.fromJson(currentMsg);
			Map<String, String> taskOrient = SqlDaoUtil.getTaskOrientInfo(fto
					.getFlow_id(), fto.getFlow_ins_id());
			String destName = taskOrient.get("DESTNAME");
			// E.g. DESTNAME "s1#s2" is tried as s1 first, and as s2 only if s1 matches no
			// registered executor.
			String exes[] = destName.split("#");
			for (String exe : exes) {
				boolean findIt = false;
				for (String exeName : exeNames) {
					ExecutorDataVO exeData = dcUtil.getExecutorData(exeName);
					if (exe.equals(exeData.getServerName())) {
						log.info("找到合适的定向容器[" + exe + "]转移任务["
								+ currentMsg + "]");
						findIt = true;
						putMsgToExecutorDispatcher(exe, currentMsg);
						break;
					}
				}
				// Stops after the first matching server so the message is sent once.
				if (findIt) {
					break;
				}
			}
		}
		if (queue.size() > 0) {
			for (String msg : queue) {
				TaskVO fto = new TaskVO();
				fto.fromJson(msg);
				Map<String, String> taskOrient = SqlDaoUtil
						.getTaskOrientInfo(fto.getFlow_id(), fto
								.getFlow_ins_id());
				String destName = taskOrient.get("DESTNAME");
				String exes[] = destName.split("#");
				for (String exe : exes) {
					boolean findIt = false;
					for (String exeName : exeNames) {
						ExecutorDataVO exeData = dcUtil.getExecutorData(exeName);
						if (exe.equals(exeData.getServerName())) {
							log.info("找到合适的定向容器["
									+ exe + "]转移任务["
									+ msg + "]");
							findIt = true;
							break;
						}
					}
					if (findIt) {
						putMsgToExecutorDispatcher(exe, msg);
						break;
					}
				}

			}
		}
	}

	/**
	 * The name must be present in the map, since the lookup result is interrupted directly; a
	 * later message for the name starts a new dispatcher.
	 */
	public static synchronized void removeExecutorDispatcher(String exeName) {
		ExecutorDispatcher exeDis = disMap.get(exeName);
		exeDis.interrupt();
		disMap.remove(exeName);
	}

	/**
	 * Loops while the thread is started and sleeps a second when no data is available. Every task
	 * message is passed through all five send methods in order. Each returns unless the
	 * orientation matches its type, and the undirected and group routes clear the map in
	 * insertToDb, so at most one route acts on a message. An exception thrown by a step skips the
	 * remaining steps. Exceptions and Errors are logged and followed by a short wait so the loop
	 * keeps running.
	 */
	@Override
	public void dispose() {
		log.debug(this.getClass() + "线程启动!");
		while (isStart()) {
			try {
				Object obj = super.readData();
				if (obj == null) {
					SysHelper.waitIt(this, 1000);
					continue;
				}
				String json = (String) obj;
				log.info("rec need to send json msg" + json);
				// RegisterVO is checked first, so a message whose text contains both class names
				// is treated as a registration.
				if (json.contains("RegisterVO")) {
					sendRegisterVO(json);
					continue;
				}
				if (json.contains("TaskVO")) {
					TaskVO taskvo = new TaskVO();
					taskvo.fromJson(json);

					// Resolved once and shared by all five steps; a null or empty map selects the
					// undirected route.
					Map<String, String> taskOrient = getTaskOrient(taskvo);

					// 1.向直接指定容器发任务
					sendPolicy2DirectExecutorTask(taskvo, taskOrient, json);

					// 2.向非定向容器发任务
					sendNoOrientTask(taskvo, taskOrient, json);

					// 3.按定向IP向容器发任务
					sendIpOrientTask(taskvo, taskOrient, json);

					// 4.向定向容器组发任务
					sendGroupOrientTask(taskvo, taskOrient, json);

					// 5.给流程实例指定定向关系
					sendFlowInstance2ExecutorOrientTask(taskvo, taskOrient, json);
					continue;
				}
				// Anything that is neither a registration nor a task is logged and skipped.
				log.error("收到不能识别的json消息[" + json + "]");
			} catch (Exception e) {
				log.error("分发json消息失败", e);
				SysHelper.waitIt(this, 500);
			} catch (Error e) {
				// Error也捕获
				log.error("分发json消息失败", e);
				SysHelper.waitIt(this, 1000);
			}
		}
	}

	/**
	 * Queues the task-status SQL and saves the raw JSON keyed by task id. A blank cycle rule marks
	 * the policy as immdiate, otherwise as cycle. Standing policies with action 0 get a starting
	 * status row typed TempDaemon or active. Standing policies with action 1 only get a status
	 * update and no saved JSON. Every other task gets a waiting-for-executor row of type execute.
	 */
	private void insertToDb(TaskVO taskvo, String MD_ID, String json,
			Map<String, String> taskOrient) throws Exception {
		String insertsql;
		String policyType = "";
		if (taskvo.getPolicyvo()
				.getCycle_regular() == null || "".equals(taskvo.getPolicyvo()
						.getCycle_regular())) {
			policyType = "immdiate";
		} else {
			policyType = "cycle";
		}
		if ("standing".equals(taskvo.getPolicyvo().getPolicy_type())
				&& taskvo.getPolicyvo().getAction() == 0) {
			if ("TempDaemon".equalsIgnoreCase(taskvo.getPolicyvo()
					.getFlowType())) {
				insertsql = SQLCreateUtil.createTaskStatusInsertSql(taskvo,
						MD_ID, "启动中", "TempDaemon", policyType);
			} else {
				insertsql = SQLCreateUtil.createTaskStatusInsertSql(taskvo,
						MD_ID, "启动中", "active", policyType);
			}
			SqlExecuteCacheFactory.getInstance().addBatch(insertsql, true);
			log.info("生成任务常驻流程启动语句[" + insertsql + "]排队执行");

			SqlDaoUtil.insertTaskInfo(taskvo.getTask_id(), json);
			log.info("保存任务DAL_TASK_INFO[" + taskvo.getTask_id() + "][" + json
					+ "]");
		} else if ("standing".equals(taskvo.getPolicyvo().getPolicy_type())
				&& taskvo.getPolicyvo().getAction() == 1) {
			String updateSql = SQLCreateUtil.createTaskStatusUpdateSql(taskvo);
			SqlExecuteCacheFactory.getInstance().addBatch(updateSql, true);
			log.info("生成任务更新语句[" + updateSql + "]排队执行");
		} else {
			insertsql = SQLCreateUtil.createTaskStatusInsertSql(taskvo, MD_ID,
					"等待容器接收任务", "execute", policyType);
			SqlExecuteCacheFactory.getInstance().addBatch(insertsql, true);
			log.info("生成任务插入语句[" + insertsql + "]排队执行");

			SqlDaoUtil.insertTaskInfo(taskvo.getTask_id(), json);
			log.info("保存任务DAL_TASK_INFO[" + taskvo.getTask_id() + "][" + json
					+ "]");
		}

		// Clearing the caller's map makes the later send steps in dispose see an empty orientation
		// and return.
		if (taskOrient != null) {
			taskOrient.clear();
			taskOrient = null;
		}
	}
	
	// TODO 这里需要多性能分析
	private void sendFlowInstance2ExecutorOrientTask(TaskVO taskvo, Map<String, String> taskOrient,String json)
			throws Exception {
		// Handles TYPE executor. Each '#'-separated server name is tried against the live
		// registry, caching its data and node name on a match. When the registry throws or nothing
		// matches, the caches are used instead. If no route is found, the task is recorded as
		// failed and the scheduler is told.
		if (taskOrient == null || taskOrient.size() == 0) {
			return;
		}
		String type = taskOrient.get("TYPE");
		if (StringUtils.isBlank(type) || !"executor".equals(type)) {
			return;
		}
		String destName = taskOrient.get("DESTNAME");
		String exes[] = destName.split("#");
		String channelName = "";
		
		//如果从ZooKeeper中查询到了可用节点 
		try {
			DCUtil dcUtil = DCFactory.getDcUtil();
			List<String> exeNames = dcUtil.getExecutorList();		
			for (String exe : exes) {
				for (String exeName : exeNames) {
					ExecutorDataVO exeData = dcUtil.getExecutorData(exeName);
					if (exe.equals(exeData.getServerName())) {
						//消息发送到节点
						putMsgToExecutorDispatcher(exeName, json);
						// 添加节点信息
						serverName2ExecutorDataMap.put(exe, exeData);
						serverName2nodeNameMap.put(exe, exeName);
						// channelName only marks that a match was found so the outer loop can
						// stop.
						channelName = DIRECT_CHANNEL_PREFIX + exeName;
						break;
					}
				}
				if(!"".equals(channelName)){
					return;
				}
			}
		} catch (Exception e) {
			log.warn("基于zookeeper获取ServerName=[" + destName + "]的节点失败，后续直接从缓存中获取节点！");
		}
		//从本地缓存中查找节点
		if (exes == null || exes.length != 1) {
			// 找到方式为，第一个不行的话，找第二个
			for (String serverName : exes) {
				// With several server names, each cached, non-broken one is tried in order. The
				// first whose service is up gets the message and has its failure count cleared,
				// while each one that is down has its count raised and its failure time reset.
				// E.g. three failed checks bring the count to 3, after which isCircuitBreaker
				// skips the server for five minutes.
				ExecutorDataVO exeData = serverName2ExecutorDataMap
						.get(serverName);
				if (exeData != null) {
					// true 表示处于熔断中
					boolean isBreaker = isCircuitBreaker(serverName, exeData);
					if (!isBreaker) {
						//当联通后，直接发消息并将链接失败次数清空
						if (exeData.isExecutorServiceOk()) {
							String nodeName= serverName2nodeNameMap.get(serverName);
							putMsgToExecutorDispatcher(nodeName, json);
							serverName2NoConnetTimeMap.remove(serverName);
							return;
						} else {
							if (serverName2NoConnetTimeMap
									.containsKey(serverName)) {
								int time = serverName2NoConnetTimeMap
										.get(serverName).intValue();
								serverName2NoConnetTimeMap.put(serverName,
										Integer.valueOf(time + 1));
							} else {
								serverName2NoConnetTimeMap.put(serverName,
										Integer.valueOf(1));
							}
							serverName2StartTime.put(serverName, Long
								.valueOf(System.currentTimeMillis()));
						
						}
					}
				}
			}
		} else {
			
			// With a single server name the cached node is used with no health or breaker check;
			// an uncached name falls through to the failure record.
			String nodeName= serverName2nodeNameMap.get(exes[0]);
			//TODO 需要考虑，当节点失效之后，直接将任务进入待处理队列，
			if(nodeName!=null){
				putMsgToExecutorDispatcher(nodeName, json);
				return;
			}
			
		}
		log.warn("没有找到要定向的容器[" + destName + "]丢弃任务[" + json + "]");
		// Reached only when no step above returned; the status insert is built with -1 and a
		// no-executor-found message.
		String insertsql = SQLCreateUtil.createTaskStatusInsertSql(taskvo, -1,"", "未找到可以下发的容器");
		SqlExecuteCacheFactory.getInstance().addBatch(insertsql, true);

		log.info("生成任务插入语句[" + insertsql + "]排队执行");

		SqlDaoUtil.insertTaskInfo(taskvo.getTask_id(), json);
        noticeScheduleStatus(taskvo);
	}

	// 连续3次以上连接失败后熔断，每5分钟重新检查一次节点是否恢复
	private boolean isCircuitBreaker(String serverName,
			ExecutorDataVO exeData) {
		// Returns false while fewer than three failures are recorded. From three on it returns
		// true within five minutes (300000 ms) of the stored time. After that window it rechecks:
		// a healthy executor clears both entries and returns false, otherwise the time is reset
		// and the server stays broken for another window. E.g. count 3 and a call 200 s after the
		// stored time gives true, while a call 301 s after with a healthy executor gives false.
		if (serverName2NoConnetTimeMap.containsKey(serverName)) {
			int time = serverName2NoConnetTimeMap
					.get(serverName).intValue();
			if (time < 3) {
				return false;
			}
			if (System.currentTimeMillis()
					- serverName2StartTime.get(serverName)
							.longValue() > 300000L) {
				if ((exeData == null) || (!exeData.isExecutorServiceOk())) {
					serverName2StartTime.put(serverName, Long
							.valueOf(System.currentTimeMillis()));
				} else {
					serverName2NoConnetTimeMap.remove(serverName);
					serverName2StartTime.remove(serverName);
					return false;
				}
			}
			return true;
		}
		return false;
	}
 

	private void sendGroupOrientTask(TaskVO taskvo,
			Map<String, String> taskOrient, String json) throws Exception {
		// Handles TYPE group. Without a flow group, the JSON goes to the group channel named after
		// DESTNAME and DESTNAME is recorded as the executor id. Inside a flow group,
		// flowGroupProcess picks a concrete executor from the DESTNAME executor group.
		if (taskOrient == null || taskOrient.size() == 0) {
			return;
		}
		String type = taskOrient.get("TYPE");
		if (StringUtils.isBlank(type) || !"group".equals(type)) {
			return;
		}
		String destName = taskOrient.get("DESTNAME");
		String MD_ID = "";
		DataChannel gmq = null;
		String channelName = "";
		String flowGroupName = SqlDaoUtil.getFlowGroupName(taskvo.getFlow_id(),
				taskvo.getFlow_ins_id());
		if ("".equals(flowGroupName)) {
			MD_ID = destName;
			String channelNamePre = getChannelNamePre(taskvo,
					GROUP_CHANNEL_PREFIX);
			channelName = channelNamePre + destName;
			log.debug("任务定向容器组[" + destName + "]");
			gmq = ChannelFactory.connect(channelName);
			gmq.writeData(json);
		} else {
			MD_ID = flowGroupProcess(gmq, flowGroupName, destName, json);
		}
		insertToDb(taskvo, MD_ID, json, taskOrient);
	}

	private void sendIpOrientTask(TaskVO taskvo, Map<String, String> taskOrient,
			String json) throws Exception {
		// Handles TYPE ip by sending to the first registered executor whose IP matches. When none
		// matches, the scheduler is told first, and the thrown exception then ends this message in
		// the catch block of dispose.
		if (taskOrient == null || taskOrient.size() == 0) {
			return;
		}
		String type = taskOrient.get("TYPE");
		if (StringUtils.isBlank(type) || !"ip".equals(type)) {
			return;
		}

		String destName = taskOrient.get("DESTNAME");

		DCUtil dcUtil = DCFactory.getDcUtil();
		List<String> exeNames = dcUtil.getExecutorList();
		boolean findIp = false;
		for (String name : exeNames) {
			ExecutorDataVO exeData = dcUtil.getExecutorData(name);
			// Substring test, so DESTNAME may be a full address or part of one.
			if (exeData.getIp().indexOf(destName) > -1) {
				putMsgToExecutorDispatcher(name, json);
				findIp = true;
				break;
			}
		}

		if (!findIp) {
			log.warn("没有找到IP[" + destName + "]");
			noticeScheduleStatus(taskvo);
			throw new Exception("没有找到IP[" + destName + "]");
		}
	}

	private String getChannelNamePre(TaskVO taskvo, String orinentType)
			throws Exception {
		String channelNamePre = null;
		boolean isProcess = false;
		// 子流程任务
		if (StringUtils.isNotBlank(taskvo.getPara("process"))
				&& (taskvo.getPara("process").equals("process")||taskvo.getPara("process").equals("javaModuleProcess"))) {
			isProcess = true;
		}

		if (isProcess
				&& UNDIRECT_CHANNEL_PREFIX.equals(orinentType)) {
			channelNamePre = UNDIRECT_SUBPROCESS_CHANNEL_PREFIX;
		} else if (isProcess
				&& GROUP_CHANNEL_PREFIX.equals(orinentType)) {
			channelNamePre = GROUP_SUBPROCESS_CHANNEL_PREFIX;
		} else if (!isProcess
				&& UNDIRECT_CHANNEL_PREFIX.equals(orinentType)) {
			channelNamePre = UNDIRECT_CHANNEL_PREFIX;
		} else if (!isProcess
				&& GROUP_CHANNEL_PREFIX
						.equals(orinentType)) {
			channelNamePre = GROUP_CHANNEL_PREFIX;
		}

		if (channelNamePre == null)
			throw new Exception("get ChannelNamePre fail");

		return channelNamePre;
	}

	private void sendNoOrientTask(TaskVO taskvo,
			Map<String, String> taskOrient, String json) throws Exception {
		// Handles tasks with no orientation. Outside a flow group the JSON goes to the local
		// node's channel and the node name becomes the executor id. Inside one, flowGroupProcess
		// picks an executor.
		if ((taskOrient != null) && (taskOrient.size() > 0))
			return;
		String MD_ID = "";
		DataChannel gmq = null;
		String channelName = "";

		log.info(taskvo.getTask_id() + "--非定向任务");
		String flowGroupName = SqlDaoUtil.getFlowGroupName(taskvo.getFlow_id(),
				taskvo.getFlow_ins_id());
		if ("".equals(flowGroupName)) {
			MD_ID = DCFactory.getNodeName();
			String nodeName = DCFactory.getNodeName();
			String channelNamePre = getChannelNamePre(taskvo,
					UNDIRECT_CHANNEL_PREFIX);
			channelName = channelNamePre + nodeName;
			gmq = ChannelFactory.connect(channelName);
			// TODO 任务数据的写入是需要检测的
			gmq.writeData(json);
		} else {
			log.debug("流程组任务" + taskvo.getFlow_id() + ","
					+ taskvo.getFlow_ins_id());
			// A null executor group makes flowGroupProcess fall back to a random registered
			// executor.
			MD_ID = flowGroupProcess(gmq, flowGroupName, null, json);

			log.debug("gmq=" + gmq);
			log.debug("分配的容器ID为" + MD_ID);
		}

		insertToDb(taskvo, MD_ID, json, taskOrient);
	}

	// TODO 是否需要容错处理
	private void sendPolicy2DirectExecutorTask(TaskVO taskvo,
			Map<String, String> taskOrient, String json) throws Exception {
		// Handles TYPE policy_directExecutor, which getTaskOrient sets when the policy names an
		// executor, and queues the JSON on that executor's dispatcher; a blank DESTNAME throws.
		if ((taskOrient == null) || (!taskOrient.containsKey("TYPE")))
			return;
		String type = taskOrient.get("TYPE");

		if ((StringUtils.isBlank(type))
				|| (!"policy_directExecutor".equals(type)))
			return;
		String destName = taskOrient.get("DESTNAME");
		if (StringUtils.isBlank(destName)) {
			throw new Exception(
					"directExecutor taskOrient, executor orient value is null");
		}

		putMsgToExecutorDispatcher(destName, json);
	}

	private Map<String, String> getTaskOrient(TaskVO taskvo) throws Exception {
		// An executor id on the policy overrides the policy's own orientation. A non-blank
		// orientation type builds a fresh two-entry map, and a blank one falls back to the flow's
		// stored orientation from the database.
		Map<String, String> taskOrient = null;
		String orientType = taskvo.getPolicyvo().getOrientType();
		String orientValue = taskvo.getPolicyvo().getOrientValue();

		if (StringUtils.isNotBlank(taskvo.getPolicyvo().getExecutor_id())) {
			log.info(taskvo.getTask_id() + "--定向任务，定向Executer--"
					+ taskvo.getPolicyvo().getExecutor_id());
			orientType = "policy_directExecutor";
			orientValue = taskvo.getPolicyvo().getExecutor_id();
		}

		if (StringUtils.isBlank(orientType)) {
			taskOrient = SqlDaoUtil.getTaskOrientInfo(taskvo.getFlow_id(),
					taskvo.getFlow_ins_id());
		} else {
			log.info(taskvo.getTask_id() + "--使用策略临时定向关系");
			taskOrient = new HashMap<String, String>();
			taskOrient.put("DESTNAME", orientValue);
			taskOrient.put("TYPE", orientType);
		}
		return taskOrient;
	}

	/**
	 * Registration messages go to the dispatcher of the executor id they carry.
	 */
	private void sendRegisterVO(String json) throws JSONException {
		RegisterVO registerVO = new RegisterVO();
		registerVO.fromJson(json);
		String exeName = registerVO.getExecutor_id();

		putMsgToExecutorDispatcher(exeName, json);
	}

	private String flowGroupProcess(DataChannel gmq, String flowGroup,
			String exeGroup, String json) throws Exception {
		// Picks an executor for a flow-group task, writes the JSON to that executor's direct
		// channel and returns its name. A group not yet cached looks up an executor bound to the
		// group's flows, and a cached group reuses the executor chosen before. If neither yields
		// registry data, the choice is made from exeGroup, or from all executors when exeGroup is
		// null.
		if (!flowGroupExecutor.containsKey(flowGroup)) {
			List<String[]> list = SqlDaoUtil.getGroupFlows(flowGroup);
			String condition = "";
			for (String[] group : list) {
				// Builds a SQL IN-list of quoted, escaped values, e.g. flows a and b give 'a','b'.
				condition += "'" + StringEscapeUtils.escapeSql(group[1]) + "',";
			}
			condition = condition.substring(0, condition.length() - 1);
			// 查询组内容器组
			String exeName = SqlDaoUtil.getFlowGroupExecutor(condition);
			// 如果组有容器组
			if (exeName != null) {
				DCUtil dcUtil = DCFactory.getDcUtil();
				ExecutorDataVO exeData = dcUtil.getExecutorData(exeName);
				// 如果容器存在
				if (exeData != null) {
					// The socket address comes from IPConfigCache, using the registry IP, port and
					// id; the channel name is the MD prefix plus the executor name.
					String socketServerIp = IPConfigCache
							.getInstance()
							.getIP(exeData.getIp(),
									exeData.getSocketServerPort(),
									exeData.getId());
					int socketServerPort = exeData.getSocketServerPort();
					log.debug("查询任务流程组[" + flowGroup + "]定向容器[" + exeName
							+ "]ip[" + socketServerIp + "]port["
							+ socketServerPort + "]");
					String channelName = DIRECT_CHANNEL_PREFIX + exeName;
					gmq = ChannelFactory.connect(channelName, socketServerIp,
							socketServerPort);
					gmq.writeData(json);
					return exeName;
				}
			}
		} else {
			String executorName = flowGroupExecutor.get(flowGroup);
			DCUtil dcUtil = DCFactory.getDcUtil();
			ExecutorDataVO exeData = dcUtil.getExecutorData(executorName);
			if (exeData != null) {
				String socketServerIp = IPConfigCache.getInstance().getIP(
						exeData.getIp(), exeData.getSocketServerPort(),
						exeData.getId());
				int socketServerPort = exeData.getSocketServerPort();
				log.debug("缓存任务流程组[" + flowGroup + "]定向容器["
						+ executorName + "]ip[" + socketServerIp + "]port["
						+ socketServerPort + "]");
				String channelName = DIRECT_CHANNEL_PREFIX + executorName;
				gmq = ChannelFactory.connect(channelName, socketServerIp,
						socketServerPort);
				gmq.writeData(json);
				return executorName;
			}
		}

		// 如果容器组为空
		if (exeGroup == null) {
			// 如果容器为空，选择任意一个容器发送
			return chooseExecutor(gmq, flowGroup, json);
		}
		// 否则选择容器组中的一个容器投递
		return chooseExecutor(gmq, flowGroup, exeGroup, json);
	}

	private String chooseExecutor(DataChannel gmq, String flowGroup,
			String exeGroup, String json) throws Exception {
		// Sends to the first member of the executor group that has registry data and caches it as
		// the flow group's executor; an unknown, empty or fully offline group throws and the task
		// is dropped.
		Map<String, List<String>> exeGroupInfo = SqlDaoUtil
				.getExecutorGroupInfo();
		List<String> list = exeGroupInfo.get(exeGroup);
		if ((list == null) || (list.size() == 0)) {
			// 如果组中容器全部掉线，则此任务丢弃
			log.debug("容器组中的容器已全部阵亡，任务丢弃");
			throw new Exception("容器组中的容器已全部阵亡，任务丢弃");
		}
		DCUtil dcUtil = DCFactory.getDcUtil();
		for (String executorName : list) {
			ExecutorDataVO exeData = dcUtil.getExecutorData(executorName);
			if (exeData != null) {
				String socketServerIp = IPConfigCache.getInstance().getIP(
						exeData.getIp(), exeData.getSocketServerPort(),
						exeData.getId());
				int socketServerPort = exeData.getSocketServerPort();
				log.debug("分配任务流程组[" + flowGroup + "]定向容器["
						+ executorName + "]ip[" + socketServerIp + "]port["
						+ socketServerPort + "]");
				String channelName = DIRECT_CHANNEL_PREFIX + executorName;
				gmq = ChannelFactory.connect(channelName, socketServerIp,
						socketServerPort);
				gmq.writeData(json);
				flowGroupExecutor.put(flowGroup, executorName);
				return executorName;
			}
		}
		log.debug("容器组中的容器已全部阵亡，任务丢弃");
		throw new Exception("容器组中的容器已全部阵亡，任务丢弃");
	}

	/**
	 * Picks a registered executor at random and caches it for the flow group; e.g. with three
	 * executors nextInt(3) yields index 0, 1 or 2. An empty or null executor list throws.
	 */
	private String chooseExecutor(DataChannel gmq, String flowGroup,
			String json) throws Exception {
		// 目前策略为随机
		DCUtil dcUtil = DCFactory.getDcUtil();
		List<String> exeNames = dcUtil.getExecutorList();
		if ((exeNames == null) || (exeNames.size() == 0)) {
			log.debug("容器已全部阵亡，任务丢弃");
			throw new Exception("容器已全部阵亡，任务丢弃");
		}
		// 生成一个随机数
		int max = exeNames.size();
		Random random = new Random();
		int s = random.nextInt(max);
		String executorName = exeNames.get(s);
		ExecutorDataVO exeData = dcUtil.getExecutorData(executorName);
		String socketServerIp = IPConfigCache.getInstance().getIP(
				exeData.getIp(), exeData.getSocketServerPort(),
				exeData.getId());
		int socketServerPort = exeData.getSocketServerPort();
		log.debug("分配任务流程组[" + flowGroup + "]定向容器[" + executorName
				+ "]ip[" + socketServerIp + "]port[" + socketServerPort + "]");
		String channelName = DIRECT_CHANNEL_PREFIX + executorName;
		gmq = ChannelFactory.connect(channelName, socketServerIp,
				socketServerPort);
		log.debug("gmq=" + gmq);
		gmq.writeData(json);

		// Caching makes later tasks of this flow group reuse the executor while its registry data
		// exists.
		flowGroupExecutor.put(flowGroup, executorName);
		return executorName;
	}

	/**
	 * Reports result -1 for the task, with its sub-flow info, to ScheduleManager.
	 */
	private void noticeScheduleStatus(TaskVO task) {
		TaskStatusVO taskStatus = new TaskStatusVO();
		taskStatus.setTaskid(task.getTask_id());
		taskStatus.setResult(-1);
		taskStatus.addSubFlowInfo(task);
		ScheduleManager.noticeStatus(taskStatus);
	}
}

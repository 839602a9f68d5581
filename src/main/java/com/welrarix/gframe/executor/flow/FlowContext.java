/*
 * Serves as the per-run environment that flow components call into for parameters, upstream data,
 * directories, loggers, messaging and sub-tasks. Nearly all state sits in one untyped map under
 * underscore-prefixed string keys such as _flow_task_vo, _flow_info, _component_proxy_map and
 * _result_list_map, which must be filled before the lookup methods run, because they cast and
 * dereference what they find. A component is identified by comparing object identity against the
 * proxies in _component_proxy_map, which yields its node id, name, type and object name. Upstream
 * output is read from per-node blocking queues, either consumed or only peeked depending on the
 * outgoing connectors. Loggers are built lazily and cached, with a debug path (task ids starting
 * with debug_) that writes into StringBuffers kept in the same map.
 */
package com.welrarix.gframe.executor.flow;

import com.welrarix.gframe.common.constant.SysEnvVar;
import com.welrarix.gframe.common.dc.DCFactory;
import com.welrarix.gframe.common.dc.DCUtil;
import com.welrarix.gframe.common.dc.vo.node.CoreDataVO;
import com.welrarix.gframe.executor.data.FrmDataObj;
import com.welrarix.gframe.executor.data.Result;
import com.welrarix.gframe.executor.debug.AbstractDebugFlow;
import com.welrarix.gframe.executor.log.FlowLoggerFactory;
import com.welrarix.gframe.executor.model.BaseConnector;
import com.welrarix.gframe.executor.model.Component;
import com.welrarix.gframe.executor.model.ComponentManager;
import com.welrarix.gframe.executor.model.ComponentProxy;
import com.welrarix.gframe.executor.process.FlowTaskManager;
import com.welrarix.gframe.executor.process.TaskRunnable;
import com.welrarix.gframe.executor.process.zk.ZKControllerManager;
import com.welrarix.gframe.monitor.DataCenterProcesser;
import com.welrarix.gframe.util.JSONUtil;
import com.welrarix.gframe.vo.PolicyVO;
import com.welrarix.gframe.vo.SubTaskVO;
import com.welrarix.gframe.vo.TaskVO;
import com.welrarix.gframe.vo.innerjson.GMsg;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.slf4j.Logger;

/**
 * 流程执行上下文，所有组件获取环境变量由此上下文提供
 */
public class FlowContext implements Context {
	private final static Log LOG = LogFactory.getFactory().getInstance(FlowContext.class);

	/**
	 * Holds queued TaskVO objects; elements are added at the head and removed from the tail, so
	 * together addTaskVo and getTaskVo give first-in, first-out order.
	 */
	private BlockingDeque<TaskVO> ftQ = new LinkedBlockingDeque<TaskVO>();

	private void addTaskVo(TaskVO task) {
		ftQ.addFirst(task);
	}

	private TaskVO getTaskVo() {
		// Returns null when the deque is empty instead of waiting.
		return ftQ.pollLast();
	}

	public int getCacheSize() {
		return ftQ.size();
	}

	/**
	 * Title:此Map只提供给上下文使用,其它地方不应该有使用引用
	 */
	protected Map<Object, Object> map = new HashMap<Object, Object>();

	// --有限的map操作开放
	public void clear() {
		map.clear();
	}

	public boolean containsKey(Object key) {
		return map.containsKey(key);
	}

	public Object get(Object key) {
		return map.get(key);
	}

	public void put(Object key, Object value) {
		map.put(key, value);
	}

	public Set<Object> keySet() {
		return map.keySet();
	}

	public int size() {
		return map.size();
	}

	public void remove(Object key) {
		map.remove(key);
	}

	public void putAll(Map<? extends Object, ? extends Object> m) {
		map.putAll(m);
	}

	/**
	 * 获取流程参数
	 * 
	 * @param key
	 * @return
	 */
	@SuppressWarnings("unchecked")
	@Override
	public String getProperty(String key) {
		// Throws NullPointerException when _paras has not been put into the map.
		return ((Map<String, String>) map.get("_paras")).get(key);
	}

	/**
	 * 获取流程参数
	 * 
	 * @return
	 */
	@SuppressWarnings("unchecked")
	@Override
	public Map<String, String> getFlowParas() {
		return (Map<String, String>) map.get("_paras");
	}

	/**
	 * 获取结果
	 * 
	 * @param nodeName
	 * @return
	 */
	@SuppressWarnings("unchecked")
	@Override
	public synchronized FrmDataObj getFrmDataObj(String nodeName) {
		// 获取上流组件的输出
		Map<String, ComponentProxy> cpMap = (Map<String, ComponentProxy>) get("_component_proxy_map_node_name");
		// This lookup is by node name, from the separate _component_proxy_map_node_name map, not
		// by the identity scan that getCurrentNodeID uses.
		ComponentProxy cp = cpMap.get(nodeName);
		if (cp == null) {
			return null;
		}

		String nodeId = cp.getId();

		Map<String, BlockingQueue<FrmDataObj>> resListMap = (Map<String, BlockingQueue<FrmDataObj>>) get("_result_list_map");
		if (resListMap.get(nodeId) == null || resListMap.get(nodeId).isEmpty()) {
			return null;
		}

		FlowInfo flowInfo = (FlowInfo) get("_flow_info");
		Map<String, List<BaseConnector>> descConnMap = flowInfo
				.getDescConnMap();
		List<BaseConnector> descConnList = descConnMap.get(nodeId);

		// Consumes the result only when the node has exactly one outgoing connector and that
		// connector's type is 2; in every other case (no connector list, several connectors,
		// another type) the head is peeked and stays queued for other readers. The emptiness check
		// above means take finds an element already present, provided nothing else drains the
		// queue in between.
		if (descConnList != null && descConnList.size() == 1
				&& descConnList.get(0).getConnType() == 2) {
			try {
				return resListMap.get(nodeId).take();
			} catch (InterruptedException e) {
				e.printStackTrace();
				return null;
			}
		} else {
			FrmDataObj obj = resListMap.get(nodeId).peek();

			return obj;
		}
	}

	/**
	 * Same consume-or-peek rule as getFrmDataObj, but keyed directly by node id, so it skips the
	 * node-name lookup and cannot return null for an unknown name.
	 */
	@SuppressWarnings("unchecked")
	public synchronized FrmDataObj getFrmDataObjForNodeId(String nodeId) {
		// 获取上流组件的输出
		Map<String, BlockingQueue<FrmDataObj>> resListMap = (Map<String, BlockingQueue<FrmDataObj>>) get("_result_list_map");
		if (resListMap.get(nodeId) == null || resListMap.get(nodeId).isEmpty()) {
			return null;
		}

		FlowInfo flowInfo = (FlowInfo) get("_flow_info");
		Map<String, List<BaseConnector>> descConnMap = flowInfo
				.getDescConnMap();
		List<BaseConnector> descConnList = descConnMap.get(nodeId);

		if (descConnList != null && descConnList.size() == 1
				&& descConnList.get(0).getConnType() == 2) {
			try {
				return resListMap.get(nodeId).take();
			} catch (InterruptedException e) {
				e.printStackTrace();
				return null;
			}
		} else {
			FrmDataObj obj = resListMap.get(nodeId).peek();

			return obj;
		}
	}

	/**
	 * 异步组件才有用
	 * 
	 * @param component
	 */
	@Override
	@Deprecated
	public void reporStatus(Component component, String info) {

	}

	/**
	 * 获取当前化目录路径
	 */
	@Override
	public String getCurrentDirPath(Component component) {
		TaskVO flowTask = (TaskVO) get("_flow_task_vo");
		String flowId = flowTask.getFlow_id();
		String flowInsId = flowTask.getFlow_ins_id();
		String taskId = flowTask.getTask_id();
		String comId = getCurrentNodeID(component);

		// Both branches produce component_files/flowId/flowInsId/taskId/componentId/ with a
		// trailing separator; for flow f1, instance i1, task t1 and component c1 the production
		// path is GFRAME_DIR_TEMP + component_files/f1/i1/t1/c1/. In debug mode the root is temp
		// under the CATALINA_BASE environment variable.
		String dir = null;
		if (AbstractDebugFlow.DEBUG_FLAG) {
			dir = System.getenv("CATALINA_BASE") + SysEnvVar.SYS_FILE_SPARATOR
					+ "temp" + SysEnvVar.SYS_FILE_SPARATOR + "component_files"
					+ SysEnvVar.SYS_FILE_SPARATOR + flowId
					+ SysEnvVar.SYS_FILE_SPARATOR + flowInsId
					+ SysEnvVar.SYS_FILE_SPARATOR + taskId
					+ SysEnvVar.SYS_FILE_SPARATOR + comId
					+ SysEnvVar.SYS_FILE_SPARATOR;
		} else {
			dir = SysEnvVar.GFRAME_DIR_TEMP + "component_files"
					+ SysEnvVar.SYS_FILE_SPARATOR + flowId
					+ SysEnvVar.SYS_FILE_SPARATOR + flowInsId
					+ SysEnvVar.SYS_FILE_SPARATOR + taskId
					+ SysEnvVar.SYS_FILE_SPARATOR + comId
					+ SysEnvVar.SYS_FILE_SPARATOR;
		}

		// The directory is created on demand, so callers can write into the returned path at once;
		// the result of mkdirs is not checked.
		File df = new File(dir);
		if (!df.exists()) {
			df.mkdirs();
		}

		return dir;
	}

	/**
	 * 获取流程实例ID
	 */
	@Override
	public String getFlowInstanceID() {
		TaskVO flowTask = (TaskVO) get("_flow_task_vo");
		String flowInsId = flowTask.getFlow_ins_id();
		return flowInsId;
	}

	/**
	 * 获取任务ID
	 */
	@Override
	public String getTaskID() {
		TaskVO flowTask = (TaskVO) get("_flow_task_vo");
		String taskId = flowTask.getTask_id();
		return taskId;
	}

	/**
	 * 获取当前组件ID
	 */
	@Override
	public String getCurrentNodeID(Component component) {
		// Matches with == on the component instance, so an equal but different object is not
		// found; when nothing matches the empty string is returned, and the methods that call this
		// then build paths and keys with an empty id.
		Map<String, ComponentProxy> cpMap = (Map<String, ComponentProxy>) get("_component_proxy_map");

		Iterator it = cpMap.values().iterator();
		while (it.hasNext()) {
			ComponentProxy cp = (ComponentProxy) it.next();
			if (component == cp.getComponent()) {
				return cp.getId();
			}
		}

		return "";
	}

	/**
	 * 获取组件的配置文件。如果文件不存在，则返回空 注意：组件不应向此文件写入任何内容
	 * 
	 * @param fileName
	 * @return
	 */
	@Override
	public File getConfigFile(Component component, String fileName) {
		String dirPath = "";

		// 获取组件类型相关信息
		Map<String, ComponentProxy> cpMap = (Map<String, ComponentProxy>) get("_component_proxy_map");
		// The first proxy holding this exact instance decides the directory; if none matches,
		// dirPath stays empty.
		for (ComponentProxy cp : cpMap.values()) {
			if (component == cp.getComponent()) {
				ComponentManager componentManager = ComponentManager
						.getComponentManager(true);

				dirPath = componentManager.getComponentDirPath(cp.getName());
				break;
			}
		}

		File dir = new File(dirPath);

		File[] files = dir.listFiles();
		if (files == null) {
			return null;
		}
		// Only the direct children of the component directory are searched, and the name must
		// match exactly, case included.
		for (File file : files) {
			if (fileName.equals(file.getName())) {
				return file;
			}
		}
		return null;
	}

	/**
	 * 获取计划ID
	 * 
	 * @return
	 */
	@Override
	public String getFlowID() {
		TaskVO flowTask = (TaskVO) get("_flow_task_vo");
		String flowId = flowTask.getFlow_id();
		return flowId;
	}

	/**
	 * 获取上游组件的直接输入数据
	 */
	@Override
	public synchronized List<FrmDataObj> getDirectInputList(Component component) {
		// 获取当前组件ID
		String nodeId = getCurrentNodeID(component);

		FlowInfo flowInfo = (FlowInfo) get("_flow_info");
		Map<String, List<BaseConnector>> srcConnMap = flowInfo
				.getSrcConnMap();
		// srcConnMap is keyed by the current node, and each connector's source component is read
		// below, so this list is the node's incoming edges.
		List<BaseConnector> connList = srcConnMap.get(nodeId);
		if (connList == null || connList.size() == 0) {
			return null;
		}

		List<FrmDataObj> list = new ArrayList<FrmDataObj>();
		// Each upstream node contributes at most one object under the consume-or-peek rule of
		// getFrmDataObjForNodeId; upstreams with no data are skipped, so the list can be shorter
		// than the connector list or empty. This nested synchronized call works because the
		// monitor is re-entrant.
		for (BaseConnector conn : connList) {
			FrmDataObj data = getFrmDataObjForNodeId(conn.getSrcComponentID());
			if (data != null) {
				list.add(data);
			}
		}
		return list;
	}

	/**
	 * flowLogger caches the task logger after the first getFlowTaskLogger call; logMap caches
	 * component loggers by node id and also holds the task logger under the task id.
	 */
	private Logger flowLogger = null;
	private Map<String, Logger> logMap = new HashMap<String, Logger>();

	/**
	 * 获取自定义的日志
	 * 
	 * @param component
	 * @param logFilePreName
	 *            日志加前缀
	 * @return
	 */
	public synchronized Logger getSpecifiedLogger(Component component,
			String logFilePreName) {
		// 获取传参
		String componentId = getCurrentNodeID(component);
		String flowId = getFlowID();
		String flowInsId = getFlowInstanceID();
		String taskId = getTaskID();
		String componentName = getCurrentNodeName(component);

		// Unlike getLogger, nothing here is cached: each call asks FlowLoggerFactory again, with
		// the level from the component_log_level setting, or info if that setting is missing,
		// blank or unreadable.
		String level = "info";
		try {// 级别
			DCUtil dcUtil = DCFactory.getDcUtil();
			CoreDataVO coreDataVO = dcUtil.getCoreData();
			String levelStr = (String) coreDataVO.getCfgAdvanced().get(
					"component_log_level");
			if (levelStr != null && !"".equals(levelStr)) {
				level = levelStr.trim();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		Logger logger = FlowLoggerFactory.getComponentSpecifiedLogger(flowId,
				flowInsId, taskId, componentId, componentName,
				getFlowTaskLogger(), level, logFilePreName);
		return logger;
	}

	/**
	 * 获取组件日志
	 * 
	 * @param component
	 * @return
	 */
	@Override
	public synchronized Logger getLogger(Component component) {
		// 获取传参
		String componentId = getCurrentNodeID(component);
		// A cached logger is returned before any configuration is read, so later configuration
		// changes do not reach a component that already has one.
		if (logMap.get(componentId) != null) { // 有缓存，直接返回
			return logMap.get(componentId);
		}
		String flowId = getFlowID();
		String flowInsId = getFlowInstanceID();
		String taskId = getTaskID();
		String componentName = getCurrentNodeName(component);

		Logger logger = null;
		if (taskId.startsWith("debug_")) {
			// 调试
			StringBuffer comSb = new StringBuffer();
			// This reads the buffer that getFlowTaskLogger stored under debug_log_ plus the task
			// id; if that method has not yet run for this context, the lookup yields null.
			StringBuffer flowSb = (StringBuffer) get("debug_log_" + taskId);
			logger = FlowLoggerFactory.getDebugComponentLogger(componentId,
					taskId, comSb, flowSb);

			// The component's own debug output buffer is published under debug_log_ plus the node
			// id, so it can be read from the map later.
			put("debug_log_" + componentId, comSb);
		} else {
			String level = "info";
			String logkafkaurl = "10.31.2.45:9094";
			String logkafka2Zkurl = null;
			String logKafkaSendFlag = "false";
			// The settings are read in order (level, logkafka2Zkurl, logkafkaurl, logKafkaSend);
			// if one step throws, the values already set are kept and the later ones keep their
			// initial values. A missing key replaces the initial value with null, because the
			// assignment is not guarded.
			try {
				// 级别
				DCUtil dcUtil = DCFactory.getDcUtil();
				CoreDataVO coreDataVO = dcUtil.getCoreData();
				String levelStr = (String) coreDataVO.getCfgAdvanced().get(
						"component_log_level");
				if (levelStr != null && !"".equals(levelStr)) {
					level = levelStr.trim();
				}

				// logkafka2Zkurl
				logkafka2Zkurl = (String) coreDataVO.getCfgAdvanced().get(
						"logkafka2Zkurl");

				// logkafkaurl
				logkafkaurl = (String) coreDataVO.getCfgAdvanced().get(
						"logkafkaurl");
				if (logkafkaurl != null && !"".equals(logkafkaurl)) {
					// A non-blank address is turned into a key=value line; for example a
					// configured value of host:9094 becomes bootstrap.servers=host:9094.
					logkafkaurl = "bootstrap.servers="+logkafkaurl.trim();
				}

				// logKafkaSend
				logKafkaSendFlag = (String) coreDataVO.getCfgAdvanced().get(
						"logKafkaSend");
				if (logKafkaSendFlag != null && !"".equals(logKafkaSendFlag)) {
					logKafkaSendFlag = logKafkaSendFlag.trim();
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

			logger = FlowLoggerFactory.getComponentLogger(flowId, flowInsId,
					taskId, componentId, componentName, getFlowTaskLogger(),
					level, logkafkaurl, logKafkaSendFlag, logkafka2Zkurl);
		}

		logMap.put(componentId, logger);

		return logger;
	}

	/**
	 * 获取任务日志
	 * 
	 * @return
	 */
	public synchronized Logger getFlowTaskLogger() {
		// The task logger is built once per context; every later call, including the ones made
		// from getLogger and getSpecifiedLogger, gets the same instance.
		if (flowLogger != null) {
			return flowLogger;
		}
		// 获取传参
		String flowId = getFlowID();
		String flowInsId = getFlowInstanceID();
		String taskId = getTaskID();

		String logKey = "flow_" + taskId;
		Logger logger = null;
		if (taskId.startsWith("debug_")) {
			// 调试
			StringBuffer flowSb = new StringBuffer();
			logger = FlowLoggerFactory.getDebugLogger(
					logKey, flowSb);

			// The buffer is kept under debug_log_ plus the task id, which is the key getLogger
			// reads to link component debug output to the flow's buffer.
			put("debug_log_" + taskId, flowSb);
		} else {
			FlowInfo flowInfo = (FlowInfo) get("_flow_info");
			// Flow type 1 gets a time-based logger whose file prefix ends in taskId_ and whose
			// retention comes from active_flow_log_save_hour_num (72 when the read fails). Any
			// other type gets a size-based logger writing taskId.log.
			if (flowInfo.getFlowType() == 1) {
				String level = "info";
				String hourNumStr = "72";
				try {
					// 级别
					DCUtil dcUtil = DCFactory.getDcUtil();
					CoreDataVO coreDataVO = dcUtil.getCoreData();
					String levelStr = (String) coreDataVO.getCfgAdvanced().get(
							"component_log_level");
					if (levelStr != null && !"".equals(levelStr)) {
						level = levelStr.trim();
					}

					// 保存小时
					hourNumStr = (String) coreDataVO.getCfgAdvanced().get(
							"active_flow_log_save_hour_num");
				} catch (Exception e) {
					e.printStackTrace();
				}

				String logPath = FlowLoggerFactory.getLogPath(flowId,
						flowInsId, taskId) + taskId + "_";

				logger = FlowLoggerFactory.getLoggerUseTime(logKey, logPath,
						level, hourNumStr);
			} else {
				String level = "info";
				try {
					// 级别
					DCUtil dcUtil = DCFactory.getDcUtil();
					CoreDataVO coreDataVO = dcUtil.getCoreData();
					String levelStr = (String) coreDataVO.getCfgAdvanced().get(
							"component_log_level");
					if (levelStr != null && !"".equals(levelStr)) {
						level = levelStr.trim();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				String logPath = FlowLoggerFactory.getLogPath(flowId,
						flowInsId, taskId) + taskId + ".log";
				logger = FlowLoggerFactory.getLoggerUseSize(logKey, logPath,
						level);
			}

		}

		logMap.put(taskId, logger);
		flowLogger = logger;

		return logger;
	}

	@Override
	public String getCurrentNodeName(Component component) {
		// Same identity scan as getCurrentNodeID; here the node's display name is returned, or the
		// empty string if no proxy matches.
		Map<String, ComponentProxy> cpMap = (Map<String, ComponentProxy>) get("_component_proxy_map");

		Iterator it = cpMap.values().iterator();
		while (it.hasNext()) {
			ComponentProxy cp = (ComponentProxy) it.next();
			if (component == cp.getComponent()) {
				return cp.getNodeName();
			}
		}

		return "";
	}

	@Override
	public String getCurrentNodeObjectName(Component component) {
		// Identity scan returning the proxy's object name, or the empty string when the component
		// is not registered.
		Map<String, ComponentProxy> cpMap = (Map<String, ComponentProxy>) get("_component_proxy_map");

		Iterator it = cpMap.values().iterator();
		while (it.hasNext()) {
			ComponentProxy cp = (ComponentProxy) it.next();
			if (component == cp.getComponent()) {
				return cp.getObjectName();
			}
		}

		return "";
	}

	@Override
	public String getCurrentNodeType(Component component) {
		// Identity scan returning the proxy's getName value, which getConfigFile also uses to find
		// the component directory; the empty string when nothing matches.
		Map<String, ComponentProxy> cpMap = (Map<String, ComponentProxy>) get("_component_proxy_map");

		Iterator it = cpMap.values().iterator();
		while (it.hasNext()) {
			ComponentProxy cp = (ComponentProxy) it.next();
			if (component == cp.getComponent()) {
				return cp.getName();
			}
		}

		return "";
	}

	/**
	 * 根据最大长度获取流水线数据
	 * 
	 * @param component
	 * @param maxRecordNum
	 * @param waitFlag
	 * @return
	 */
	@SuppressWarnings("unchecked")
	@Override
	public synchronized List<FrmDataObj> getChannlInputList(Component component,
			int maxRecordNum, boolean waitFlag) {
		// 获取当前组件ID
		String nodeId = getCurrentNodeID(component);

		Map<String, BlockingQueue<FrmDataObj>> resListMap = (Map<String, BlockingQueue<FrmDataObj>>) get("_result_list_map");

		List<FrmDataObj> list = new ArrayList<FrmDataObj>();
		BlockingQueue<FrmDataObj> rl = resListMap.get(nodeId);

		try {
			// With waitFlag set, this blocks until exactly maxRecordNum records arrive. It holds
			// this context's lock the whole time, so every other synchronized method of this
			// context waits too.
			if (waitFlag) {
				for (int i = 0; i < maxRecordNum; i++) {
					list.add(rl.take());
				}

				return list;
			}

			// 只能获取现有的内容
			int num = rl.size();
			if (num >= maxRecordNum) {
				for (int i = 0; i < maxRecordNum; i++) {
					list.add(rl.take());
				}

				return list;
			}

			for (int i = 0; i < num; i++) {
				list.add(rl.take());
			}

			return list;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return list;
	}

	/**
	 * 获取流水线数据.始终不等待
	 */
	@Override
	public List<FrmDataObj> getChannlInputList(Component component,
			int maxRecordNum) {
		return getChannlInputList(component, maxRecordNum, false);
	}

	/**
	 * 输出测试数据。生产环境下为空操作
	 * 
	 * @param component
	 * @param info
	 */
	@Override
	public void debugInfo(Component component, String info) {
		if (AbstractDebugFlow.DEBUG_FLAG) {
			AbstractDebugFlow.reportResult(getTaskID(),
					getCurrentNodeID(component), info);
		}
	}

	private static final String TASK_POLICY_LABEL = "TASK_POLICY";
	private static final String CONN_STATUS_LABEL = "CONN_STATUS";
	private static final String SYS_ALARM_LABEL = "sysalarm";

	private static final String SYS_ALARM_120_LABEL = "sysalarm120";

	private static final String POLICY_Q_NAME = "REMOTE://POLICY_Q";
	private static final String CONN_STATUS_Q_NAME = "REMOTE://CONN_STATUS_Q";

	/**
	 * 发送message
	 * 
	 * @param label
	 * @param msg
	 */
	@Override
	public void sendMessage(String label, String msg) {
		// A blank label is rejected before anything else.
		if (StringUtils.isBlank(label)) {
			throw new IllegalArgumentException("label is null or empty");
		}
		// The two alarm labels are matched case-insensitively and dropped silently, before the
		// message is validated, so an empty or non-JSON message with these labels does not throw.
		if (label.equalsIgnoreCase(SYS_ALARM_LABEL)
				|| label.equalsIgnoreCase(SYS_ALARM_120_LABEL)) {
			return;
		}

		if (StringUtils.isBlank(msg)) {
			throw new IllegalArgumentException("msg is null or empty");
		}

		if (!JSONUtil.isValidJSON(msg)) {
			throw new IllegalArgumentException("msg is not valid json, msg: "
					+ msg);
		}

		LOG.debug("send message, label: " + label + ", msg: " + msg);

		// The switch compares exactly, so a label such as task_policy, which differs only in case,
		// falls to the default and throws.
		switch (label) {
		case TASK_POLICY_LABEL:
			ZKControllerManager.sendJSON(POLICY_Q_NAME, msg);
			break;
		case CONN_STATUS_LABEL:
			ZKControllerManager.sendJSON(CONN_STATUS_Q_NAME, msg);
			break;
		default:
			throw new IllegalArgumentException("unkow label type: " + label);
		}
	}

	public static void main(String[] args) {
		// The label matches sysalarm120 case-insensitively, so this call returns from sendMessage
		// without validating or sending anything.
		new FlowContext()
				.sendMessage("Sysalarm120", "{\"policyId\": \"1234654321\"}");
	}

	/**
	 * 发送message
	 * 
	 * @param msg
	 *            GMsg
	 */
	@Override
	public void sendMessage(GMsg msg) {
		// Unlike the label-based overload, no validation is done here; the message is handed
		// directly to DataCenterProcesser.
		DataCenterProcesser.addGMsg(msg);
	}

	/**
	 * 预测判断内存是否够用;目前为空操作
	 * 
	 * @param component
	 * @param memSize
	 */
	@Override
	public boolean hasEnoughMem(Component component, long memSize) {
		// Always reports enough memory, whatever size is asked for.
		return true;
	}

	/**
	 * 获取当前节点文件path
	 * 
	 * @param component
	 * @return
	 */
	@Override
	public String getFlowNodePath(Component component) {
		FlowInfo flowInfo = (FlowInfo) get("_flow_info");
		String flowFilePathTemp = flowInfo.getFlowFilePath();

		File flowXmlFile = new File(flowFilePathTemp);

		String flowNodePath = null;

		// Returns null when the flow file does not exist. Otherwise the node id is appended to the
		// file's parent directory, adding a separator only when the parent does not already end
		// with one; for parent /flows/a and node n1 the result is /flows/a followed by the
		// separator and n1.
		if (flowXmlFile.exists()) {
			flowNodePath = flowXmlFile.getParent().endsWith(
					SysEnvVar.SYS_FILE_SPARATOR) ? flowXmlFile.getParent()
					+ getCurrentNodeID(component) : flowXmlFile.getParent()
					+ SysEnvVar.SYS_FILE_SPARATOR + getCurrentNodeID(component);
		}

		return flowNodePath;
	}

	/**
	 * One-way flag: set to true by setTempDaemon, with no method to reset it.
	 */
	private boolean isTempDaemon = false;

	/**
	 * 设置为临时常驻后台任务标识;此标识一旦设置无法撤销。
	 */
	public void setTempDaemon() {
		this.isTempDaemon = true;
	}

	@Override
	public boolean isTempDaemon() {
		return isTempDaemon;
	}

	private boolean tempDaemonStopFlag = false;

	/**
	 * 停止临时常驻流程
	 */
	@Override
	public void stopTempDaemonFlow(Component component, long timeout) {
		// Only the first call for this context does anything; the flag is set before the work is
		// done, so later calls return at once even if the first one fails.
		if (tempDaemonStopFlag) {
			return;
		}
		tempDaemonStopFlag = true;

		TaskVO flowTask = (TaskVO) get("_flow_task_vo");
		String comID = getCurrentNodeID(component);

		// The cast requires the task's workflow to be a MixedWorkFlow, otherwise a
		// ClassCastException is thrown.
		MixedWorkFlow workFlow = (MixedWorkFlow) flowTask.getWorkFlow();

		// A timeout of zero or less is replaced by 30 * 1000 = 30000 milliseconds.
		if (timeout <= 0) {
			timeout = 30 * 1000;
		}

		workFlow.stopTempDaemonFlow(comID, timeout);
	}

	public TaskVO getTask() {
		// Takes the oldest queued task, or null when none is queued.
		return getTaskVo();
	}

	public TaskVO peekTaskVo() {
		// Looks at the same element getTask would return without removing it.
		return ftQ.peekLast();
	}

	public void setTask(TaskVO task) {
		addTaskVo(task);
	}

	@Override
	public void setSubTaskVO(String task_id, String flow_ins_id,
			String flow_id, PolicyVO policyvo, Component component,
			TaskRunnable taskRunnable) {
		// The sub-task is only queued with FlowTaskManager and this method returns without a
		// result; setSubTaskVOSync builds the same object but waits for processSubTaskVo to return
		// a Result.
		SubTaskVO subTaskVO = new SubTaskVO();
		subTaskVO.setTask_id(task_id);
		subTaskVO.setFlow_id(flow_id);
		subTaskVO.setFlow_ins_id(flow_ins_id);
		subTaskVO.setComponent(component);
		subTaskVO.setTaskRunnable(taskRunnable);
		subTaskVO.setPolicyvo(policyvo);

		FlowTaskManager.addFlowTask(subTaskVO);
	}

	@Override
	public Result setSubTaskVOSync(String task_id, String flow_ins_id,
			String flow_id, PolicyVO policyvo, Component component,
			TaskRunnable taskRunnable) {
		SubTaskVO subTaskVO = new SubTaskVO();
		subTaskVO.setTask_id(task_id);
		subTaskVO.setFlow_id(flow_id);
		subTaskVO.setFlow_ins_id(flow_ins_id);
		subTaskVO.setComponent(component);
		subTaskVO.setTaskRunnable(taskRunnable);
		subTaskVO.setPolicyvo(policyvo);

		// The caller's thread runs or waits for the sub-task here and gets its Result directly.
		Result result = FlowTaskManager.processSubTaskVo(subTaskVO);

		return result;
	}

	/**
	 * Holds the most recent setResult value until getResult reads and clears it.
	 */
	private String resultJson = null;

	@Override
	public String getMyIP() {
		return DCFactory.getIp();
	}

	@Override
	public void setResult(String json) {
		this.resultJson = json;
	}

	public String getResult() throws InterruptedException {
		// Read-and-clear: a second call returns null until setResult is called again.
		String result = null;
		result = this.resultJson;
		this.resultJson = null;

		return result;
	}

}

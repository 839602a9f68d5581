/*
 * Tracks each flow task around its run and records per-component results. At process start it
 * prepares the log directory, reports the task as running unless in debug mode, registers the task
 * and publishes the shared map of result queues. For each triggered node it may create and
 * initialise the component, then executes it, queues any output and writes a status either to the
 * debug reporter or as a ".result" file. Condition edges run the connector's script on the source
 * component's status. At completion it cleans proxy components, deregisters the task, reports the
 * final status and writes default files for silent components. beforeProcessStarted must run
 * first, since it sets localPath and log, which the other methods use.
 */
package com.welrarix.gframe.executor.listener;

import com.welrarix.gframe.executor.data.FrmDataObj;
import com.welrarix.gframe.executor.data.FrmString;
import com.welrarix.gframe.executor.data.Result;
import com.welrarix.gframe.executor.debug.AbstractDebugFlow;
import com.welrarix.gframe.executor.flow.FlowContext;
import com.welrarix.gframe.executor.log.FlowLoggerFactory;
import com.welrarix.gframe.executor.model.Component;
import com.welrarix.gframe.executor.model.ComponentExecuteException;
import com.welrarix.gframe.executor.model.ComponentManager;
import com.welrarix.gframe.executor.model.ComponentProxy;
import com.welrarix.gframe.executor.process.FlowTaskManager;
import com.welrarix.gframe.executor.process.TaskStatusSender;
import com.welrarix.gframe.executor.process.zk.ZKUtil;
import com.welrarix.gframe.monitor.MemoryMonitor;
import com.welrarix.gframe.monitor.TaskMemoryCache;
import com.welrarix.gframe.util.StringUtil;
import com.welrarix.gframe.vo.TaskStatusVO;
import com.welrarix.gframe.vo.TaskVO;
import com.welrarix.script.Script;

import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;

public class SimpleFlowListener implements FlowListener {

	/**
	 * Must be set through setFlowContext before any event arrives, because every event method
	 * reads task data from it.
	 */
	private FlowContext ctx;


	public void setFlowContext(FlowContext ctx) {
		this.ctx = ctx;
	}

	/**
	 * Result queues keyed by component id. This same map instance is placed in the context as
	 * "_result_list_map", so other readers see the queues added later.
	 */
	private Map<String, BlockingQueue<FrmDataObj>> resListMap = new ConcurrentHashMap<String, BlockingQueue<FrmDataObj>>();
	/**
	 * Set in beforeProcessStarted and used as the plain text prefix of every result file path.
	 */
	private String localPath = "";
	
	/**
	 * Stays null until beforeProcessStarted assigns the flow-task logger.
	 */
	private Logger log = null;

	@Override
	public void beforeProcessStarted(ProcessStartedEvent e) throws Exception {
		// The directory is created up front so that later result file writes have a place to go.
		localPath = FlowLoggerFactory.getLogPath(ctx.getFlowID(), ctx.getFlowInstanceID(), ctx.getTaskID());
		File dir = new File(localPath);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		
		log = ctx.getFlowTaskLogger();
		log.debug("----流程开始执行----");
		// The task VO under "_flow_task_vo" drives status reports here, and every later event
		// reads the same key.
		TaskVO flowTask = (TaskVO) ctx.get("_flow_task_vo");
		//非调试模式
		if(!AbstractDebugFlow.DEBUG_FLAG){
			// Result 1 with this description marks the task as running, and the executor id comes
			// from ZKUtil.getCurrentNodeName().
			TaskStatusVO tv = new TaskStatusVO();
			tv.setTaskid(flowTask.getTask_id());
			tv.setFlow_ins_id(flowTask.getFlow_ins_id());
			tv.setResult(1);
			tv.setDescription("正在执行");
			tv.setExcutor_id(ZKUtil.getCurrentNodeName());
			tv.setUpdate_time(System.currentTimeMillis());
			tv.setFlowType("execute");
			TaskStatusSender.addTaskStatus(tv);
			tv.addSubFlowInfo(flowTask);
			log.debug("发送任务状态[" + flowTask.getTask_id() + "]正在执行");
		}
		// Registration happens in debug mode too, and afterProcessCompleted removes the task
		// again.
		FlowTaskManager.addNormalFlowList(flowTask);
		ctx.put("_result_list_map", resListMap);
	}

	@Override
	public void afterProcessCompleted(ProcessCompletedEvent e) throws Exception {
		
		Map<String, ComponentProxy> cpMap = (Map<String, ComponentProxy>) 
			ctx.get("_component_proxy_map");
		for (ComponentProxy c : cpMap.values()) {
			//处理代理元件执行结束后的清理工作
			if (c.getComponentType() == 3 && c.isProxy()) {
				// Only type-3 proxies are cleaned here, because other components are cleaned right
				// after execution in beforeNodeTriggered for non-standing tasks.
				ctx.getLogger(c.getComponent()).debug("------------------准备执行元件clean方法");
				Logger lgr = ctx.getLogger(c.getComponent());
				String logKey = c.getId() + "_" + ctx.getTaskID();
				// A failed clean is logged and its result file is renamed to status -1. The loop
				// then goes on with the next proxy.
				try {
					c.clean();
				} catch (Exception e1) {
					lgr.error("原件[" + c.getName() + "]ID[" + c.getId() + "]执行清理出错", e1);
					updateComponentStatusLocal(c.getId(), -1);
				}
				// The component appender is removed whether or not clean threw.
				FlowLoggerFactory.removeComponentAppender(lgr, logKey);
			}
		}
		
		// "-1" means an error and "-2" a timeout. Any other value, including null, is reported as
		// finished.
		String _flow_exe_status = (String)ctx.get("_flow_exe_status");
		TaskVO flowTask = (TaskVO) ctx.get("_flow_task_vo");
		
		FlowTaskManager.removeNormalFlowList(flowTask);
		FlowTaskManager.removeActiveTask(flowTask);
		TaskMemoryCache.removeTaskMemInfo(flowTask.getTask_id());
		
		if(AbstractDebugFlow.DEBUG_FLAG){
			AbstractDebugFlow.reportNodeStatus(flowTask.getTask_id(),
					new String[]{"debug_finish","0"}); 
		}
		
		// Outside debug mode the status is always sent. In debug mode it is sent only if
		// normalFlowListContainsTask still reports the task after the removal above.
		if(!AbstractDebugFlow.DEBUG_FLAG || FlowTaskManager.normalFlowListContainsTask(flowTask)){
					
			if("-1".equals(_flow_exe_status)){
				TaskStatusVO tv = new TaskStatusVO();
				tv.setTaskid(flowTask.getTask_id());
				tv.setFlow_ins_id(flowTask.getFlow_ins_id());
				tv.setResult(-1);
				if(ctx.containsKey("_flow_exe_exception_msg")){
					String _flow_exe_exception_msg = (String) ctx.get("_flow_exe_exception_msg");
					// Long messages are cut to 200 characters, so a 350-character message keeps
					// its first 200. A null message is concatenated as "null".
					if(StringUtils.isNotBlank(_flow_exe_exception_msg) && _flow_exe_exception_msg.length() > 200 ){
						_flow_exe_exception_msg = _flow_exe_exception_msg.substring(0,200);
					}
					tv.setDescription("执行异常结束，"+_flow_exe_exception_msg);
				}else{
					tv.setDescription("执行异常结束");
				}
				tv.setExcutor_id(ZKUtil.getCurrentNodeName());
				tv.setUpdate_time(System.currentTimeMillis());
				tv.setFlowType("execute");
				tv.addSubFlowInfo(flowTask);
				TaskStatusSender.addTaskStatus(tv);				
				log.debug("发送任务状态[" + flowTask.getTask_id() + "]执行异常");
			}else if("-2".equals(_flow_exe_status)){
								
				TaskStatusVO tv = new TaskStatusVO();
				tv.setTaskid(flowTask.getTask_id());
				tv.setFlow_ins_id(flowTask.getFlow_ins_id());
				// A timeout uses the same result -1 as an error and differs only in its
				// description.
				tv.setResult(-1);
				tv.setDescription("执行超时");
				tv.setExcutor_id(ZKUtil.getCurrentNodeName());
				tv.setUpdate_time(System.currentTimeMillis());
				tv.setFlowType("execute");
				tv.addSubFlowInfo(flowTask);
				TaskStatusSender.addTaskStatus(tv);
				log.debug("发送任务状态[" + flowTask.getTask_id() + "]执行异常（执行超时）");
				
			}else{
				TaskStatusVO tv = new TaskStatusVO();
				tv.setTaskid(flowTask.getTask_id());
				tv.setFlow_ins_id(flowTask.getFlow_ins_id());
				// Result 2 marks normal completion.
				tv.setResult(2);
				tv.setDescription("执行完毕");
				tv.setExcutor_id(ZKUtil.getCurrentNodeName());
				tv.setUpdate_time(System.currentTimeMillis());
				tv.setFlowType("execute");
				tv.addSubFlowInfo(flowTask);
				TaskStatusSender.addTaskStatus(tv);				
				log.debug("发送任务状态[" + flowTask.getTask_id() + "]执行完毕");
			}
			
		}
		
		FlowTaskManager.activeStopTask();
		// This must run before the appender is removed, because write failures are logged through
		// log.
		writeDefaultComponentStatusLocal();
		
		log.debug("----流程执行完毕----");
        FlowLoggerFactory.removeAppender(log);
		
	}

	
	@Override
	public void beforeNodeTriggered(NodeTriggeredEvent e) throws Exception {
		// The start time is captured before any work, and it ends up in both the result file name
		// and its content.
		long startTime = System.currentTimeMillis();
		String startTimeStr = StringUtil.Date2String(new Date(startTime));
		TaskVO flowTask = (TaskVO) ctx.get("_flow_task_vo");
		ComponentProxy cp = null;
		try {
			if ("start".equals(e.getNode().getId()) || "end".equals(e.getNode().getId())) {
				return;//开始节点和结束节点忽略不处理
			}
			Map<String, ComponentProxy> cpMap = (Map<String, ComponentProxy>) 
				ctx.get("_component_proxy_map");
			cp = cpMap.get(e.getNode().getId());
			log.debug("*************元件[" + cp.getName() + "]ID[" + cp.getId() + "]开始执行");
			
			// For a "standing" task whose proxy isProxy, the component from an earlier init is
			// reused with no new queue. Otherwise a new component is created, given a fresh queue
			// and initialised with its XML.
			if (!"standing".equals(flowTask.getPolicyvo().getPolicy_type())
				|| !cp.isProxy()) {
				String componentName = e.getNode().getName();
				ComponentManager componentManager = ComponentManager.getComponentManager(true);
				Class<?> clazz = componentManager.getClass(componentName);
				log.debug("元件[" + componentName + "]class[" + clazz.getName() + "]初始化");
				// The component is created by reflection through its no-argument constructor.
				Component com = (Component) componentManager.getClass(componentName).newInstance();
				cp.setComponent(com);
				// A new queue replaces any earlier one for this id, so unread outputs from a
				// previous run drop out of the map. When the queue is full, put blocks.
				BlockingQueue<FrmDataObj> queue = new ArrayBlockingQueue<FrmDataObj>(100000);
				resListMap.put(cp.getId(), queue);
				Map<String, String> cpXmlMap = (Map<String, String>) 
					ctx.get("_component_xml_map");
				String xml = cpXmlMap.get(cp.getId());
				log.debug("加载元件xml=" + xml);
				ctx.getLogger(cp.getComponent()).debug("------------------准备执行元件init方法");
				cp.init(ctx, xml);
			}
			
			ctx.getLogger(cp.getComponent()).debug("------------------准备执行元件execute方法");
			Result result = null;
			// If execute throws, the cleanup below runs first and the exception then reaches the
			// outer catch blocks, which write status -1. If clean itself throws, that exception is
			// the one propagated.
			try {
				result = cp.execute(ctx);
			} catch (Exception ex) {
				//非常驻任务的非代理元件在此处执行清理
				if (!"standing".equals(flowTask.getPolicyvo().getPolicy_type()) 
					&& cp.getComponentType() != 3) {
					ctx.getLogger(cp.getComponent()).debug("------------------准备执行元件clean方法");
					Logger lgr = ctx.getLogger(cp.getComponent());
					String logKey = cp.getId() + "_" + flowTask.getTask_id();
					cp.clean();
					lgr.error("元件执行异常", ex);
					FlowLoggerFactory.removeComponentAppender(lgr, logKey);
				}
				
				throw ex;
			}
			// A null Result is replaced by a default with status Integer.MIN_VALUE and no output,
			// so the code below always has a Result.
			if (result == null) {
				result = new Result();
				result.setDescription("元件没有返回Result，系统使用默认状态");
				result.setResultStatus(Integer.MIN_VALUE);
				result.setOutputData(null);
			}
			FrmDataObj data = result.getOutputData();
			ctx.getLogger(cp.getComponent()).debug("元件[" + cp.getId() + "][" + cp.getNodeName() + 
				"]执行结果data=" + data);
			if (data != null) {
				// The put blocks if 100000 items are already waiting in this component's queue.
				resListMap.get(cp.getId()).put(data);
				ctx.getLogger(cp.getComponent()).debug("元件[" + cp.getId() + "][" + cp.getNodeName() + 
					"]将执行结果放入resListMap data=" + resListMap.get(cp.getId()).peek());
				
			}
			
			//非常驻任务的非代理元件在此处执行清理
			if (!"standing".equals(flowTask.getPolicyvo().getPolicy_type()) 
				&& cp.getComponentType() != 3) {
				ctx.getLogger(cp.getComponent()).debug("------------------准备执行元件clean方法");
				Logger lgr = ctx.getLogger(cp.getComponent());
				String logKey = cp.getId() + "_" + flowTask.getTask_id();
				cp.clean();
				FlowLoggerFactory.removeComponentAppender(lgr, logKey);
			}
			
			// The file name always carries status 2 on this path, while the content carries the
			// component's own status. For example, a null result gives "status:-2147483648" with
			// "output:null".
			String output = data == null ? "null" : data.getClass().getName();
			String endTimeStr = StringUtil.Date2String(new Date());
			String content = "startTime:" + startTimeStr + "\nendTime:" + endTimeStr + "\nstatus:" + result.getResultStatus() + "\noutput:" + output + "\ndescription:" + result.getDescription();
			
			// In debug mode, status "2" and the content go to AbstractDebugFlow and no result file
			// is written.
			if(AbstractDebugFlow.DEBUG_FLAG){
				AbstractDebugFlow.reportNodeStatus(flowTask.getTask_id(),
					new String[]{cp.getId(),"2" }); 
				AbstractDebugFlow.reportResult(flowTask.getTask_id(), cp.getId(), content);
			}else{
				writeComponentStatusLocal(cp.getId(), 2, content, startTime, System.currentTimeMillis());
			}
			
			return;
			
		} catch (ComponentExecuteException ee) {
			ctx.getLogger(cp.getComponent()).error("元件执行出错,当前内存空闲率[" + MemoryMonitor.getFreePercent() + "],freeMemory:[" + Runtime.getRuntime().freeMemory() + 
					"],maxMemory=[" + Runtime.getRuntime().maxMemory() + "]", ee);
			log.error("元件[" + cp.getName() + "]ID[" + cp.getId() + "]执行出错,当前内存空闲率[" + MemoryMonitor.getFreePercent() + "],freeMemory:[" + Runtime.getRuntime().freeMemory() + 
					"],maxMemory=[" + Runtime.getRuntime().maxMemory() + "]", ee);
			String endTimeStr = StringUtil.Date2String(new Date());
			if (AbstractDebugFlow.DEBUG_FLAG) {
				AbstractDebugFlow.reportNodeStatus(flowTask.getTask_id(),
						new String[]{cp.getId(), "-1"}); 
			} else {
				writeComponentStatusLocal(cp.getId(), -1, "startTime:" + startTimeStr + "\nendTime:" + endTimeStr, startTime, System.currentTimeMillis());
			}
			throw ee;
		} catch (Exception ex) {
			ctx.getLogger(cp.getComponent()).error("元件执行出错", ex);
			log.error("元件[" + cp.getName() + "]ID[" + cp.getId() + "]执行出错", ex);
			String endTimeStr = StringUtil.Date2String(new Date());
			if (AbstractDebugFlow.DEBUG_FLAG) {
				AbstractDebugFlow.reportNodeStatus(flowTask.getTask_id(),
						new String[]{cp.getId(), "-1"}); 
			} else {
				writeComponentStatusLocal(cp.getId(), -1, "startTime:" + startTimeStr + "\nendTime:" + endTimeStr, startTime, System.currentTimeMillis());
			}
			throw ex;
		} catch (Error er) {
			ctx.getLogger(cp.getComponent()).error("元件执行出错", er);
			log.error("元件[" + cp.getName() + "]ID[" + cp.getId() + "]执行出错", er);
			String endTimeStr = StringUtil.Date2String(new Date());
			if (AbstractDebugFlow.DEBUG_FLAG) {
				AbstractDebugFlow.reportNodeStatus(flowTask.getTask_id(),
						new String[]{cp.getId(), "-1"}); 
			} else {
				writeComponentStatusLocal(cp.getId(), -1, "startTime:" + startTimeStr + "\nendTime:" + endTimeStr, startTime, System.currentTimeMillis());
			}
			throw new Exception(er);
		}
	}

	/**
	 * Intentionally empty, because all per-node work happens in beforeNodeTriggered.
	 */
	@Override
	public void afterNodeCompleted(NodeCompletedEvent e) throws Exception {
	}

	/**
	 * The edge is taken (true) when the source id has no proxy, the proxy has no result, or the
	 * connector has no script. Otherwise the script gets [resultStatus, taskTimeStr] and its text
	 * goes to Boolean.parseBoolean, so "TRUE" gives true and "1" gives false.
	 */
	@Override
	public boolean conditionExpressionTriggered(
			ConditionExpressionTriggeredEvent ctex) throws Exception {
		Connector conn = ctex.getConnector();
		
		Map<String, ComponentProxy> cpMap = (Map<String, ComponentProxy>) 
				ctx.get("_component_proxy_map");
		ComponentProxy cp = cpMap.get(conn.getSourceRef());

		if (cp == null) {
			return true;
		}
		Result result = cp.getResult();
		if (result == null) {
			return true;
		}

		Map<String, Script> scriptMap = (Map<String, Script>) 
			ctx.get("_script_map");
		if (scriptMap.get(conn.getId()) != null) {
			TaskVO flowTask = (TaskVO) ctx.get("_flow_task_vo");
			String time_ = flowTask.getTaskTimeStr();
			Object[] vars = new Object[] { result.getResultStatus(), time_ };
			Script script = scriptMap.get(conn.getId());
			Object obj = script.run(vars);
			return Boolean.parseBoolean(obj.toString());
		}

		return true;
	}
	
	/**
	 * Each component that never got a file gets status 0 with content "\n" and zero times, so
	 * component "c1" becomes "c1_0_0_0.result".
	 */
	private void writeDefaultComponentStatusLocal() {
		Map<String, ComponentProxy> cpMap = (Map<String, ComponentProxy>) 
			ctx.get("_component_proxy_map");
		for (ComponentProxy c : cpMap.values()) {
			if (!writeComStatusSet.contains(c.getId())) {
				writeComponentStatusLocal(c.getId(), 0, "\n", 0, 0);
			}
		}
	}

	/**
	 * Holds the ids of components that already have a result file, which lets
	 * writeDefaultComponentStatusLocal skip them.
	 */
	private Set<String> writeComStatusSet = new HashSet<String>();
	private void writeComponentStatusLocal(String componentId, int status, 
		String content, long startTime, long endTime) {
		//将有结果文件操作的元件ID加入Set
		writeComStatusSet.add(componentId);
		// For example, id "c1" with times 1000 and 1500 and status 2 gives localPath +
		// "c1_1000_1500_2.result". An existing file with the same name is overwritten.
		String resultFilePath = localPath + componentId + "_" + startTime + 
			"_" + endTime + "_" + status + ".result";
		FileWriter writer = null;
		try {
			writer = new FileWriter(resultFilePath, false);
			writer.write(content);
			writer.flush();
		} catch (IOException e) {
			// Write failures are only logged, so recording a result never makes the node fail.
			log.error("写入元件结果文件[" + resultFilePath + "]出错", e);
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				writer = null;
			}
		}
	}
	
	/**
	 * Renames a file whose name starts with the component id and ends in "result", replacing the
	 * status after the last underscore. For example, "c1_1000_1500_2.result" becomes
	 * "c1_1000_1500_-1.result".
	 */
	private void updateComponentStatusLocal(String componentId, int status) {
		File dir = new File(localPath);
		String [] fileNames = dir.list(new FilenameFilter(){

			@Override
			public boolean accept(File dir, String name) {
				if (name.startsWith(componentId) && name.endsWith("result")) {
					return true;
				}
				return false;
			}
		});
		String fileName = fileNames[0];
		String beforeName = fileName.substring(0, fileName.lastIndexOf("_") + 1);
		String newFileName = beforeName + status + ".result";
		new File(dir, fileName).renameTo(new File(dir, newFileName));
	}

	public static void main(String[] args) throws Exception {
		BlockingQueue<FrmDataObj> queue = new ArrayBlockingQueue<FrmDataObj>(100000);
		FrmDataObj frm = new FrmString("33333");
		queue.put(frm);
		System.out.println(queue.peek());
	}

}

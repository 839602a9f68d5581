/*
 * Runs one flow task from its node groups and stops it again. startProcess first fires each type-3
 * (static) group's start node through the listener, in sorted order. It then either runs a single
 * type-1 group once on a batch engine or switches to resident mode, where every remaining group
 * gets its own RealTimeProcessEngine and groups behind a ThreadSplitSubFlow component are cloned
 * per extra thread. All methods share the FlowContext ctx, reading keys such as "_flow_task_vo",
 * "_component_proxy_map" and "_flow_info", plus the engines list and the group-to-engine map. The
 * stop methods branch on flowType, and each one sets ctx to null when it finishes, so they are
 * meant to run after startProcess.
 */
package com.welrarix.gframe.executor.flow;

import com.welrarix.gframe.common.config.ConfigUtil;
import com.welrarix.gframe.executor.data.FrmDataObj;
import com.welrarix.gframe.executor.debug.AbstractDebugFlow;
import com.welrarix.gframe.executor.listener.Connector;
import com.welrarix.gframe.executor.listener.FlowListener;
import com.welrarix.gframe.executor.listener.Node;
import com.welrarix.gframe.executor.listener.NodeGroup;
import com.welrarix.gframe.executor.listener.NodeTriggeredEvent;
import com.welrarix.gframe.executor.listener.ProcessCompletedEvent;
import com.welrarix.gframe.executor.listener.ProcessStartedEvent;
import com.welrarix.gframe.executor.listener.ResidentFlowListener;
import com.welrarix.gframe.executor.model.BaseConnector;
import com.welrarix.gframe.executor.model.ComponentCleanException;
import com.welrarix.gframe.executor.model.ComponentProxy;
import com.welrarix.gframe.executor.model.TaskStopListener;
import com.welrarix.gframe.executor.process.FlowTaskManager;
import com.welrarix.gframe.executor.process.TaskStatusSender;
import com.welrarix.gframe.executor.process.zk.ZKUtil;
import com.welrarix.gframe.util.helper.SysHelper;
import com.welrarix.gframe.vo.TaskStatusVO;
import com.welrarix.gframe.vo.TaskVO;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * description:混合工作流
 */
public class MixedWorkFlow implements WorkFlow {

	private static Log log = LogFactory.getFactory().getInstance(MixedWorkFlow.class);
	
	/**
	 * Shared by every instance. The static block at the end of the class fills it from the config
	 * key "Executor.workFlowEngine" (default "concurrent"). startProcess reads it only on the
	 * one-shot path, and any value other than "serial" ends up on concurrentProcess.
	 */
	public static String workFlowEngine="concurrent";
	/**
	 * startProcess calls this before anything else, so addEventListener must run first. In
	 * resident mode it is also cast to ResidentFlowListener to initialise components.
	 */
	private FlowListener listener;
	
	/**
	 * Input groups, set through setNodeGroupList. startProcess splits them into static and mixed
	 * groups.
	 */
	private List<NodeGroup> nodeGroupList;
	
	/**
	 * startProcess rebuilds this as flowID_instanceID_taskID, for example "f1_7_t3", which
	 * overrides any earlier setName call. The value is handed to every engine and to the resident
	 * completion events.
	 */
	private String name;
	
	private FlowContext ctx = null;
	/**
	 * Leaves ctx null, and nothing else in this class assigns ctx, so startProcess needs an
	 * instance built with the FlowContext constructor.
	 */
	public MixedWorkFlow(){
	}
	public MixedWorkFlow(FlowContext ctx){
		this.ctx=ctx;
	}
	/**
	 * Ignored; every engine's timeout comes from the "flow_time_out" context property instead.
	 */
	@Override
	public void setTimeOut(long time) {
	}
	@Override
	public void addEventListener(FlowListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Every RealTimeProcessEngine started in resident mode, thread clones included. stopProcess
	 * stops each of them, and allRealTimeEnginesEnd casts each one to RealTimeProcessEngine.
	 */
	private List<WorkFlowEngine> engines=new ArrayList<WorkFlowEngine>();
	/**
	 * Used by stopTempDaemonFlow to find a group's engine. A clone's engine is stored under its
	 * original group first, and that entry is later replaced when mixedGroupProcess starts the
	 * group's own engine. The map therefore ends with the primary engine per group, and clone
	 * engines live only in engines.
	 */
	private Map<NodeGroup,WorkFlowEngine> nodeGroupEngines=new HashMap<NodeGroup,WorkFlowEngine>();
	
	//flowType=1,一次性 ；flowType=2,常驻
	private int flowType = 1;
	/**
	 * The one-shot engine, set by serialProcess or concurrentProcess. It stays null in resident
	 * mode, where the stop methods use engines instead.
	 */
	private WorkFlowEngine engine = null;
	
	/**
	 * Every non-static group, in nodeGroupList order. The sort helpers and findHeadNodeGroup also
	 * search it when chaining groups by connector.
	 */
	private List<NodeGroup> mixedGroupList = new ArrayList<NodeGroup>();
	
	/**
	 * 启动流程引擎
	 */
	@Override
	public void startProcess() throws Exception{
		name = ctx.getFlowID()+"_"+ctx.getFlowInstanceID()+ "_" +ctx.getTaskID();
		try {

			// Runs before any group is classified, so a listener failure here skips all groups and
			// is rethrown by the outer catch.
			listener.beforeProcessStarted(new ProcessStartedEvent(ctx, name));
		
			List<NodeGroup> staticGroupList = new ArrayList<NodeGroup>();
			for(NodeGroup ng : nodeGroupList){
				//静态元件组
				if(ng.getNodeGroupType()==3){
					log.info("元件["+ng.getStartNode().getId()+"]["+ng.getStartNode().getName()+"]["+ng.getOrder()+"]加入静态列表");
					staticGroupList.add(ng);
				}else{
					//判断元件是否单步调试
					if(AbstractDebugFlow.DEBUG_FLAG){
				       // In debug mode, the task's debug node ids come from AbstractDebugFlow.
				       // Only matching nodes are flagged; non-matching ones keep their current
				       // flag.
				       TaskVO flowTask = (TaskVO)ctx.get("_flow_task_vo");
				       Set<String> nodeIds=AbstractDebugFlow.getDebugNodeIds(flowTask.getTask_id());
				       if(nodeIds.size()>0){
				    	   // A type-2 group is checked through its start node only, while other
				    	   // groups have every node in getNodes() checked. Each break ends the id
				    	   // scan once a node has matched.
				    	   if(ng.getNodeGroupType()==2){
				    		   Node node=ng.getStartNode();
				    		   for(String nodeId:nodeIds){
				    			   if(node.getId().equals(nodeId)){
				    				   node.setDebug(true);
				    				   break;
				    			   }
				    		   }
				    	   }else{
				    		   Map<String,Node> map = ng.getNodes();
				    		   for(Node node : map.values()){
				    			   for(String nodeId:nodeIds){
					    			   if(node.getId().equals(nodeId)){
					    				   node.setDebug(true);
					    				   break;
					    			   }
					    		   }
				    		   }
				    	   }
				       }
					}

					// Every non-static group lands here whether or not debugging touched it.
					mixedGroupList.add(ng);
				}
			}
			//静态组排序
			Collections.sort(staticGroupList);
			// Static groups run one at a time, in NodeGroup's own ordering, by triggering their
			// start node through the listener. The first failure stores status "-1" and the
			// message in ctx, sends a completed event with "exe" and 2, and returns, so no mixed
			// group is started.
			for(NodeGroup ng : staticGroupList){
				Node node = ng.getStartNode();
				boolean resFlag = true;
				try {
					log.info("静态元件准备执行元件["+ng.getStartNode().getId()+"]["+ng.getStartNode().getName()+"]["+ng.getOrder()+"]加入静态列表");
					listener.beforeNodeTriggered(new NodeTriggeredEvent(ctx, node));
				} catch (Exception e) {
					//流程执行异常
					resFlag=false;
					ctx.put("_flow_exe_status", "-1");
					ctx.put("_flow_exe_exception_msg", e.getMessage());
					log.error("流程引擎执行出错", e);
				}
				if(!resFlag){
					listener.afterProcessCompleted(new ProcessCompletedEvent(ctx, "exe",2));
					return;
				}
			}
			// The one-shot path needs exactly one mixed group of type 1. Zero mixed groups,
			// several groups, or a single type-2 group all take the resident branch.
			if(mixedGroupList.size()==1 && mixedGroupList.get(0).getNodeGroupType()==1){
				if("concurrent".equals(workFlowEngine)){
					concurrentProcess(mixedGroupList.get(0));
				}else if("serial".equals(workFlowEngine)){
					serialProcess(mixedGroupList.get(0));
				}else{
					//默认并发处理
					concurrentProcess(mixedGroupList.get(0));
				}
			}else{
				// Set before components are initialised, so that if a later resident step throws,
				// the stop methods still take their resident branches.
				flowType = 2;
				//初始化常驻组件
				Map<String,ComponentProxy> cpMap = (Map<String,ComponentProxy>)ctx.get("_component_proxy_map");
				for(ComponentProxy cp : cpMap.values()){
					if(cp.getComponentType()==1){
						((ResidentFlowListener)listener).initComponent(cp);
					}
				}
				mixedGroupProcess(mixedGroupList);
			}
		} catch (Exception e) {
			// Batch-engine failures are caught inside serialProcess and concurrentProcess, so what
			// reaches here comes from the listener, static setup, resident setup or
			// RealTimeProcessEngine.fire.
			log.error("流程启动执行失败", e);
			throw e;
		}
	}
	
	/**
	 * Acts only on one-shot flows; for resident flows it just clears ctx. It stops the engine,
	 * queues a task status with result -1 and description "-4…", then stops and cleans components
	 * on a new thread so the caller is not blocked. Exceptions are logged, not rethrown.
	 */
	public void userStopProcess() throws Exception {
		TaskVO flowTask = (TaskVO)ctx.get("_flow_task_vo");
		try {
			if(flowType==1){
				//一次性

		        engine.stop();
		        
		        //发送流程任务状态，仅一次性发送
				TaskStatusVO tv = new TaskStatusVO();
				tv.setTaskid(flowTask.getTask_id());
				tv.setFlow_ins_id(flowTask.getFlow_ins_id());
				tv.setResult(-1);
				tv.setDescription("-4用户停止");
				tv.setExcutor_id(ZKUtil.getCurrentNodeName());
				tv.setUpdate_time(System.currentTimeMillis());
				tv.setFlowType("execute");
				tv.addSubFlowInfo(flowTask);
				
				TaskStatusSender.addTaskStatus(tv);
				
				log.debug("发送任务状态["+flowTask.getTask_id()+"]用户强行终止-4");   
				log.info("用户终止任务["+flowTask.getTask_id()+"]");
				// The map is taken into a final local before the thread starts because ctx is set
				// to null right after, and the thread never reads ctx itself.
				final Map<String,ComponentProxy> cpMap = (Map<String,ComponentProxy>)ctx.get("_component_proxy_map");
				Thread st = new Thread(new Runnable(){
					@Override
					public void run() {
						// For each proxied component, stop() is called first when it implements
						// TaskStopListener, then clean(). Non-proxied components are skipped, and
						// a clean failure is logged without ending the loop.
						for(ComponentProxy cp : cpMap.values()){
							if(cp.isProxy() && cp.getComponent() instanceof TaskStopListener){
								((TaskStopListener)cp.getComponent()).stop();
								log.debug("元件["+cp.getId()+"]调用停止方法");
							}
						    //是否需要进行代理，如果不是代理，则不能调用
							if(cp.isProxy()){
								try {
									cp.clean();
								} catch (ComponentCleanException e) {
									log.error("元件["+cp.getId()+"]用户停止调用clean方法失败", e);
								}
								log.debug("元件["+cp.getId()+"]用户停止调用clean方法");
							}
						}
					}
				});
				st.setName(flowTask.getTask_id()+"_userstop_"+System.currentTimeMillis());
				st.start();
			}
		} catch (Exception e1){
			log.error("流程引擎停止出错", e1);
		}
		// Runs on every path, including after a logged exception.
		ctx = null;
	}
	
	/**
	 * Same steps as userStopProcess, except that the status description starts with "-4" and reads
	 * forced termination, and the thread name uses "_autostop_".
	 */
	public void autoStopProcess() throws Exception {
		TaskVO flowTask = (TaskVO)ctx.get("_flow_task_vo");
		try {
			if(flowType==1){
				//一次性

		        engine.stop();
		        
		        //发送流程任务状态，仅一次性发送
				TaskStatusVO tv = new TaskStatusVO();
				tv.setTaskid(flowTask.getTask_id());
				tv.setFlow_ins_id(flowTask.getFlow_ins_id());
				tv.setResult(-1);
				tv.setDescription("-4强行终止");
				tv.setExcutor_id(ZKUtil.getCurrentNodeName());
				tv.setUpdate_time(System.currentTimeMillis());
				tv.setFlowType("execute");
				tv.addSubFlowInfo(flowTask);
				
				TaskStatusSender.addTaskStatus(tv);
				
				log.debug("发送任务状态["+flowTask.getTask_id()+"]强行终止-4");   
				log.info("系统内存超限自动终止任务["+flowTask.getTask_id()+"]");
				final Map<String,ComponentProxy> cpMap = (Map<String,ComponentProxy>)ctx.get("_component_proxy_map");
				Thread st = new Thread(new Runnable(){
					@Override
					public void run() {
						for(ComponentProxy cp : cpMap.values()){
							if(cp.isProxy() && cp.getComponent() instanceof TaskStopListener){
								((TaskStopListener)cp.getComponent()).stop();
								log.debug("元件["+cp.getId()+"]调用停止方法");
							}
						    //是否需要进行代理，如果不是代理，则不能调用
							if(cp.isProxy()){
								try {
									cp.clean();
								} catch (ComponentCleanException e) {
									log.error("元件["+cp.getId()+"]用户停止调用clean方法失败", e);
								}
								log.debug("元件["+cp.getId()+"]用户停止调用clean方法");
							}
						}
					}
				});
				st.setName(flowTask.getTask_id()+"_autostop_"+System.currentTimeMillis());
				st.start();
			}
		} catch (Exception e1){
			log.error("流程引擎停止出错", e1);
		}
		ctx = null;
	}
	
	/**
	 * Resident branch: stop every engine, wait up to 10 seconds for them to finish, deregister the
	 * flow and send a completed event. One-shot branch: stop the single engine, queue a "-3"
	 * status and clean components on a new thread. Exceptions are rethrown; Errors are logged
	 * only.
	 */
	@Override
	public void stopProcess() throws Exception {
		//flowType==1代表一次性
		TaskVO flowTask = (TaskVO)ctx.get("_flow_task_vo");
		try{
			if(flowType!=1){
				//常驻
				for(WorkFlowEngine engine:engines){
					engine.stop();
					log.debug("流程实例["+ctx.getFlowInstanceID()+"]的常驻任务["
							+ctx.getTaskID()+"]的引擎:"+engine+"，停止中。。。");
				}
				// Re-checks continuously with no pause until every engine reports not running.
				// After more than 10,000 ms it breaks out and goes on with deregistration anyway.
				long start=System.currentTimeMillis();
				while(!allRealTimeEnginesEnd()){
					if(System.currentTimeMillis()-start>10*1000){
						log.debug("流程实例["+ctx.getFlowInstanceID()+"]的常驻任务["
								+ctx.getTaskID()+"]的未能全部停止，已等待10后，强行退出！");
						break; 
					}
				}
				// This second check only decides whether the success message is logged;
				// deregistration follows either way.
				if(allRealTimeEnginesEnd()){
					log.debug("流程实例["+ctx.getFlowInstanceID()+"]的常驻任务["
							+ctx.getTaskID()+"]的全部引擎停止完成！");
				}
				
				// The active-flow key is flow_id and flow_ins_id joined with no separator, for
				// example "f1" and "7" give "f17".
				FlowTaskManager.removeNormalFlowList(flowTask);
				WorkFlowManager.removeActiveFlowMap(flowTask.getFlow_id()+flowTask.getFlow_ins_id());
				listener.afterProcessCompleted(new ProcessCompletedEvent(ctx, name));
			}else{
				//一次性

		        this.engine.stop();
		        
		        //发送流程任务状态，仅一次性发送
				TaskStatusVO tv = new TaskStatusVO();
				tv.setTaskid(flowTask.getTask_id());
				tv.setFlow_ins_id(flowTask.getFlow_ins_id());
				tv.setResult(-1);
				tv.setDescription("-3强行终止");
				tv.setExcutor_id(ZKUtil.getCurrentNodeName());
				tv.setUpdate_time(System.currentTimeMillis());
				tv.setFlowType("execute");
				tv.addSubFlowInfo(flowTask);
				
				TaskStatusSender.addTaskStatus(tv);
				
				log.debug("发送任务状态["+flowTask.getTask_id()+"]强行终止-3");   
				log.info("系统内存超限自动终止任务["+flowTask.getTask_id()+"]");
				final Map<String,ComponentProxy> cpMap = (Map<String,ComponentProxy>)ctx.get("_component_proxy_map");
				Thread st = new Thread(new Runnable(){
					@Override
					public void run() {
						for(ComponentProxy cp : cpMap.values()){
							if(cp.isProxy() && cp.getComponent() instanceof TaskStopListener){
								((TaskStopListener)cp.getComponent()).stop();
								log.debug("元件["+cp.getId()+"]调用停止方法");
							}
						    //是否需要进行代理，如果不是代理，则不能调用
							if(cp.isProxy()){
								try {
									cp.clean();
								} catch (ComponentCleanException e) {
									log.error("元件["+cp.getId()+"]强行终止调用clean方法失败", e);
								}
								log.debug("元件["+cp.getId()+"]强行终止调用clean方法");
							}
						}
					}
				});
				st.setName(flowTask.getTask_id()+"_stop_"+System.currentTimeMillis());
				st.start();
			}
		} catch (Exception e1) {
			// When an Exception is rethrown, the ctx = null step below is never reached, so ctx
			// stays set after a failed stop.
			log.error("["+ctx.getTaskID()+"]流程引擎停止出错", e1);
			throw e1;
		}catch (Error err) {
			log.error("["+ctx.getTaskID()+"]流程引擎停止出错", err);
		}
		// Reached on success and after a caught Error.
		ctx = null;
	}
	
	/**
	 * Returns false at the first engine still running and true for an empty list. Every entry must
	 * be a RealTimeProcessEngine or the cast throws.
	 */
	private Boolean allRealTimeEnginesEnd(){
		for(WorkFlowEngine engine:engines){
			if(((RealTimeProcessEngine)engine).isRunning()){
				return false;
			}
		}
		return true;
	}
	/**
	 * 停止中间节点组相关的线程，如果源的组件不能主动终止，
	 * 则通过当前节点组的入口元件检查源的数据是否处理完成决定停止顺序
	 */
	public void stopTempDaemonFlow(String comID,long timeout){
		// It orders groups from the head downstream, then stops at once every group before the one
		// holding comID. That group and everything after it go through stopTempDaemonNodeGroup,
		// which waits for upstream queues to drain. For example, with order [A,B,C] and comID in
		// B, A stops immediately while B and C drain. If comID is never found, index stays 0 and
		// every group reaches both loops.
		log.info("准备停止半常驻流程comID="+comID+",timeout="+timeout);
		TaskVO flowTask = (TaskVO)ctx.get("_flow_task_vo");
		
		// Must run before the loops, which read sortGroupList.
		sortMixedGroupList();
		log.debug("sortGroupList.size()="+sortGroupList.size());
		try{			
			//根据元件ID找到元件所在的节点组
			int index=0; 
			// Only type-2 and type-1 groups are examined; a group of another type neither matches
			// nor is stopped here.
			for(int i=0;i<sortGroupList.size();i++){
				NodeGroup ng = sortGroupList.get(i);
				if(ng.getNodeGroupType()==2){
					String nodeId=ng.getStartNode().getId();
					log.debug("nodeId="+nodeId);
					if(comID.equals(nodeId)){
						index=i;
						break;
					}else{
						try{		
							// A group missing from nodeGroupEngines gives a null engine, and the
							// resulting exception is caught and logged so the scan continues.
							WorkFlowEngine engine=nodeGroupEngines.get(ng);
					        engine.stop();
					        log.debug("**************引擎:"+engine+"，已停止");
						} catch (Exception e) {
							log.error("**************引擎:"+this.engine+"，停止异常", e);
						}
					}
				}else if(ng.getNodeGroupType()==1){
					// A type-1 group matches when any of its nodes has the id comID.
					boolean is=false;
					for(Node node : ng.getNodes().values()){
						String nodeId=node.getId();
						if(comID.equals(nodeId)){
							is=true;
							break;
						}
					}
					if(is){
						index=i;
						break;
					}else{
						try{		
							WorkFlowEngine engine=nodeGroupEngines.get(ng);
					        engine.stop();
					        log.debug("**************引擎:"+engine+"，已停止");
						} catch (Exception e) {
							log.error("**************引擎:"+this.engine+"，停止异常", e);
						}
					}
				}
			}
			// Covers the matching group and every later group in sorted order, each one bounded by
			// timeout.
			for(int i=index;i<sortGroupList.size();i++){
				NodeGroup ng = sortGroupList.get(i);
				log.debug("停止引擎"+ng);
				stopTempDaemonNodeGroup(ng,timeout);
			}
			 
	        // Same deregistration and completion event as the resident branch of stopProcess.
	        FlowTaskManager.removeNormalFlowList(flowTask);
	        WorkFlowManager.removeActiveFlowMap(flowTask.getFlow_id()+flowTask.getFlow_ins_id());
	        listener.afterProcessCompleted(new ProcessCompletedEvent(ctx, name));
		} catch (Exception e1) {
			log.error("流程引擎停止出错", e1);
		}
		ctx = null;
	}
	private void stopTempDaemonNodeGroup(NodeGroup nodeGroup,long timeout){
		try{
			RealTimeProcessEngine engine=(RealTimeProcessEngine)nodeGroupEngines.get(nodeGroup);
			log.debug("engine="+engine);
			// srcConnMap maps a node id to its incoming connectors; connector type 2 is treated as
			// a data stream throughout this class.
			FlowInfo flowInfo = (FlowInfo)ctx.get("_flow_info");
			Map<String,List<BaseConnector>> srcConnMap = flowInfo.getSrcConnMap();
			// Type 2: with no incoming connector the engine stops at once. Other shapes, such as
			// several incoming connectors or one that is not a stream, leave the engine untouched
			// here.
			if(nodeGroup.getNodeGroupType()==2){	
				String nodeId=nodeGroup.getStartNode().getId();
				    List<BaseConnector> srcConnList = srcConnMap.get(nodeId);
				    if(srcConnList==null||srcConnList.size()==0){
						engine.stop();
					}else if(srcConnList!=null&&srcConnList.size()==1&&srcConnList.get(0).getConnType()==2){
						String srcComId=srcConnList.get(0).getSrcComponentID();
						Map<String,BlockingQueue<FrmDataObj>> rlm = (Map<String,BlockingQueue<FrmDataObj>>)ctx.get("_result_list_map");
						long startTime = System.currentTimeMillis();
						while(!rlm.get(srcComId).isEmpty()){
							SysHelper.waitIt(this, 10);
							if(System.currentTimeMillis()-startTime>timeout){
								log.warn("引擎"+engine+"等待前置数据流为空已超过["+timeout+"]强制停止");
								break;
							}
						}
						engine.stop();
					}
			}else if(nodeGroup.getNodeGroupType()==1){
				// Type 1 uses the same head test as findHeadNodeGroup. For the first node with
				// exactly one incoming stream it waits for that source queue, then calls
				// SysHelper.waitIt(engine, timeout), and does not call engine.stop() itself. Only
				// a head group is stopped directly.
				boolean isHead = true;
				for(Node node : nodeGroup.getNodes().values()){
					String nodeId=node.getId();
					List<BaseConnector> srcConnList = srcConnMap.get(nodeId);
					if(srcConnList!=null&&srcConnList.size()==1&&srcConnList.get(0).getConnType()==2){
						isHead = false;
						String srcComId=srcConnList.get(0).getSrcComponentID();
						Map<String,BlockingQueue<FrmDataObj>> rlm = (Map<String,BlockingQueue<FrmDataObj>>)ctx.get("_result_list_map");
						long startTime = System.currentTimeMillis();
						while(!rlm.get(srcComId).isEmpty()){
							SysHelper.waitIt(this, 1);
							if(System.currentTimeMillis()-startTime>timeout){
								log.warn("引擎"+engine+"等待前置数据流为空已超过["+timeout+"]强制停止");
								break;
							}
						}
						SysHelper.waitIt(engine, timeout);
						break;
					}
				}
				if(isHead){
					engine.stop();
				}
			}
		
			log.debug("**************引擎:"+engine+"，已停止");
		} catch (Exception e) {
			log.error("**************引擎:"+this.engine+"，停止异常", e);
		}
	}
	
	/**
	 * Both debug-release hooks do nothing in this class.
	 */
	@Override
	public void releaseDebug(String nodeId) {

	}
	@Override
	public void releaseDebugAll() {

	}
	
	@Override
	public void setName(String name) {
		this.name = name;
	}
	/**
	 * Returns null once any stop method has completed normally.
	 */
	@Override
	public FlowContext getCtx() {
		return ctx;
	}
	
	public List<NodeGroup> getNodeGroupList() {
		return nodeGroupList;
	}
	public void setNodeGroupList(List<NodeGroup> nodeGroupList) {
		this.nodeGroupList = nodeGroupList;
	}
	
	/**
	 * One-shot serial run: a BatchProcessEngine built with ctx, start and end nodes chosen by node
	 * type, and a timeout. Its own exception is recorded in ctx rather than thrown, and the
	 * "exe"/2 completion event is always sent afterwards.
	 */
	private void serialProcess(NodeGroup nodeGroup) throws Exception{
		engine = new BatchProcessEngine(ctx);
			// The last node typed "start" or "end" in iteration order wins if a group holds
			// several.
			for(Node node : nodeGroup.getNodes().values()){
				if(node.getType().equals("start")){
					nodeGroup.setStartNode(node);
				}else if(node.getType().equals("end")){
					nodeGroup.setEndNode(node);
				}
			}
			//设置一次性流程的超时时间，默认10小时
			String time_out = ctx.getProperty("flow_time_out");
			// The property is in seconds and the default is 36,000,000 ms, which is 10 hours. For
			// example, "60" becomes 60,000 ms, while "0" or a negative value keeps the default. A
			// non-numeric value makes parseLong throw before the engine fires, and startProcess
			// rethrows it.
			long timeOut = 36000000;
			if(time_out!=null && !"".equals(time_out) && Long.parseLong(time_out)>0){
				timeOut= Long.parseLong(time_out)*1000;
			}
			((BatchProcessEngine)engine).setNodeGroup(nodeGroup);
			((BatchProcessEngine)engine).setOnlyRute(false);
			((BatchProcessEngine)engine).setFlowListener(listener);
			((BatchProcessEngine)engine).setTimeout(timeOut);
			((BatchProcessEngine)engine).setName(name);
			
			//调试模式下将引擎放入上下文
			if(AbstractDebugFlow.DEBUG_FLAG){
				 // In debug mode the engine is stored under "debug_engine_" plus the task id,
				 // where the debug code can reach it.
				 TaskVO flowTask = (TaskVO)ctx.get("_flow_task_vo");
		        ctx.put("debug_engine_"+flowTask.getTask_id(), engine);
			}
			try{
				engine.fire();
			} catch (Exception e) {
				//流程执行异常
				ctx.put("_flow_exe_status", "-1");
				ctx.put("_flow_exe_exception_msg", e.getMessage());
				log.error("流程引擎执行出错", e);
			}

			listener.afterProcessCompleted(new ProcessCompletedEvent(ctx, "exe",2));
	}
	
	/**
	 * Same steps as serialProcess, except that the concurrent engine is built without arguments
	 * and receives ctx through setFlowContext, and setOnlyRute is not called.
	 */
	private void concurrentProcess(NodeGroup nodeGroup) throws Exception{
		engine = new BatchProcessConcurrentEngine();
			for(Node node : nodeGroup.getNodes().values()){
				if(node.getType().equals("start")){
					nodeGroup.setStartNode(node);
				}else if(node.getType().equals("end")){
					nodeGroup.setEndNode(node);
				}
			}
			//设置一次性流程的超时时间，默认10小时
			String time_out = ctx.getProperty("flow_time_out");
			long timeOut = 36000000;
			if(time_out!=null && !"".equals(time_out) && Long.parseLong(time_out)>0){
				timeOut= Long.parseLong(time_out)*1000;
			}
			((BatchProcessConcurrentEngine)engine).setNodeGroup(nodeGroup);
			((BatchProcessConcurrentEngine)engine).setFlowListener(listener);
			((BatchProcessConcurrentEngine)engine).setFlowContext(ctx);
			((BatchProcessConcurrentEngine)engine).setTimeout(timeOut);
			((BatchProcessConcurrentEngine)engine).setName(name);

			//调试模式下将引擎放入上下文
			if(AbstractDebugFlow.DEBUG_FLAG){
				 TaskVO flowTask = (TaskVO)ctx.get("_flow_task_vo");
		        ctx.put("debug_engine_"+flowTask.getTask_id(), engine);
			}
			try{
				engine.fire();
			} catch (Exception e) {
				//流程执行异常
				ctx.put("_flow_exe_status", "-1");
				ctx.put("_flow_exe_exception_msg", e.getMessage());
				log.error("流程引擎执行出错", e);
			}

			listener.afterProcessCompleted(new ProcessCompletedEvent(ctx, "exe",2));
	}

	/**
	 * Runs in three phases. First it collects type-2 groups whose proxy name is
	 * "ThreadSplitSubFlow". Then, for each such component with exactly one outgoing connector, the
	 * type-1 group holding its target is cloned and started threadNum-1 times. Finally every group
	 * in mixedGroupList gets its own RealTimeProcessEngine, fired and recorded. Clones are
	 * therefore started before the original groups.
	 */
	private void mixedGroupProcess(List<NodeGroup> mixedGroupList) throws Exception{
	    
		//解析线程分发组件，构建每个分发线程的NodeGroup
		
		Map<String,ComponentProxy> cpMap = (Map<String,ComponentProxy>)ctx.get("_component_proxy_map");
		List<String> idList = new ArrayList<String>();
        for(NodeGroup ng : mixedGroupList){
        	if(ng.getNodeGroupType()==2){
        		String id = ng.getStartNode().getId();
        		ComponentProxy cp = cpMap.get(id);
				if("ThreadSplitSubFlow".equals(cp.getName())){
					idList.add(id);
				}
        	}
        }
        FlowInfo flowInfo = (FlowInfo)ctx.get("_flow_info");
        Map<String,List<BaseConnector>> descConnMap = flowInfo.getDescConnMap();
        Map<String,List<BaseConnector>> srcConnMap = flowInfo.getSrcConnMap();      
		for(String id : idList){
			List<BaseConnector> connList = descConnMap.get(id);
			for(NodeGroup ng : mixedGroupList){
				if(ng.getNodeGroupType()==1){
					for(Node node:ng.getNodes().values()){
						if(connList!=null && connList.size()==1 && connList.get(0).getDescComponentID().equals(node.getId())){
							//线程分发组件后的组件组
							int threadNum = (Integer)ctx.get("_thread_split_num_"+id);
							// Read from "_thread_split_num_" plus the split id. A value of 1 or
							// less starts no clone; with 3, clones 1 and 2 start, and the original
							// serves as the first thread.
							if(threadNum>1){
								for(int i=1;i<threadNum;i++){
									this.mixedGroupConcurrentProcess(ng,i);
									//描述元件映射关系重建
									List<BaseConnector> descConnList = new ArrayList<BaseConnector>();
									// Links each clone to its own split output: with split id "s"
									// and target "n", entry "s_1" gets a stream connector to
									// "n_1". This matches the incoming connector that
									// cloneNodeGroup gives "n_1".
									BaseConnector descConn = new BaseConnector();
									descConn.setConnType(2);//流
									descConn.setId("111111");
									descConn.setSrcComponentID(id+"_"+i);
									descConn.setDescComponentID(node.getId()+"_"+i);
									descConnList.add(descConn);
									// Written into the map returned by flowInfo.getDescConnMap(),
									// the same map later read when engines are wired and groups
									// are sorted.
									descConnMap.put(id+"_"+i, descConnList);
								}
							}
						}
					}
				}

			}
		}
		
	    //为每个节点组创建新的流程引擎
		for(NodeGroup nodeGroup : mixedGroupList){
			
	        WorkFlowEngine engine = new RealTimeProcessEngine();
			
				//设置流程的超时时间，默认10小时
				String time_out = ctx.getProperty("flow_time_out");
				long timeOut = 36000000;
				if(time_out!=null && !"".equals(time_out) && Long.parseLong(time_out)>0){
					timeOut= Long.parseLong(time_out)*1000;
				}
				
				((RealTimeProcessEngine)engine).setNodeGroup(nodeGroup);
				((RealTimeProcessEngine)engine).setFlowListener(listener);
				((RealTimeProcessEngine)engine).setFlowContext(ctx);
				((RealTimeProcessEngine)engine).setTimeout(timeOut);
				((RealTimeProcessEngine)engine).setName(name);
				
				// For type-1 groups this block only logs connectors and component maps; it changes
				// no state.
				if(nodeGroup.getNodeGroupType()==1){
					for(Node node:nodeGroup.getNodes().values()){
						if(!"start".equals(node.getId()) && !"end".equals(node.getId())){
							log.debug("--nodeid="+node.getId()+".nodename="+node.getName());
							List<BaseConnector> srcList = srcConnMap.get(node.getId());
							List<BaseConnector> descList = descConnMap.get(node.getId());
							if(srcList!=null){
								for(BaseConnector conn:srcList){
									log.debug("conn start="+conn.getSrcComponentID()+",end="+conn.getDescComponentID());
								}
								
							}
							log.debug("---------------------------------------------");
							if(descList!=null){
								for(BaseConnector conn:descList){
									log.debug("conn start="+conn.getSrcComponentID()+",end="+conn.getDescComponentID());
								}
							}
						}
					}
					log.debug("--node group size = "+nodeGroup.getNodeNum());
					for(ComponentProxy cp : cpMap.values()){
						log.debug("元件["+cp.getNodeName()+"]["+cp.getId()+"]");
					}
					log.debug("---------------------------------------------");
					Map<String,ComponentProxy> cpNameMap = (Map<String,ComponentProxy>)ctx.get("_component_proxy_map_node_name");
					for(ComponentProxy cp : cpNameMap.values()){
						log.debug("元件["+cp.getNodeName()+"]["+cp.getId()+"]");
					}
				}

			// Fired before being recorded. If fire throws, this engine and all later groups are
			// never added, and the exception reaches startProcess.
			engine.fire();
			engines.add(engine);
			nodeGroupEngines.put(nodeGroup, engine);
			log.debug("**************已添加一个引擎:"+engine);
		}
		// Printed to standard output, not to the log.
		System.out.println("engine size="+engines.size());
	}
	
	/**
	 * Starts one clone of nodeGroup with the suffix index on a new RealTimeProcessEngine. The
	 * setup and logging mirror the main loop of mixedGroupProcess.
	 */
	private void mixedGroupConcurrentProcess(NodeGroup nodeGroup,int index) throws Exception{
		
        WorkFlowEngine engine = new RealTimeProcessEngine();
		
			//设置流程的超时时间，默认10小时
			String time_out = ctx.getProperty("flow_time_out");
			long timeOut = 36000000;
			if(time_out!=null && !"".equals(time_out) && Long.parseLong(time_out)>0){
				timeOut= Long.parseLong(time_out)*1000;
			}
			
			NodeGroup ng = cloneNodeGroup(nodeGroup,index);
			((RealTimeProcessEngine)engine).setNodeGroup(ng);
			((RealTimeProcessEngine)engine).setFlowListener(listener);
			((RealTimeProcessEngine)engine).setFlowContext(ctx);
			((RealTimeProcessEngine)engine).setTimeout(timeOut);
			((RealTimeProcessEngine)engine).setName(name);
			
			if(ng.getNodeGroupType()==1){
                FlowInfo flowInfo = (FlowInfo)ctx.get("_flow_info");
                Map<String,List<BaseConnector>> srcConnMap = flowInfo.getSrcConnMap();
                Map<String,List<BaseConnector>> descConnMap = flowInfo.getDescConnMap();   
				for(Node node:ng.getNodes().values()){
					if(!"start".equals(node.getId()) && !"end".equals(node.getId())){
						log.debug("--nodeid="+node.getId()+".nodename="+node.getName());
						List<BaseConnector> srcList = srcConnMap.get(node.getId());
						List<BaseConnector> descList = descConnMap.get(node.getId());
						if(srcList!=null){
							for(BaseConnector conn:srcList){
								log.debug("conn start="+conn.getSrcComponentID()+",end="+conn.getDescComponentID());
							}
							
						}
						log.debug("---------------------------------------------");
						if(descList!=null){
							for(BaseConnector conn:descList){
								log.debug("conn start="+conn.getSrcComponentID()+",end="+conn.getDescComponentID());
							}
						}
					}
				}
				log.debug("--node group size = "+ng.getNodeNum());
				Map<String,ComponentProxy> cpMap = (Map<String,ComponentProxy>)ctx.get("_component_proxy_map");
				for(ComponentProxy cp : cpMap.values()){
					log.debug("元件["+cp.getNodeName()+"]["+cp.getId()+"]");
				}
				log.debug("---------------------------------------------");
				Map<String,ComponentProxy> cpNameMap = (Map<String,ComponentProxy>)ctx.get("_component_proxy_map_node_name");
				for(ComponentProxy cp : cpNameMap.values()){
					log.debug("元件["+cp.getNodeName()+"]["+cp.getId()+"]");
				}
			}
		engine.fire();
		engines.add(engine);
		// Keyed by the original group, so mixedGroupProcess later replaces this entry when it
		// starts that group's own engine.
		nodeGroupEngines.put(nodeGroup, engine);
		log.debug("**************已添加一个引擎:"+engine);
	}
	
	/**
	 * Builds a type-1 copy of nodeGroup in which every node other than "start" and "end" gets the
	 * suffix "_"+index. A node "n" named "Sort" with index 2 becomes "n_2" named "Sort_2". New
	 * proxies and connectors for the copy are registered in the ctx maps and FlowInfo maps, so
	 * lookups by suffixed ids find them.
	 */
	private NodeGroup cloneNodeGroup(NodeGroup nodeGroup,int index){
		NodeGroup ng = new NodeGroup();
		Map<String,Node> nodeMap=new HashMap<String,Node>();
		FlowInfo flowInfo = (FlowInfo)ctx.get("_flow_info");
		Map<String,ComponentProxy> cpIdMap = (Map<String,ComponentProxy>)ctx.get("_component_proxy_map");
		Map<String,ComponentProxy> cpNameMap = (Map<String,ComponentProxy>)ctx.get("_component_proxy_map_node_name");
		Map<String,List<BaseConnector>> srcConnMap = flowInfo.getSrcConnMap();
		Map<String,List<BaseConnector>> descConnMap = flowInfo.getDescConnMap();     
		for(ComponentProxy cp : cpIdMap.values()){
			log.debug("元件ID="+cp.getId());
		}
		
		Map<String,Node> map = nodeGroup.getNodes();
		for(String key : map.keySet()){
			Node n = map.get(key);
			Node node = new Node();
			node.setDebug(false);
			// The "start"/"end" test uses the map key, while the new node keeps the id from the
			// node itself; nodeMap is keyed by that new id.
			if("start".equals(key) ||"end".equals(key)){
				node.setId(n.getId());
				node.setName(n.getName());
			}else{
				node.setId(n.getId()+"_"+index);
				node.setName(n.getName()+"_"+index);
			}
			node.setType(n.getType());
			nodeMap.put(node.getId(), node);
			log.debug("处理节点："+key+",nodeID="+n.getId());
			if("start".equals(key) ||"end".equals(key)){
				//开始和结束的元件不需处理
			}else{
				// The new proxy copies type, name, object name, timer settings and flowInfo. Only
				// the id and node name are suffixed.
				ComponentProxy cp = cpIdMap.get(n.getId());
				ComponentProxy newCp = new ComponentProxy(null);//不使用代理
				newCp.setComponentType(cp.getComponentType());
				newCp.setId(cp.getId()+"_"+index);
				newCp.setName(cp.getName());
				newCp.setNodeName(cp.getNodeName()+"_"+index);
				newCp.setObjectName(cp.getObjectName());
				//定时器的间隔数
				newCp.setInterva(cp.getInterva());
				//定时器闲时运行开关        
				newCp.setIdleRun(cp.isIdleRun());
				//定时器单位   
				newCp.setIntervalUnit(cp.getIntervalUnit());
				newCp.setFlowInfo(flowInfo);
				//新元件放入两个Map
				cpIdMap.put(cp.getId()+"_"+index, newCp);
				cpNameMap.put(cp.getNodeName()+"_"+index, newCp);
				
			}
			// Both ends of each copied flow connector are suffixed, including ends outside this
			// group. That is how a split "s" feeding "n" becomes "s_1" to "n_1".
			List<BaseConnector> srcConnList = srcConnMap.get(n.getId());
			if(srcConnList!=null && srcConnList.size()>0){
				List<BaseConnector> srcList = new ArrayList<BaseConnector>();
				for(BaseConnector srcConn:srcConnList){
					BaseConnector conn = new BaseConnector();
					conn.setConnType(srcConn.getConnType());
					conn.setId(srcConn.getId());
					conn.setSrcComponentID(srcConn.getSrcComponentID()+"_"+index);
					conn.setDescComponentID(srcConn.getDescComponentID()+"_"+index);
					srcList.add(conn);
				}
				//添加新的BaseConnector
				srcConnMap.put(n.getId()+"_"+index, srcList);
			}
			List<BaseConnector> descConnList = descConnMap.get(n.getId());
			if(descConnList!=null && descConnList.size()>0){
				List<BaseConnector> descList = new ArrayList<BaseConnector>();
				for(BaseConnector descConn:descConnList){
					BaseConnector conn = new BaseConnector();
					conn.setConnType(descConn.getConnType());
					conn.setId(descConn.getId());
					conn.setSrcComponentID(descConn.getSrcComponentID()+"_"+index);
					conn.setDescComponentID(descConn.getDescComponentID()+"_"+index);
					descList.add(conn);
				}
				//添加新的BaseConnector
				descConnMap.put(n.getId()+"_"+index, descList);
			}
			
		}
		// Connectors inside the group keep their ids and condition expressions; only refs other
		// than "start" and "end" are suffixed.
		Map<String,Connector> connMap = new HashMap<String,Connector>();
		Map<String,Connector> connOldMap = nodeGroup.getConnectors();
		for(String key : connOldMap.keySet()){
			Connector c = connOldMap.get(key);
			Connector conn = new Connector();
			conn.setConditionExpressions(c.getConditionExpressions());
			conn.setId(c.getId());
			if("start".equals(c.getSourceRef()) ||"end".equals(c.getSourceRef())){
				conn.setSourceRef(c.getSourceRef());
			}else{
				conn.setSourceRef(c.getSourceRef()+"_"+index);
			}
			if("start".equals(c.getTargetRef()) ||"end".equals(c.getTargetRef())){
				conn.setTargetRef(c.getTargetRef());
			}else{
				conn.setTargetRef(c.getTargetRef()+"_"+index);
			}
			connMap.put(key, conn);
		}
		ng.setNodeGroupType(1);
		ng.setNodes(nodeMap);
		ng.setConnectors(connMap);
		return ng;
	}
	
	/**
	 * 排序后的元件组
	 */
	private List<NodeGroup> sortGroupList=new ArrayList<NodeGroup>();

	static{
		// Runs once at class load. In debug mode the config is not read and the field keeps
		// "concurrent".
		if(!AbstractDebugFlow.DEBUG_FLAG){
			workFlowEngine=ConfigUtil.getInstance().get("Executor.workFlowEngine","concurrent");
		}
		log.debug("容器使用的流程引擎为["+workFlowEngine+"]");
	}

	/**
	 * Fills sortGroupList from upstream to downstream, starting at findHeadNodeGroup and following
	 * stream connectors through nextSortGroupList.
	 */
	private void sortMixedGroupList(){
        NodeGroup headNodeGroup=findHeadNodeGroup();
        sortGroupList.add(headNodeGroup);
        nextSortGroupList(headNodeGroup); 
        for(NodeGroup ng: sortGroupList){
        	log.debug("sortGroupList--------------------------");
        	if(ng.getNodeGroupType()==2){
        		String nodeId=ng.getStartNode().getId();
        		log.debug("activegroup:"+nodeId);
        	}else if(ng.getNodeGroupType()==1){
        		for(Node node : ng.getNodes().values()){
					String nodeId=node.getId();
					log.debug("exegroup:"+nodeId);
        		}
        	}
        }
	}
	
	/**
	 * Appends the group downstream of currentNodeGroup and recurses until a group has no
	 * qualifying outgoing connector. For example, a type-2 A feeding a node in group B, which
	 * feeds C, yields [A,B,C].
	 */
	private void nextSortGroupList(NodeGroup currentNodeGroup){
		   FlowInfo flowInfo = (FlowInfo)ctx.get("_flow_info");
	       Map<String,List<BaseConnector>> descConnMap = flowInfo.getDescConnMap();
        // A type-2 group follows the first outgoing connector of its start node, whatever its
        // type.
        if(currentNodeGroup.getNodeGroupType()==2){//主动组件
        	String nodeId = currentNodeGroup.getStartNode().getId();
        	List<BaseConnector> descConnList = descConnMap.get(nodeId);
        	//目前只支持一个目标流组件
        	if(descConnList!=null&& descConnList.size()!=0){
        		String nextNodeId = descConnList.get(0).getDescComponentID();
        		//查找下一个节点组
            	NodeGroup nextNodeGroup=null;
    			for(NodeGroup ng: mixedGroupList){
    				if(ng.getNodeGroupType()==2){
						if(nextNodeId.equals(ng.getStartNode().getId())){
							nextNodeGroup=ng;
							break;
    					}
    				}else if(ng.getNodeGroupType()==1){
    	        		for(Node node : ng.getNodes().values()){
    	    				if(nextNodeId.equals(node.getId())){
    	    					nextNodeGroup=ng;
    							break;
    	    				}
    	        		}
    	        		if(nextNodeGroup!=null){
    	        			break;
    	        		}
    	        	}
    	       }
    	       sortGroupList.add(nextNodeGroup);
    		   nextSortGroupList(nextNodeGroup);
        	}
        } else if(currentNodeGroup.getNodeGroupType()==1){//执行组件组
        	// A type-1 group follows the first node, in getNodes() iteration order, that has
        	// exactly one outgoing stream connector, and the final break stops the scan after that
        	// node.
        	for(Node exeNode : currentNodeGroup.getNodes().values()){  		
                String nodeId=exeNode.getId();
                List<BaseConnector> descConnList = descConnMap.get(nodeId);
            	//目前只支持一个目标流组件
            	if(descConnList!=null&& descConnList.size()==1 && descConnList.get(0).getConnType()==2){
            		String nextNodeId = descConnList.get(0).getDescComponentID();
            		//查找下一个节点组
                	NodeGroup nextNodeGroup=null;
        			for(NodeGroup ng: mixedGroupList){
        				if(ng.getNodeGroupType()==2){
							if(nextNodeId.equals(ng.getStartNode().getId())){
								nextNodeGroup=ng;
								break;
        					}
        				}else if(ng.getNodeGroupType()==1){
        	        		for(Node node : ng.getNodes().values()){
        	    				if(nextNodeId.equals(node.getId())){
        	    					nextNodeGroup=ng;
        	    					break;
        	    				}
        	        		}
        	        		if(nextNodeGroup!=null){
        	        			break;
        	        		}
        	        	}
        	       }
        	       sortGroupList.add(nextNodeGroup);
        		   nextSortGroupList(nextNodeGroup);
        		   break;
            	}
        	} 	
        } 
	}
	
	/**
	 * Returns the first group in mixedGroupList with no incoming stream, or null when none
	 * qualifies. A type-2 group is the head when its start node has no incoming connector at all.
	 */
	private NodeGroup findHeadNodeGroup(){
		  FlowInfo flowInfo = (FlowInfo)ctx.get("_flow_info");
	       Map<String,List<BaseConnector>> srcConnMap = flowInfo.getSrcConnMap();
		for(NodeGroup ng: mixedGroupList){
		
			if(ng.getNodeGroupType()==2){
        		String nodeId=ng.getStartNode().getId();
        		List<BaseConnector> srcConnList = srcConnMap.get(nodeId);
        		if(srcConnList==null||srcConnList.size()==0){
        			return ng;
        		}
        	}else if(ng.getNodeGroupType()==1){
        		// A type-1 group is the head unless some node has exactly one incoming stream
        		// connector; this is the same test stopTempDaemonNodeGroup applies.
        		boolean isHead = true;
        		for(Node node : ng.getNodes().values()){
					String nodeId=node.getId();
					List<BaseConnector> srcConnList = srcConnMap.get(nodeId);
					if(srcConnList!=null&&srcConnList.size()==1&&srcConnList.get(0).getConnType()==2){
						isHead = false;
						break;
					}
        		}
        		if(isHead){
        			return ng;
        		}
        	}
		}
		return null;
	}

}

/*
 * Wraps a Component, forwards init, execute and clean to it, and keeps the last Result. When the
 * flow type is not 2 and the component is not resident, execute first waits on the upstream result
 * queue if the node has a single control connector. It then sleeps the configured interval. It
 * reports node status to the debug system when that flag is set. setFlowInfo and a wrapped
 * component must be in place before execute, and clean stops any wait and drops the wrapped
 * component.
 */
package com.welrarix.gframe.executor.model;

import com.welrarix.gframe.executor.data.FrmDataObj;
import com.welrarix.gframe.executor.data.Result;
import com.welrarix.gframe.executor.debug.AbstractDebugFlow;
import com.welrarix.gframe.executor.flow.Context;
import com.welrarix.gframe.executor.flow.FlowContext;
import com.welrarix.gframe.executor.flow.FlowInfo;
import com.welrarix.gframe.executor.listener.Node;
import com.welrarix.gframe.executor.listener.NodeGroup;
import com.welrarix.gframe.util.helper.SysHelper;
import com.welrarix.gframe.vo.TaskVO;

import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 组件代理类，包装实际的组件，在执行前处理等待、执行间隔和调试状态上报
 */
public class ComponentProxy implements Component{
	
	private static Log log = LogFactory.getFactory().getInstance(ComponentProxy.class);
	
	private Component component = null;
	
	private String id;
	private String name;
	private String nodeName ;
	//对象的名称
	private String objectName;
	
	private int componentType ;
	
	//执行结果
	private Result result = null ;
	//间隔的单位
	private String intervalUnit = "ss" ;
	
	
	//执行间隔的时候是否可能执行
	private boolean isIdleRun = false ;
	//间隔的标示
	private int interva = 0 ;
	//流程信息
	private FlowInfo flowInfo ;
	
	
	/**
	 * Cleared by clean or by setRunFlag(false). execute's wait loop checks it, so a waiting node
	 * can be released.
	 */
	private boolean runFlag = true ;
	
	
	
	
	
	public String getIntervalUnit() {
		return intervalUnit;
	}
	public void setIntervalUnit(String intervalUnit) {
		this.intervalUnit = intervalUnit;
	}
	public boolean isIdleRun() {
		return isIdleRun;
	}


	public void setIdleRun(boolean isIdleRun) {
		this.isIdleRun = isIdleRun;
	}


	public void setRunFlag(boolean runFlag) {
		this.runFlag = runFlag;
	}


	public String getObjectName() {
		return objectName;
	}


	public void setObjectName(String objectName) {
		this.objectName = objectName;
	}


	public void setFlowInfo(FlowInfo flowInfo) {
		this.flowInfo = flowInfo;
	}


	public void setInterva(int interva) {
		this.interva = interva;
	}


	public int getInterva() {
		return interva;
	}
	public String getNodeName() {
		return nodeName;
	}
	public void setNodeName(String nodeName) {
		this.nodeName = nodeName;
	}
	
	public boolean isProxy() {
		// False when no component is wrapped, as for the virtual start node built by
		// ComponentGroup or after clean.
		if(component == null) 
			return false;
		return true;
	}

	
	public void setComponentType(int componentType) {
		this.componentType = componentType;
	}
	
	public Component getComponent() {
		return component;
	}
	public int getComponentType() {
		return componentType;
	}
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public ComponentProxy(Component component) {
		this.component = component;
	}
	
	public ComponentProxy() {
	}
	public void setComponent(Component component) {
		this.component = component;
	}
	
	@Override
	public void init(Context ctx, String xml) throws ComponentInitException {
		component.init(ctx, xml);
	}
	
	@Override
	public void clean() throws ComponentCleanException {
		// The flag is cleared before delegating so that an execute stuck in its wait loop can
		// exit. Afterwards the wrapped component is gone and isProxy returns false.
		runFlag = false ;
		component.clean();
		component = null;
	}

	@Override
	public Result execute(Context ctx) throws ComponentExecuteException{
		//流程类型为2或者常驻组件时，不等待也不做间隔，直接执行
		if(this.flowInfo.getFlowType() == 2 || this.componentType == Component.COMPONENT_TYPE_STATIC){
			// In debug mode, ctx must be a FlowContext holding the task under _flow_task_vo. This
			// node is reported with status 1 before it runs.
			if(AbstractDebugFlow.DEBUG_FLAG){
				String[] info = new String[]{getId(),"1"};
				TaskVO flowTask = (TaskVO)((FlowContext)ctx).get("_flow_task_vo");
				AbstractDebugFlow.reportNodeStatus(flowTask.getTask_id(), info);
			}
			Result result = component.execute(ctx);
			this.result = result ;
			return result;
		}
		
		
		//如果这个组件的开头是控制流,而且只有一个的话,在执行前需要等待上游组件产生结果
		Map<String,List<BaseConnector>> srcConnMap = this.flowInfo.getSrcConnMap() ;
		List<BaseConnector> srcConnList = srcConnMap.get(getId()) ;
		// Waits only when there is exactly one incoming connector and it is of type 2. With none,
		// several, or another type, execution goes straight to the interval step.
		if(srcConnList != null && srcConnList.size() == 1 && srcConnList.get(0).getConnType() == 2){
			BaseConnector conn = srcConnList.get(0) ;
				String comId = conn.getSrcComponentID() ;
				Map<String,BlockingQueue<FrmDataObj>> rlm =  (Map<String, BlockingQueue<FrmDataObj>>) ((FlowContext)ctx).get("_result_list_map");
 				// Loops until the upstream component's queue in _result_list_map has an entry,
 				// runFlag is cleared, or isIdleRun is set, calling SysHelper.waitIt between
 				// checks. A queue for the upstream ID must exist in that map.
 				while(runFlag && (!isIdleRun && rlm.get(comId).isEmpty())){
					SysHelper.waitIt(this, 1L);
				}
		
			//如果有调试系统在跑,而且当前组件是动作组件,那么把所有节点(开始和结束除外)的状态上报为0
			if(AbstractDebugFlow.DEBUG_FLAG && this.getComponentType() == Component.COMPONENT_TYPE_EXECUTE){
				NodeGroup nodeGroup = (NodeGroup) ((FlowContext)ctx).get("debug_exe_group") ;
				TaskVO flowTask = (TaskVO)((FlowContext)ctx).get("_flow_task_vo");
				for(Node node : nodeGroup.getNodes().values()){
					if(!"start".equals(node.getId()) && !"end".equals(node.getId())){
						AbstractDebugFlow.reportNodeStatus(flowTask.getTask_id(),new String[]{node.getId(),"0"});
					}
				}
			}
		}
		
		//间隔时间
		if(this.interva > 0){
			// Converts interva to milliseconds by unit, compared without regard to case: ss is
			// seconds, mm minutes, hh hours, and mi is taken as milliseconds. An unknown unit
			// keeps the seconds default. For example, interva 2 with mm gives 2*60*1000 = 120000
			// ms.
			long intervaL = interva*1000 ;
			
			if("ss".equalsIgnoreCase(intervalUnit)){
				intervaL = interva*1000 ;
			}else if("hh".equalsIgnoreCase(intervalUnit)){
				intervaL = interva*60*60*1000 ;
			}else if("mm".equalsIgnoreCase(intervalUnit)){
				intervaL = interva*60*1000 ;
			}else  if("mi".equalsIgnoreCase(intervalUnit)){
				intervaL = interva ;
			}
			try {
			Thread.sleep(intervaL);
			} catch (InterruptedException e) {
				e.printStackTrace();
				// An interrupt during the sleep aborts this execution with
				// ComponentExecuteException.
				throw new ComponentExecuteException("常驻元件等待运行间隔出错",e);
			} 
		}
		
		
		if(AbstractDebugFlow.DEBUG_FLAG){
			String[] info = new String[]{getId(),"1"};
			TaskVO flowTask = (TaskVO)((FlowContext)ctx).get("_flow_task_vo");
			
			AbstractDebugFlow.reportNodeStatus(
					flowTask.getTask_id(),
					info);
			// In debug mode, the node is marked running and its earlier debug result is cleared
			// before the real execute.
			AbstractDebugFlow.cleanResult(flowTask.getTask_id(),getId());
		}
		Result result = component.execute(ctx);
		this.result = result ;
		return result;
	}
	
	public Result getResult(){
		return this.result ;
	}
}

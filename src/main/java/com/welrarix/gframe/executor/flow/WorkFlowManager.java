/*
 * Keeps process-wide registries of flow definitions and workflow instances, and hands out
 * configured workflows for tasks. getWorkFlow routes by policy type. Standing flows are started or
 * stopped per flow id and instance id through activeFlowMap. Other flows are taken from a
 * per-flow-id pool that giveBackWorkflow fills, or are newly built. parseWorkFlow builds each new
 * instance from a FlowInfo registered through addFlowInfo, fills a fresh or debug context with
 * parameters and the task, and then attaches a listener.
 */
package com.welrarix.gframe.executor.flow;

import com.welrarix.gframe.executor.debug.AbstractDebugFlow;
import com.welrarix.gframe.executor.listener.ResidentFlowListener;
import com.welrarix.gframe.executor.listener.SimpleFlowListener;
import com.welrarix.gframe.extend.ExtendAPIPool;
import com.welrarix.gframe.vo.PolicyVO;
import com.welrarix.gframe.vo.TaskVO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 类说明
 *    工作流程的管理器
 * <p>
 */
public class WorkFlowManager {

    private static Log log = LogFactory.getFactory().getInstance(WorkFlowManager.class);

    /**
     * Idle workflows per flow id; getWorkFlow takes from the front and giveBackWorkflow appends at
     * the end.
     */
    private static Map<String,List<WorkFlow>> wrokFlowMap =new HashMap<String,List<WorkFlow>>();
    
    /**
     * Running standing flows, keyed by the flow id followed directly by the instance id; for
     * example, f1 and 7 give f17.
     */
    private static Map<String,WorkFlow> activeFlowMap =new HashMap<String,WorkFlow>();    

    /**
     * Written by addFlowFile; no method here reads it.
     */
    private static Map<String,String> flowFileMap =new HashMap<String,String>();
    
    private static Map<String,FlowInfo> flowInfoMap =new HashMap<String,FlowInfo>();
    
    
    
    public static synchronized void addFlowInfo(String flowName,FlowInfo flowInfo){
        flowInfoMap.put(flowName, flowInfo);
    }

    public static synchronized FlowInfo getFlowInfo(String flowName){
        return flowInfoMap.get(flowName);
    }
    
    public static synchronized void addFlowFile(String flowName,String flowFilePath){
        flowFileMap.put(flowName, flowFilePath);
    }

    public static synchronized void removeActiveFlowMap(String key){
        synchronized(activeFlowMap){
            activeFlowMap.remove(key);
        }
    }
    
    public static synchronized WorkFlow getActiveWorkFlow(String key){
        synchronized(activeFlowMap){
            return activeFlowMap.get(key);
        }
    }

    
    public static synchronized WorkFlow getWorkFlow(TaskVO flowTask){
	    
        PolicyVO po =flowTask.getPolicyvo();
        if("standing".equals(po.getPolicy_type())){
	        synchronized(activeFlowMap){
                if (po.getAction()==0){
                    //Start up flow
                    if(activeFlowMap.get(flowTask.getFlow_id()+""+flowTask.getFlow_ins_id())!=null){
                        log.info("流程["+flowTask.getFlow_id()+""+flowTask.getFlow_ins_id()+"]已经启动，不能再次启动");
                        return null;
                    }                    
	                WorkFlow workFlow = parseWorkFlow(flowTask);
                    //把启动起来的服务在Map中缓存
	                activeFlowMap.put(flowTask.getFlow_id()+""+flowTask.getFlow_ins_id(), workFlow);
	                return workFlow;
                }else if(po.getAction()==1){
                    //停止流程，从缓存中移除该实例
                    WorkFlow workFlow = activeFlowMap.remove(flowTask.getFlow_id()+""+flowTask.getFlow_ins_id());
                    return workFlow;                    
                }else{
                    return null;
                }
            }
        }else{
            synchronized(wrokFlowMap){
                // The pool is keyed by flow id alone, so an instance given back by one task can be
                // handed to another task of the same flow.
                List<WorkFlow> list = wrokFlowMap.get(flowTask.getFlow_id());
                if (list!=null&&list.size()>0){
                    return list.remove(0);
                }else{
                    WorkFlow workFlow = parseWorkFlow(flowTask);                    
                    return workFlow;
                }                
            }
        }
	}
	
	/**
	 * Not class-synchronized, but it locks wrokFlowMap, the same lock getWorkFlow holds for the
	 * pool, so returns and takes cannot interleave.
	 */
	public static void giveBackWorkflow(String processId,WorkFlow workFlow){
	    synchronized(wrokFlowMap){
            List<WorkFlow> list = wrokFlowMap.get(processId);
            if(list==null){
                list = new ArrayList<WorkFlow>();
                wrokFlowMap.put(processId, list);
            }
            list.add(workFlow);
        }
	}

	private static WorkFlow parseWorkFlow(TaskVO flowTask){
	    
	    log.debug("开始获取流程"+flowTask.getFlow_id());
		FlowInfo flowInfo = getFlowInfo(flowTask.getFlow_id());
		if (flowInfo==null){
		    return null;
		}
		log.debug("flowInfo="+flowInfo);
                
		FlowContext ctx = null;
		// Debug task ids start with debug_ and reuse the context that AbstractDebugFlow holds for
		// that id; any other task gets a new context.
		if(flowTask.getTask_id().startsWith("debug_")){//调试流程，获取原来已经生成的上下文对象
		    ctx = AbstractDebugFlow.getFlowContext(flowTask.getTask_id());
		}else{//生产流程，生成当前任务的新上下文对象
		    ctx = new FlowContext();
		}
        //在 startFlow过程中，赋值常驻流程标志
        PolicyVO policy = flowTask.getPolicyvo();
        if(policy!=null){
            String flowType = policy.getFlowType();
            if("TempDaemon".equalsIgnoreCase(flowType)){
                ctx.setTempDaemon();
            }
        }
        Map<String,String> paras = new HashMap<String,String>();        
        // Policy parameters go in first and task parameters after, so a task value wins on a
        // shared key; every value is cast to String.
        for(String key: flowTask.getPolicyvo().getParas().keySet()){
            paras.put(key, (String)flowTask.getPolicyvo().getParas().get(key));
        }
        
        for(String key: flowTask.getParas().keySet()){
            paras.put(key, (String)flowTask.getParas().get(key));
        }
        // A per-instance serial of the form <millis>_<random fraction>, put in last so it replaces
        // any serial parameter.
        String serial=System.currentTimeMillis()+"_"+Math.random();
        paras.put("serial", serial);
        
		// These context keys are read elsewhere; for example, RealTimeProcessEngine reads
		// _flow_task_vo and _flow_info.
		ctx.put("_paras",paras);
		ctx.put("_flow_task_vo", flowTask);
        ctx.put("_flow_info", flowInfo);
        ExtendAPIPool api =ExtendAPIPool.getExtendAPIPool();
        ctx.put("_extend_api_pool", api);
        
        //设置WorkFlow属性
        WorkFlow workFlow = flowInfo.getWorkFlow(ctx);
        workFlow.setTimeOut(555555555L);

        // WORK_TYPE_AUTO (1) flows get a ResidentFlowListener that also holds the FlowInfo; every
        // other type gets a SimpleFlowListener that holds only the context.
        if(flowInfo.getFlowType()==WorkFlow.WORK_TYPE_AUTO){
            
            ResidentFlowListener listener = new ResidentFlowListener();
            listener.setFlowContext(ctx);
            listener.setFlowInfo(flowInfo);                
            workFlow.addEventListener(listener);
        }else{
            SimpleFlowListener listener = new SimpleFlowListener();
            listener.setFlowContext(ctx);
            workFlow.addEventListener(listener);
        }       
        
		return workFlow;
	}
	
}

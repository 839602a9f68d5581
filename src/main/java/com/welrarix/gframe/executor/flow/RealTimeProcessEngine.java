/*
 * Runs one node group on its own thread until it is stopped. fire starts a thread named after the
 * flow, and run chooses a loop by group type. For type 2 the loop keeps handing the start node to
 * the listener's beforeNodeTriggered, and it pauses on the node's monitor while the node is in
 * debug mode. For type 1 the loop keeps firing one BatchProcessEngine and then empties the
 * per-node result queues. The context, node group and listener must be set before fire, and stop
 * ends the loop after the pass in progress.
 */
package com.welrarix.gframe.executor.flow;

import com.welrarix.gframe.executor.data.FrmDataObj;
import com.welrarix.gframe.executor.debug.AbstractDebugFlow;
import com.welrarix.gframe.executor.listener.FlowListener;
import com.welrarix.gframe.executor.listener.Node;
import com.welrarix.gframe.executor.listener.NodeCompletedEvent;
import com.welrarix.gframe.executor.listener.NodeGroup;
import com.welrarix.gframe.executor.listener.NodeTriggeredEvent;
import com.welrarix.gframe.executor.model.BaseConnector;
import com.welrarix.gframe.executor.model.ComponentInitException;
import com.welrarix.gframe.util.helper.SysHelper;
import com.welrarix.gframe.vo.TaskVO;

import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 类说明
 *    运行即时流程（常驻）的引擎
 * <p>
 */
public class RealTimeProcessEngine implements WorkFlowEngine,Runnable {

    private static Log log = LogFactory.getFactory().getInstance(RealTimeProcessEngine.class);

    private FlowContext ctx;

    private NodeGroup nodeGroup;
    
    /**
     * Set by stop and read at the top of each loop pass in run, so a stop only takes effect after
     * the current pass finishes.
     */
    private boolean isStop=false;
    
    /**
     * True while run executes on the engine thread, including time spent waiting at a debug
     * breakpoint.
     */
    private boolean running=false;
    /**
     * 设置流程总上下文环境参数
     * @param ctx
     */
    public void setFlowContext(FlowContext ctx) {
        this.ctx=ctx;
    }

    /**
     * 设置流程的分组（1批量组）和常驻组（2）
     * @param nodeGroup
     */
    public void setNodeGroup(NodeGroup nodeGroup) {
        this.nodeGroup=nodeGroup;
    }

    /**
     * 流程执行超时时间
     */
    private long timeout=5555200000L;
    
    /**
     * 设置流程执行超时时间
     * @param timeout
     */
    public void setTimeout(long timeout) {        
        this.timeout=timeout;
    }

    /**
     * 流程执行事件监听器
     */   
    private FlowListener listener;    
    
    /**
     * 添加流程执行事件监听器
     * @param listener
     */
    public void setFlowListener(FlowListener listener) {
        this.listener=listener;
    }
    
    /**
     * 流程名称
     */
    private String name="";
    
    public void setName(String name){
        this.name=name;        
    }
    
    /**
     * 执行流程（启动一个非阻塞式线程）    <p>
     * 常驻组：循环触发开始节点，直到流程被停止<p>
     * 批量组：循环运行BatchProcessEngine，每次运行后清空节点的结果队列<p>
     * 
     * @throws Exception
     */    
    public void fire() throws Exception {
        Thread t=new Thread(this);
        t.setName(name);
        t.start();
    }
    
	public void run(){
	    this.running=true;
        try{
    		// Type 2 is the resident loop and type 1 is the batch loop; any other type falls
    		// straight through, so running is set and cleared without doing any work.
    		if(this.nodeGroup.getNodeGroupType()==2){
    			Node node=this.nodeGroup.getStartNode();
    			TaskVO flowTask=(TaskVO)ctx.get("_flow_task_vo");
    	        if(AbstractDebugFlow.DEBUG_FLAG){
	                // Under the debug flag, this engine is stored under debug_engine_<task
	                // id>_<start node id>, which gives callers a way to reach releaseDebug for
	                // this group.
	                ctx.put("debug_engine_"+flowTask.getTask_id()+"_"+node.getId(),this);
	            }
    	        long actTime=0L;
    	        int num=0;
    			while(!isStop){
    			    long start=System.nanoTime();
    			    if(node.isDebug()){
    			        // Blocks until releaseDebug calls notifyAll on this same node object;
    			        // while debug stays on, each release lets the node trigger once more
    			        // before the loop waits again.
    			        synchronized(node){
    			            node.wait();
    			        }
    			    }
	                try{
	                    // Listener exceptions are dropped so that one failed trigger does not end
	                    // the resident loop.
	                    this.listener.beforeNodeTriggered(new NodeTriggeredEvent(ctx,node));
	                }catch(Exception e){
	                    
	                }
	                num++;
	                long end=System.nanoTime();
	                actTime+=(end-start);
	                // The start time is taken before any debug wait, so that wait is counted. For
	                // example, 10000 passes totalling 2500000 ns log 2500000, and both counters
	                // restart at zero.
	                if(num==10000){
	                    log.info("["+this.name+"]常驻元件["+node.getId()+"]["+node.getName()+"]10000次运行了["+actTime+"]纳秒");
	                    num=0;actTime=0L;
	                }
    			}
    			// Fires once after stop ends the loop; an exception thrown out of the loop, such
    			// as an interrupted wait, skips it.
    			this.listener.afterNodeCompleted(new NodeCompletedEvent(ctx,node));
    		}else if(this.nodeGroup.getNodeGroupType()==1){
    			//批量组执行方法
    		    WorkFlowEngine engine = new BatchProcessEngine(ctx);
    			// Start and end nodes are chosen by type string; if several nodes share a type,
    			// the one iterated last wins, and map order decides which that is.
    			for(Node node:this.nodeGroup.getNodes().values()){
    			    if(node.getType().equals("start")){
    			        this.nodeGroup.setStartNode(node);
    			    }else if(node.getType().equals("end")){
    			        this.nodeGroup.setEndNode(node);
    			    }
                    if(AbstractDebugFlow.DEBUG_FLAG){
                        TaskVO flowTask=(TaskVO)ctx.get("_flow_task_vo");
                        ctx.put("debug_engine_"+flowTask.getTask_id()+"_"+node.getId(),engine);
                        ctx.put("debug_exe_group",this.nodeGroup);
                    }
    			}
    			((BatchProcessEngine)engine).setNodeGroup(this.nodeGroup);
    			((BatchProcessEngine)engine).setFlowListener(this.listener);
    			((BatchProcessEngine)engine).setTimeout(this.timeout);
    			((BatchProcessEngine)engine).setName(name);

    			FlowInfo flowInfo = (FlowInfo)ctx.get("_flow_info");
    			Map<String,List<BaseConnector>> descConnMap=flowInfo.getDescConnMap();
    			
    	        long batchTime=0L;
    	        long num=0L;
    	        log.info("["+this.name+"]批量组开始运行");
    			while(!isStop){
				    long start=System.nanoTime();
    				try{				    
    					// Any exception from a pass, ComponentInitException included, leaves the
    					// loop and is logged by the outer catch, which ends the engine.
    					engine.fire();
    				}catch(ComponentInitException e){
    					throw e;
    				}
                    num++;
                    long end=System.nanoTime();
                    batchTime+=(end-start);
                    if(num==2000){
                        log.info("["+this.name+"]批量流程运行[2000]次消耗的时间["+batchTime+"]");
                        num=0;batchTime=0;
                    }
                    Map<String,BlockingQueue<FrmDataObj>> resListMap=(Map<String,BlockingQueue<FrmDataObj>>)ctx.get("_result_list_map");
                    for(Node node:this.nodeGroup.getNodes().values()){
                        BlockingQueue<FrmDataObj> list = resListMap.get(node.getId());
                        if(list!=null){
                            List<BaseConnector> descConnList=descConnMap.get(node.getId());
                            // A node's queue is emptied, after each object in it is cleared, when
                            // the node has no outgoing connector entry, has more than one, or its
                            // single connector has type 1. A node with exactly one connector of
                            // any other type keeps its queue for the next pass.
                            if(descConnList==null||descConnList.size()>1||descConnList.get(0).getConnType()==1){
                                for(FrmDataObj obj:list){
                                    if(obj!=null){
                                        obj.clear();
                                    }
                                }
                                list.clear();
                            }                            
                        }
                    }
                    if(this.isStop){
                        SysHelper.notifyIt(this);
                    }
    			}
    		}
    	}catch(Exception e){
    		// Failures from either loop end here, so running still returns to false after logging.
    		log.error("["+this.name+"]常驻流程引擎运行异常",e);
    	}
    	this.running=false;

	}
	
    /**
     * 释放流程调试闸口
     */
    public void releaseDebug(String nodeId){
    	Node node=null;
    	// A resident group always releases its start node and ignores nodeId; any other group
    	// looks the node up by id in its node map.
    	if(this.nodeGroup.getNodeGroupType()==2){
    		node=this.nodeGroup.getStartNode();
    	}else{
    		node=this.nodeGroup.getNodes().get(nodeId);
    	}
    	synchronized(node){
    	    node.notifyAll();
    	}
    }

    /**
     * 释放流程整个闸口
     */	
	public void releaseDebugAll(){

	}

    /**
     * 结束当前流程活动状态
     * @throws Exception
     */	
	public void stop() throws Exception{
		// Only raises the flag; isRunning stays true until the thread reaches its next loop check.
		this.isStop=true;
		log.debug("Thread name =["+this.name+"]isStop=["+isStop+"]");
	}
	
    public boolean isRunning(){
        return running;
    }
}

/*
 * Sends task messages to one executor over a socket channel. Other threads add JSON through addMsg
 * into a bounded queue; dispose takes one message at a time, records task status and body through
 * SQL according to the policy type and action, then opens the socket client through init on first
 * use or after a failure and writes the JSON. currentMsg holds the message in progress, so a
 * failed init retries the same message on the next pass; it is cleared after a successful send and
 * after any database or send failure. When lookup fails, init probes connectivity until a timeout
 * and may remove this dispatcher from DispatchMdThread.
 */
package com.welrarix.gframe.controller.action;

import com.welrarix.gframe.common.DataProcessThread;
import com.welrarix.gframe.common.constant.Constant;
import com.welrarix.gframe.common.dc.DCFactory;
import com.welrarix.gframe.common.dc.DCUtil;
import com.welrarix.gframe.common.dc.util.IPConfigCache;
import com.welrarix.gframe.common.dc.vo.node.ExecutorDataVO;
import com.welrarix.gframe.common.socketmq.client.JsonQueueClient;
import com.welrarix.gframe.common.socketmq.client.JsonQueueFactory;
import com.welrarix.gframe.controller.service.SQLCreateUtil;
import com.welrarix.gframe.controller.service.SqlDaoUtil;
import com.welrarix.gframe.controller.service.SqlExecuteCacheFactory;
import com.welrarix.gframe.util.helper.SysHelper;
import com.welrarix.gframe.vo.TaskVO;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * 任务下发线程
 * 
 * 
 */
public class ExecutorDispatcher extends DataProcessThread {
    /** 消息队列 */
    private BlockingQueue<String> queue = new ArrayBlockingQueue<String>(Constant.EXECUTOR_DISPATCHER_LENGTH);
    /** 对应的执行器名称 */
    private String exeName;
    /** 对应的执行器IP */
    private String socketServerIp;
    // 对应的执行器port
    private int socketServerPort;
    /** 对应的socket通道名称 */
    private String channelName;
    /** 对应的socket通道 */
    private JsonQueueClient client = null;
    /**socket 通讯超时时间，如果超出该时间执行容器始终未恢复，对主机判定挂死时间 单位ms*/
    private long socketTimeOut = 10*60*1000 ;
    /**当前下发的消息*/
    private String currentMsg = null;
    
    /**
     * 创建任务下发线程
     * 
     * @param exeName
     */
    public ExecutorDispatcher(String exeName) {
	this.exeName = exeName;
    }

    /**
     * 本线程增加队列消息
     * 
     * @param msg
     *            JSON格式消息
     */
    public void addMsg(String msg) {
	// 加入队列，如果队列满则丢弃消息
	if (!queue.offer(msg)) {
	    // offer returns false at once when the queue already holds
	    // Constant.EXECUTOR_DISPATCHER_LENGTH messages, so the caller never blocks and the message
	    // is lost.
	    log.warn("队列已满，消息[" + msg + "]丢弃");
	}
    }

    /**
     * 初始化socket连接
     */
    private boolean init() {
        // Start of the reconnect window that is measured against socketTimeOut below.
        long time = System.currentTimeMillis();
        boolean initFlag = true;
        //初始化容器信息和收发消息通道
        try {
            DCUtil dcUtil = DCFactory.getDcUtil();
            /*初始化容器的IP和端口PORT*/
            ExecutorDataVO exeData = dcUtil.getExecutorData(exeName);
            //取IP
            socketServerIp = IPConfigCache.getInstance().getIP(exeData.getIp(),exeData.getSocketServerPort(),exeData.getId());
            //取PORT
            socketServerPort = exeData.getSocketServerPort();
            //获取该节点的连接超时时间
            long timeout =  dcUtil.getDownTime(socketServerIp,socketServerPort);
            // A timeout of 0 keeps the default 10*60*1000 = 600000 ms, ten minutes.
            if (timeout != 0){
                socketTimeOut = timeout ;
            }
            /*初始化socket通道的本端名称*/
            channelName = "REMOTE://MD_" + exeName;//定义成MD_容器名
            // 初始化socket通道
            JsonQueueFactory jsonQueueFactory = JsonQueueFactory.getInstance();
            client = jsonQueueFactory.getQueueClient(socketServerIp, socketServerPort,channelName);
            log.debug("容器[" + exeName + "]派发线程[" + socketServerIp + "][" + socketServerPort
                    + "][" + channelName + "][" + client + "]socket通道建立");
        } catch (Exception e) {
            log.error("获取zk容器异常", e);
            // Any exception during lookup or client creation marks init as failed and leads to the
            // reconnect check.
            initFlag = false;
        }
        //socket重连机制，如果重连超过指定时间，则判定容器挂掉
        if (!initFlag){
            // socketServerIp is set only if the lookup reached that step in this or an earlier
            // call; without it there is nothing to probe.
            if (socketServerIp != null){
                int connNum = 0;
                do {
                    // One probe every 5 seconds.
                    SysHelper.waitIt(this, 5000);
                    JsonQueueFactory jsonQueueFactory = JsonQueueFactory.getInstance();
                    boolean isConn = jsonQueueFactory.isNetConnect(socketServerIp, socketServerPort);
                    if (isConn){
                        log.info("sockettest测试与容器["+ socketServerIp+"]["+socketServerPort+"]联通正常,次数["+connNum+"]");
                        // connNum counts successful probes in total; a failed probe does not reset
                        // it.
                        connNum++;
                    }
                    // After 3 successful probes init returns false, so dispose skips sending this
                    // pass and calls init again later. Example: probes succeed at 5, 10 and 15
                    // seconds, and init returns after about 15 seconds.
                    if (connNum == 3) {
                        log.info("sockettest测试与容器["+ socketServerIp+"]["+socketServerPort+"]联通正常，等待恢复zk连接");
                        return initFlag;
                    }
                    
                }while(System.currentTimeMillis() - time <= socketTimeOut);
                // Reached when fewer than 3 probes succeeded before socketTimeOut elapsed since
                // init began.
                log.error("容器"+exeName+ "超过指定时间没有联通，判定容器挂死，启动任务转移,消息共有["+queue.size()+"]个");
                
                // The dispatcher is removed only when no messages are queued; otherwise it stays
                // and dispose retries init later.
                if (queue.isEmpty()){
                    DispatchMdThread.removeExecutorDispatcher(exeName) ;
                }
                return initFlag;
            }else{
                // With no IP known the same removal rule applies, with no probing or waiting.
                if (queue.isEmpty()){
                    DispatchMdThread.removeExecutorDispatcher(exeName) ;
                }
                log.error("容器"+ exeName+"派发线程启动失败");
            }
            
        }
        // True only when the lookup and client creation finished without an exception.
        return initFlag;
                
    }

    /**
     * 消息分发线程的消息循环执行
     */
    public void dispose() {
	log.debug(this.getName() + "容器[" + exeName + "]派发线程启动!");
	
	/**判断是否需要初始化容器信息标志*/
	boolean initFlag = false;
	// initFlag starts false so the first message triggers init; it is set false again after a send
	// failure so the client is rebuilt.
	while (isStart()) {
	    String json = null;
	    try {
	        // A non-null currentMsg is a message left unsent by a failed init, so it is handled
	        // again instead of taking a new one.
	        if (currentMsg == null){
	            // 从队列取消息，队列为空时最多等待2秒
	            json = queue.poll(2, TimeUnit.SECONDS);
	            currentMsg = json;
	        }else{
	            json = currentMsg;
	        }
		
		// The 2-second poll found an empty queue; loop back to recheck isStart.
		if (json == null){
		    continue;
		}
		log.info("收到下发json消息" + json);
	    } catch (Exception e) {
		log.error("容器派发线程初始化及收取消息部分出错！", e);
	    	SysHelper.waitIt(this, 2000);
	    	continue;
	    } catch (Error e) {
	    	log.error("容器派发线程初始化及收取消息部分出错！", e);
	    	// Unlike the Exception branch this one does not continue, so execution falls through
	    	// to the steps below with json as it stands.
	    	SysHelper.waitIt(this, 2000);
	    }
	    /*记录任务状态*/
	    
	    TaskVO taskvo = new TaskVO() ;
	    // Set to cycle when cycle_regular is non-empty, otherwise immdiate, and passed into the
	    // status insert.
	    String policyType = "";//记录任务策略类型--周期/立即
	    
	    try {
	        // Only text containing TaskVO is parsed and recorded; other messages go straight to
	        // sending.
	        if (json != null &&  json.contains("TaskVO")){
	            taskvo.fromJson(json);
	            /**根据cycle_regular判断是周期任务还是立即任务*/
	            if (taskvo.getPolicyvo().getCycle_regular() != null 
	                    && !"".equals(taskvo.getPolicyvo().getCycle_regular())){
	                policyType = "cycle";	                    
	            }else {
	                policyType = "immdiate";
	            }
	           	          
	            
	            /*常驻任务按启动和停止分别处理，否则走后面的普通任务流程*/
	             if("standing".equals(taskvo.getPolicyvo().getPolicy_type()) && taskvo.getPolicyvo().getAction() == 0){/*ACTION=0 常驻任务启动*/
	        	 /*生成任务状态插入语句排队执行*/
	        	 String insertsql ="";
	        	 // Standing start, action 0: status 启动中 with type TempDaemon when flowType matches
	        	 // it ignoring case, otherwise active, and the task body is stored.
	        	 if("TempDaemon".equalsIgnoreCase(taskvo.getPolicyvo().getFlowType())){
	        	     	  insertsql = SQLCreateUtil.createTaskStatusInsertSql(taskvo,exeName,"启动中","TempDaemon",policyType);
	        	 }
	        	 else{
	        	     	  insertsql = SQLCreateUtil.createTaskStatusInsertSql(taskvo,exeName,"启动中","active",policyType);
	        	 }        	
	        	 SqlExecuteCacheFactory.getInstance().addBatch(insertsql, true);
	        	 log.info("生成任务常驻流程启动语句["+insertsql+"]排队执行");
	        	 /*添加任务详细信息-json字符串到数据库*/
	        	 SqlDaoUtil.insertTaskInfo(taskvo.getTask_id(), json);
	        	 log.info("保存任务DAL_TASK_INFO["+taskvo.getTask_id()+"]["+json+"]");
	             }
		
		    /*常驻任务停止*/
	             else if("standing".equals(taskvo.getPolicyvo().getPolicy_type()) && taskvo.getPolicyvo().getAction() == 1){/*ACTION=1 常驻任务停止*/
		        /*生成任务状态更新语句排队执行*/
	        	 String updateSql = SQLCreateUtil.createTaskStatusUpdateSql(taskvo);
	        	 // Standing stop, action 1: only a status update is queued and no body is stored.
	        	 SqlExecuteCacheFactory.getInstance().addBatch(updateSql, true);
	        	 log.info("生成任务更新语句["+updateSql+"]排队执行");
	              
		    
		    /*普通任务*/
	            } else{
	            	 // Every other task gets status 等待容器接收任务 with type execute, and its body is
	            	 // stored.
	            	 String insertsql = SQLCreateUtil.createTaskStatusInsertSql(taskvo,exeName,"等待容器接收任务","execute",policyType);
	        	 SqlExecuteCacheFactory.getInstance().addBatch(insertsql, true);
	        	 log.info("生成任务插入语句["+insertsql+"]排队执行");
	        	 
	        	 /*将任务消息体保存到数据库*/
	        	 SqlDaoUtil.insertTaskInfo(taskvo.getTask_id(), json);
	        	 log.info("保存任务DAL_TASK_INFO["+taskvo.getTask_id()+"]["+json+"]");
		       
	              }
	        }
	        
	    } catch (Exception e) {
		// A database failure drops the message: currentMsg is cleared so the next pass polls a new
		// one, and this one is never sent.
		currentMsg = null;
		log.error("容器派发线程更新数据库部分出错！丢弃该条任务 json="+json, e);
	    	SysHelper.waitIt(this, 2000);
	    	continue;
	    } catch (Error e) {
	    	currentMsg = null;
	    	log.error("容器派发线程更新数据库部分出错！丢弃该条任务 json="+json, e);
	    	SysHelper.waitIt(this, 2000);
	        continue;
	    }
	    
	    /*将任务消息体下发*/
	    try {
		// 初始化socket客户端
		if (!initFlag) {
		    // On failure currentMsg stays set, so the same json is processed again on the next
		    // pass.
		    initFlag = init();
		    if (!initFlag){
		        continue ;
		    }
		}
		// 下发数据
		client.writeData(json);
		// Cleared only after writeData returns without throwing.
		currentMsg = null;
		log.info("容器派发线程下发消息到通道[" + channelName + "]成功[" + json + "]");
	    } catch (Exception e) {
		// A send failure also drops the message and queues status 0 with 任务下发失败 for the task.
		currentMsg = null;
		log.error("容器派发线程下发消息到通道[" + channelName + "]失败[" + json + "]", e);
		try{
		    /*任务下发失败更新状态*/
        		String updsql = SQLCreateUtil.createTaskStatusUpdateSql(taskvo,0,"任务下发失败",exeName);
        	 	SqlExecuteCacheFactory.getInstance().addBatch(updsql,true);
        		log.info("任务："+taskvo.getTask_id()+"下发失败更新语句["+updsql+"]排队执行");
		}catch(Exception e2){
			// A failure to queue the status update is only logged; the loop goes on.
			log.error("任务："+taskvo.getTask_id()+"下发失败更新语句失败",e2); 
		}
		initFlag = false;
		SysHelper.waitIt(this, 2000);
	    } catch (Error e) {
		// This branch drops the message and forces reinit but queues no status update, and waits 1
		// second instead of 2.
		currentMsg = null;
		log.error("容器派发线程下发消息到通道[" + channelName + "]失败[" + json + "]", e);
		initFlag = false;
		SysHelper.waitIt(this, 1000);
	    }
	}
    }

}

/*
 * Resends tasks that executors did not receive. Any thread can queue a task with addTask, and
 * dispose drains the whole static list every 2 s through getTaskList. For each task, it looks up
 * the flow's orientation and records a new status row and task JSON with saveAndUpdate. It then
 * writes the task to this node's queue, a group queue, the executor matching an IP, or the first
 * listed executor found. Send failures are only logged, and nothing in this class puts a drained
 * task back into the list.
 */
package com.welrarix.gframe.controller.action;

import com.welrarix.gframe.common.DataProcessThread;
import com.welrarix.gframe.common.channel.ChannelFactory;
import com.welrarix.gframe.common.channel.DataChannel;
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

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 任务重发器 ，把一段时间后容器端未收到的任务，进行重发
 *
 */
public class TaskRetryDispatcher extends DataProcessThread {
	/**
	 * Shared by all instances and guarded by the class lock through the two static synchronized
	 * methods; dispose touches it only through getTaskList.
	 */
	private static List<TaskVO> taskList= new ArrayList<TaskVO>();
	

	public  static synchronized void addTask(TaskVO task) {
		taskList.add(task);
	}
	
	/**
	 * Copies and then clears under the lock, so each queued task goes into exactly one batch, and
	 * tasks added later wait for the next call.
	 */
	public  static synchronized List<TaskVO> getTaskList(){
		List<TaskVO> list=new ArrayList<TaskVO>();
		list.addAll(taskList);
		taskList.clear();
		return list;
	}
	
	@Override
	public void dispose() {
		log.info("任务重发线程启动");
		while(this.isStart()){
			try {
				List<TaskVO> list=getTaskList();
				if(list.size()==0){
					SysHelper.waitIt(this,2000);
					continue;
				}
				log.debug("获取到"+list.size()+"个需要重发的任务");
				for(TaskVO task:list){
					//取出流程的定向信息
					Map<String,String> taskOrient=SqlDaoUtil.getTaskOrientInfo(task.getFlow_id(),task.getFlow_ins_id());
					// With no orientation row, the task's status is recorded under this node's
					// name, and the task goes to this node's own queue.
					if(taskOrient==null||taskOrient.size()==0){
						//controller正常处理流程
						saveAndUpdate(task,DCFactory.getNodeName());
						noOrient(task);
					}else{
						// An orientation TYPE other than executor, group or ip still saves the
						// status but sends nothing.
						String type=taskOrient.get("TYPE");
						//目标名称
						String destName=taskOrient.get("DESTNAME");
						// An exception from saveAndUpdate reaches the outer catch and skips the
						// rest of this batch, which has already been removed from the shared list.
						saveAndUpdate(task,destName);
						if("executor".equalsIgnoreCase(type)){
							executorOrient(task,destName);
						}else if ("group".equalsIgnoreCase(type)){
							groupOrient(task,destName);
						}else if ("ip".equalsIgnoreCase(type)){
							ipOrient(task,destName);
						}
					}
				}
				
				SysHelper.waitIt(this, 2000);
			}catch (Exception e) {
				log.error("任务重发失败", e);
				SysHelper.waitIt(this, 2000);
			}catch (Error e) {
				log.error("任务重发失败！", e);
				SysHelper.waitIt(this, 2000);
			}
		}
	}
	
	
	private void noOrient(TaskVO task){
		try {
			//如果没有定向，直接发送到TASK_${nodeName} 队列
			String nodeName=DCFactory.getNodeName();
			String channelName="REMOTE://TASK_"+nodeName;
			DataChannel gmq=ChannelFactory.connect(channelName);
			gmq.writeData(task.toJson());
		} catch (Exception e) {
			log.error("流程["+task.getFlow_id()+"]任务["+task.getTask_id()+"]重发失败", e);
		}
	}
	
	private void groupOrient(TaskVO task,String destName){
		try {
			//如果定向到执行容器组，则发送到GROUP_TASK_(group_name)的队列
			String channelName="REMOTE://GROUP_TASK_"+destName;
			log.debug("任务["+task.getTask_id()+"]定向容器组["+destName+"]");
			DataChannel gmq=ChannelFactory.connect(channelName);
			gmq.writeData(task.toJson());
		} catch (Exception e) {
			log.error("流程["+task.getFlow_id()+"]任务["+task.getTask_id()+"]重发失败", e);
		}
	}
	
	
	//定向到某一IP
	private void ipOrient(TaskVO task,String destName) throws Exception{
		// 0 means no matching executor was found, 1 means the task was sent, and -1 means an
		// exception occurred; the last two outcomes are only logged.
		int sendFlag=0;
		try {
			DCUtil dcUtil= DCFactory.getDcUtil();
			List<String> exeNames = dcUtil.getExecutorList();
			for(String name:exeNames){
				ExecutorDataVO exeData=dcUtil.getExecutorData(name);
				if(exeData.getIp().indexOf(destName)>-1){
					//先建立连接
					JsonQueueClient client=getJsonQueueClient(name);
					client.writeData(task.toJson());
					//记录已经找到容器
					sendFlag=1;
					break;
				}
			}
		}catch (Exception e) {
			log.error("流程["+task.getFlow_id()+"]任务["+task.getTask_id()+"]重发失败", e);
			sendFlag=-1;
		}
		if(sendFlag==-1){
			log.debug("重发任务失败，任务["+task.getTask_id()+"]丢弃");
		}else if(sendFlag==0){
			log.debug("没有找到目标IP定向容器["+destName+"]，任务["+task.getTask_id()+"]丢弃");
		}
	}
	
	
	//定向到某一执行容器
	private void executorOrient(TaskVO task,String destName) throws Exception{
		// destName holds executor server names joined by '#', tried in order. For example, with
		// exeA#exeB, exeB is tried only if no registered executor has the server name exeA.
		String[] exes=destName.split("#");
		//标记是否已经找到容器了
		int sendFlag=0;
		try {
			DCUtil dcUtil= DCFactory.getDcUtil();
			List<String> exeNames = dcUtil.getExecutorList();
			
			outer:
			for(String exe:exes){
				for(String exeName:exeNames){
					ExecutorDataVO exeData=dcUtil.getExecutorData(exeName);
					if(exe.equals(exeData.getServerName())){
						JsonQueueClient client=getJsonQueueClient(exeName);
						client.writeData(task.toJson());
						//记录已经找到容器
						sendFlag=1;
						break outer;
					}
				}
			}
		} catch (Exception e) {
			log.error("流程["+task.getFlow_id()+"]任务["+task.getTask_id()+"]重发失败", e);
			sendFlag=-1;
		}
		if(sendFlag==-1){
			log.debug("重发任务失败，等待下次继续判断重发任务["+task.getTask_id()+"]");
		}else if(sendFlag==0){
			log.debug("没有找到目标容器["+destName+"]，等待下次继续判断重发任务["+task.getTask_id()+"]");
		}
	}
	
	
	
	
	
	
	
	//根据容器名称拿到与容器的连接
	private JsonQueueClient getJsonQueueClient(String exeName) throws Exception{
		DCUtil dcUtil= DCFactory.getDcUtil();
		ExecutorDataVO exeData=dcUtil.getExecutorData(exeName);
		// The address is resolved through IPConfigCache from the executor's registered ip, socket
		// port and id, and the queue used is MD_ followed by the executor's name.
		String socketServerIp=IPConfigCache.getInstance().getIP(exeData.getIp(),exeData.getSocketServerPort(), exeData.getId());
		int socketServerPort=exeData.getSocketServerPort();
		String channelName="REMOTE://MD_"+exeName;
		JsonQueueFactory jsonQueueFactory= JsonQueueFactory.getInstance();
		JsonQueueClient client = jsonQueueFactory.getQueueClient(socketServerIp, socketServerPort, channelName);
		return client;
	}
	
	
	/**
	 * The status description is "execute" by default. Standing policies get "TempDaemon" when
	 * their flow type says so and "active" otherwise. Policy type is "cycle" when cycle_regular is
	 * non-empty and "immdiate" otherwise. The method queues the insert, stores the task JSON, then
	 * queues an update built from the task's _old_taskid parameter.
	 */
	private void saveAndUpdate(TaskVO task,String destName) throws Exception{
		//insert 一个新记录
		String flowType=task.getPolicyvo().getPolicy_type();
		String insertsql=null;
		String startDesc="启动中";
		String flowTypeDesc="execute";
		String policyType="";
		if(task.getPolicyvo().getCycle_regular()!=null&&!"".equals(task.getPolicyvo().getCycle_regular())){
			policyType="cycle";
		}else{
			policyType="immdiate";
		}
		if("standing".equals(flowType)){
			if("TempDaemon".equalsIgnoreCase(task.getPolicyvo().getFlowType())){
				flowTypeDesc="TempDaemon";
			}else{
				flowTypeDesc="active";
			}
		}
		insertsql=SQLCreateUtil.createTaskStatusInsertSql(task,destName,startDesc,flowTypeDesc,policyType);
		SqlExecuteCacheFactory.getInstance().addBatch(insertsql,true);
		//保存一份任务的JSON
		SqlDaoUtil.insertTaskInfo(task.getTask_id(), task.toJson());
		log.info("保存任务DAL_TASK_INFO["+task.getTask_id()+"]["+task.toJson()+"]");
		//更新一个旧记录
		String updateSql=SQLCreateUtil.createTaskStatusFailUpdateSql(task.getPara("_old_taskid"));
		SqlExecuteCacheFactory.getInstance().addBatch(updateSql,true);
	}
	


}

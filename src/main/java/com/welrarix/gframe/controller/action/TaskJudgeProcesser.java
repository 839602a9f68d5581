/*
 * Finds duplicate running instances of the same task and stops all but the newest. Each pass reads
 * every controller from DCUtil, and only the node with the smallest id does the check; the others
 * just wait. That node loads active tasks with a cutoff six minutes back and groups them by flow
 * instance id. In each group, it keeps the task with the largest task time and sends a stop policy
 * to POLICY_Q for each of the others. Passes repeat every 60 s, or after 30 s when a pass fails.
 */
package com.welrarix.gframe.controller.action;

import com.welrarix.gframe.common.DataProcessThread;
import com.welrarix.gframe.common.channel.ChannelFactory;
import com.welrarix.gframe.common.channel.DataChannel;
import com.welrarix.gframe.common.dc.DCFactory;
import com.welrarix.gframe.common.dc.DCUtil;
import com.welrarix.gframe.common.dc.vo.node.ControllerDataVO;
import com.welrarix.gframe.controller.service.SqlDaoUtil;
import com.welrarix.gframe.util.helper.SysHelper;
import com.welrarix.gframe.vo.PolicyVO;
import com.welrarix.gframe.vo.TaskVO;

import java.util.ArrayList;
import java.util.List;

public class TaskJudgeProcesser extends DataProcessThread {

	@Override
	public void dispose() {
		log.info("任务判重线程启动");
		while (this.isStart()) {
			try {
				DCUtil dcUtil= DCFactory.getDcUtil();
				String nodeName=DCFactory.getNodeName();
				String minIDName="";
				Long minID=Long.MAX_VALUE;
				List<String> controllerNames = dcUtil.getControllerList();
				//遍历controller,查询出ID最小的那个节点名字
				for(String controllerName:controllerNames){
					ControllerDataVO controllerData=dcUtil.getControllerData(controllerName);
					Long tmpID=controllerData.getId();
					// Strict less-than means that on equal ids the controller listed first is
					// chosen.
					if(tmpID<minID){
						minID=tmpID;
						minIDName=controllerName;
					}
				}
				//当前节点是不是最小节点
				if(nodeName.equals(minIDName)){
					// 6 * 60000 = 360000 ms, so the cutoff is six minutes before now.
					long judgeTime=System.currentTimeMillis()-6*60000;
					List<TaskVO> taskList=SqlDaoUtil.getActiveTaskList(judgeTime);
					judeg(taskList);
				}else{
					log.debug("此controller不负责检测判重任务");
				}
				SysHelper.waitIt(this, 60000);	
			} catch (Exception e) {
				log.error("任务判重失败", e);
				SysHelper.waitIt(this, 30000);
			}catch (Error e) {
				log.error("任务判重失败", e);
				SysHelper.waitIt(this, 30000);
			}
		}
	}
	
	/**
	 * Each call removes the first task and every other task sharing its flow_ins_id from taskList,
	 * then recurses on what is left. Every call shrinks the list, so the recursion ends once one
	 * or no task remains. Example: A(ins1, t=5), B(ins2, t=3), C(ins1, t=9): the first call stops
	 * A and keeps C, leaving [B], and the next call returns.
	 */
	private void judeg(List<TaskVO> taskList){
		if(taskList == null || taskList.size() <= 1){
			return;
		}
		TaskVO task = taskList.remove(0);//获取第一个任务
		//首先排除这批任务中其它的任务，与当前任务不是同一任务实例的
		List<TaskVO> list = new ArrayList<TaskVO>();
		for(TaskVO t:taskList){
			if(task.getFlow_ins_id().equals(t.getFlow_ins_id())){
				list.add(t);
			}
		}
		//判断是否有重复的任务实例
		if(list.size()>0){
			long maxTime = task.getTaskTime();
			TaskVO maxTask = task;
			for(TaskVO t: list){
				taskList.remove(t);
				long tempTime = t.getTaskTime();
				// Strict greater-than means that on equal times the task taken first is kept.
				if(tempTime>maxTime){
					//如果当前获取到的任务发送时间当前最大任务的发送时间还大的话，则
					//更新最大值为当前任务
					maxTime = tempTime;
					maxTask = t;
				}
			}
			//将之前留下的第一个任务放到列表中，因为它与后面的任务也可能都是同一任务实例
			list.add(task);
			list.remove(maxTask);//保留发送时间最大的任务实例，其他的都停止
			for(TaskVO t:list){
				//发送指令，停止任务实例
				try {
					//构造一个停止型指令，对任务进行停止操作
					sendStopTask( t.getTask_id(), t.getPolicyvo().getExecutor_id());
					log.debug("常驻任务重复["+t.getTask_id()+"]发送停止任务成功，目录容器["+t.getPolicyvo().getExecutor_id()+"]");
				} catch (Exception e) {
					log.error("常驻任务重复["+t.getTask_id()+"]发送停止任务失败，目录容器["+t.getPolicyvo().getExecutor_id()+"]",e);
				}
			}
		}
		list.clear();
		list = null;
		//递归循环判重，一直到任务全部判重完毕
		judeg(taskList);
	}
	
	/**
	 * Reloads the stored JSON of the task and turns it into a stop policy: action 1, the given
	 * executor, and _old_taskid set to the stopped task id. TaskRetryDispatcher.saveAndUpdate
	 * reads that same parameter name.
	 */
	private void sendStopTask(String taskId,String exeServerName) throws Exception{
		String json = SqlDaoUtil.getTaskJson(taskId);
		TaskVO task = new TaskVO();
		task.fromJson(json);
		PolicyVO policy = task.getPolicyvo();
		policy.setAction(1);//停止型
		policy.setExecutor_id(exeServerName);
		//记录停止的任务ID
		policy.addPara("_old_taskid", taskId);
		DataChannel gmq = ChannelFactory.connect("REMOTE://POLICY_Q");
		gmq.writeData(policy.toJson());
	}

}

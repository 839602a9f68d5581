/*
 * Checks whether an executor container is still reachable after its node data changes, and moves
 * its work elsewhere when it is not. dispose probes the container's socket port every 5 seconds
 * until three rounds succeed or timeOut passes. On success, restartProcess re-queues unfinished
 * tasks only if the ZooKeeper node was recreated. On failure it raises a self alarm, hands a
 * floating IP to another live executor through doIpSwitch, then moveExecutorTask marks old tasks
 * failed and dispatches retries. The timeOut field bounds both the probe loop and the IP-switch
 * wait, and all SQL writes go through the shared batch cache.
 */
package com.welrarix.gframe.common.dc.zookeeper.watcher;

import com.welrarix.gframe.common.DataProcessThread;
import com.welrarix.gframe.common.channel.ChannelFactory;
import com.welrarix.gframe.common.channel.DataChannel;
import com.welrarix.gframe.common.dc.DCFactory;
import com.welrarix.gframe.common.dc.DCUtil;
import com.welrarix.gframe.common.dc.util.IPConfigCache;
import com.welrarix.gframe.common.dc.vo.node.ExecutorDataVO;
import com.welrarix.gframe.common.socketmq.client.JsonQueueFactory;
import com.welrarix.gframe.controller.action.TaskRetryDispatcher;
import com.welrarix.gframe.controller.action.TaskScanProcesser;
import com.welrarix.gframe.controller.service.SQLCreateUtil;
import com.welrarix.gframe.controller.service.SqlDaoUtil;
import com.welrarix.gframe.controller.service.SqlExecuteCacheFactory;
import com.welrarix.gframe.executor.flow.FlowContext;
import com.welrarix.gframe.util.helper.DateHelper;
import com.welrarix.gframe.util.helper.SysHelper;
import com.welrarix.gframe.vo.MessageVO;
import com.welrarix.gframe.vo.TaskStatusVO;
import com.welrarix.gframe.vo.TaskVO;
import com.welrarix.gframe.vo.innerjson.enums.ActiveStatus;
import com.welrarix.gframe.vo.innerjson.enums.AlarmLevel;
import com.welrarix.gframe.vo.innerjson.enums.AlarmType;
import com.welrarix.gframe.vo.innerjson.impl.SelfAlarmMsg;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 控制器中Executor状态数据变更监听处理工具
 * 用于监听端口，测试容器连通性
 */
public class ConExecutorProcesser extends DataProcessThread {
	protected Log log = LogFactory.getFactory().getInstance(ConExecutorProcesser.class);
	/** 默认超时时间为300秒 */
	private long timeOut = 300000L;
	private String executorName = "";
	/**
	 * Snapshot of the executor data taken when this processor was created; restartProcess compares
	 * its createNodeTime with the live node to detect a restart.
	 */
	private ExecutorDataVO executorDataVO = null;

	/**
	 * 构造函数
	 * @param executorName
	 * @param executorDataVO
	 */
	public ConExecutorProcesser(String executorName,ExecutorDataVO executorDataVO) {
		this.executorName = executorName;
		this.executorDataVO = executorDataVO;
		try {
			DCUtil dcUtil = DCFactory.getDcUtil();
			// Resolves the socket server address from the executor's ';'-separated IP list, port
			// and id; doIpSwitch resolves the target executor's address the same way.
			String socketServerIp = IPConfigCache.getInstance().getIP(executorDataVO.getIp(), executorDataVO.getSocketServerPort(), executorDataVO.getId());
			int socketServerPort = executorDataVO.getSocketServerPort();
			long timeout = dcUtil.getDownTime(socketServerIp, socketServerPort);
			// A returned 0 means no configured down time, so the 300000 ms default stays; an
			// exception also leaves the default.
			if(timeout!=0L) {this.timeOut = timeout;}
			log.debug("容器["+executorName+"]超时时间配置["+this.timeOut+"]");
		} catch (Exception e) {
			log.error("获取容器超时时间异常", e);
		}
	}

	@Override
	public void dispose() {
		JsonQueueFactory jsonQueueFactory = JsonQueueFactory.getInstance();
		long startTime = System.currentTimeMillis();
		// Counts successful rounds over the whole wait and is never reset, so pass, fail, pass,
		// pass reaches 3 on the fourth round.
		int connNum = 0;
		do {
			//此容器使用到的ip，以分号隔开
			String ips = this.executorDataVO.getIp();
			//此容器的监听端口
			int port = this.executorDataVO.getSocketServerPort();
			//尝试socket联通，累计联通成功3次才算正常，超时仍未达到则认为挂了。
			for (String ip : ips.split(";")) {
				// The break below stops at the first reachable IP, so each round adds at most one
				// to connNum however many IPs answer.
				boolean b = jsonQueueFactory.isNetConnect(ip, port);
				if(b) {
					connNum++;
					log.info("容器["+executorName+"]["+ip+"]["+port+"]测试联通通过,次数["+connNum+"]");
					break;//有一个通了,就不再进行其他ip通讯
				}
			}
			 // Checked before sleeping, so the third success exits at once instead of waiting
			 // another 5 seconds.
			 if(connNum==3) {
				 //socket连接成功
				 break;
			 }
			//休眠一段时间再试测
			SysHelper.waitIt(this, 5000L);
		} while (System.currentTimeMillis() - startTime <= this.timeOut);
		
		// connNum can only be 3 here if the loop broke on success; a loop that ran out of time
		// leaves it below 3.
		if(connNum==3) {
			//socket连接成功,等待zk连接成功
			log.info("容器["+executorName+"]测试联通通过,等待zk连接成功");
			try {
				DCUtil dcUtil = DCFactory.getDcUtil();
				//再使用此容器的zk节点信息,进行判断获取.判断此节点是否存在
				ExecutorDataVO exeData = dcUtil.getExecutorData(this.executorName);
				//有连接更新时,重新进行执行任务操作
				if(exeData!=null) {
					//zk连接有效,需要进行判断是否需要重启
					this.restartProcess();
				}else {
					log.info("容器["+executorName+"]虽然socket连接成功,但zk不在线,不做处理");
				}
			} catch (Exception e) {
				log.error("重启判断操作出错", e);
			}
			// A reachable container never reaches the alarm, IP switch or task move below, whether
			// or not its ZooKeeper node exists.
			return;
		}
		log.warn("容器[" + this.executorName + "]测试联通失败");
		// The unfinished task list is read before the alarm and task move, and those tasks'
		// statuses are only changed later in moveExecutorTask.
		List<String> taskIdList = null;
		try {
			//先查看容器未执行完成的任务，发送告警和成功生成新任务前，不更新任务状态为结束。
			taskIdList = SqlDaoUtil.getTaskIdList(executorName);
			log.debug("["+executorName+"]查到还有["+taskIdList.size()+"]个未执行完成的任务");
		} catch (Exception e1) {
			log.error("[" + executorName + "]查询executor[" + executorName + "]未执行完成的任务失败", e1);
		}
		try {
			//发送自身告警
			SelfAlarmMsg selfAlarmMsg = SelfAlarmMsg.Builder.build(executorName, "" + System.currentTimeMillis(), "environment",
					"执行容器宕掉",
					"[" + executorName + "执行容器]宕掉，任务发生切换",
					AlarmLevel.SERIOUS, ActiveStatus.ACTIVE, AlarmType.EXECUTOR_DOWN);
			// Alarm failures are caught on their own so the IP switch and task move still run.
			new FlowContext().sendMessage(selfAlarmMsg);
			log.info("send SelfAlarmMsg of excutor down ");
		} catch (Exception e1) {
			log.error("[" + executorName + "]宕机发送自身告警失败", e1);
		}
		
		try {
			// The IP switch, task move and monitor update share one try, so an exception from
			// doIpSwitch also skips the task move and the monitor update.
			log.debug("[" + this.executorName + "]容器彻底失联（可能性包括：所在主机宕机、进程宕掉、进程僵尸、网络中断）！");
			//IP切换
			doIpSwitch();

			log.debug("[" + this.executorName + "]开始处理容器[" + this.executorName + "]挂死后的任务转移");
			//移动运行中的任务
			this.moveExecutorTask(taskIdList, "容器彻底失联、任务判定失效！");
			// The monitor update for the whole executor is queued only after a one-minute wait
			// following task dispatch.
			SysHelper.waitIt(this, 60*1000L);

			String updatesql = SQLCreateUtil.createTaskMonitorUpdateSql(this.executorName);
			SqlExecuteCacheFactory.getInstance().addBatch(updatesql, true);
		} catch (Exception e) {
			log.error("[" + this.executorName + "]处理executor[" + this.executorName + "]失败", e);
		}
	}

	/**
	 * 重启时进行判断操作
	 * @throws Exception 
	 */
	private void restartProcess() throws Exception {
		DCUtil dcUtil = DCFactory.getDcUtil();
		//再使用此容器的zk节点信息,进行判断获取.判断此节点是否存在
		ExecutorDataVO exeData = dcUtil.getExecutorData(this.executorName);
		//节点创建时间一致,说明未进行挂死与重启,继续执行任务
		if(exeData!=null && executorDataVO.getCreateNodeTime()==exeData.getCreateNodeTime()) {
			log.debug("------容器[" + this.executorName + "]没挂，继续执行任务------");
			return;
		}
		log.debug("[" + this.executorName + "]容器重启");
		//进行容器重启操作,首先进行任务转移操作
		log.debug("[" + this.executorName + "]开始处理容器[" + this.executorName + "]挂死后的任务转移");
		List<String> taskIdList = null;
		try {
			taskIdList = SqlDaoUtil.getTaskIdList(executorName);
			log.debug("[" + this.executorName + "]查到还有[" + taskIdList.size() + "]个未执行完成的任务");
		} catch (Exception e1) {
			log.error("[" + this.executorName + "]查询executor[" + this.executorName + "]未执行完成的任务失败", e1);
		}
		// Nothing is moved when the task query failed or found no unfinished tasks.
		if(taskIdList==null || taskIdList.isEmpty()) {
			return;
		}
		
		//移动运行中的任务
		this.moveExecutorTask(taskIdList, "容器重启、任务判定失效！");
	}

	/**
	 * 移动Executor运行中的任务
	 * @param taskIdList
	 * @param desc
	 */
	private void moveExecutorTask(List<String> taskIdList, String desc) throws Exception {
		for (String taskId : taskIdList) {
			TaskStatusVO status = SqlDaoUtil.getTaskStatusInfo(taskId);
			String flowInsId = status.getFlow_ins_id();
			// Splits the flow instance id at the first '-', so "a-b-c" gives flow name "a" and
			// instance name "b-c".
			String flowName = flowInsId.substring(0, flowInsId.indexOf("-"));
			String flowInsName = flowInsId.substring(flowInsId.indexOf("-") + 1);
			String sourceStartTime = DateHelper.dateToString(new Date(status.getUpdate_time()));
			String changeTime = DateHelper.dateToString(new Date());
			// Records a monitor row per moved task, using the task's last update time as the
			// source start time and now as the change time.
			String insMonitorSql = SQLCreateUtil.createTaskMonitorInsertSql(taskId, flowName, flowInsName, status.getFlowType(), status.getExcutor_id(),
					sourceStartTime, "", changeTime, 0);
			SqlExecuteCacheFactory.getInstance().addBatch(insMonitorSql, true);
			log.debug("[" + this.executorName + "]准备更新taskID[" + taskId + "]的任务状态");
			String json = SqlDaoUtil.getTaskJson(taskId);
			// Without stored task JSON no retry can be built, so the old task is only marked
			// failed with the reason appended to desc.
			if (StringUtils.isBlank(json)) {
				log.warn("任务[" + taskId + "]未查询到DAL_TASK_INFO数据，跳过此任务");
				//标记原任务失败，并注明原因
				markOldTask(desc + ",未生成新任务，疑似DAL_TASK_INFO表清理不正确", taskId);
				continue;
			}
			TaskVO task = new TaskVO();
			try {
				task.fromJson(json);
			} catch (Exception e) {
				log.error("任务[" + taskId + "]转换json失败，json:[" + json + "]");
				//标记原任务失败，并注明原因
				markOldTask(desc + ",未生成新任务，JSON转换错误", taskId);
				continue;
			}
			//该任务需要重试
			if (task.getPolicyvo() != null) {
				//修改原任务的状态
				markOldTask(desc, taskId);
				// Only tasks with a retry policy are marked failed and re-dispatched; tasks
				// without one keep their current status.
				log.debug("[" + this.executorName + "]准备下发恢复任务：" + json);
				//使用新taskid，重新下发
				task.setTask_id(TaskScanProcesser.createRetryTaskID(taskId));
				//设置原taskid 作为参数
				task.addPara("_old_taskid", taskId);
				// The retry copy carries a new id from createRetryTaskID and the original id in
				// the "_old_taskid" parameter, so the two runs can be linked.
				TaskRetryDispatcher.addTask(task);
			}
		}
	}


	/**
	 * 标记旧任务执行失败
	 * @param desc
	 * @param taskId
	 */
	private void markOldTask(String desc, String taskId) {
		// Builds the failure-status update for one task and queues it in the batch cache, the same
		// way every other write here is queued.
		String updatesql = SQLCreateUtil.createExeDownTaskFailStatusUpdateSql(taskId, desc);
		SqlExecuteCacheFactory.getInstance().addBatch(updatesql, true);
	}

	/**
	 * IP切换操作
	 * @throws Exception 
	 */
	private void doIpSwitch() throws Exception {
		DCUtil dcUtil = DCFactory.getDcUtil();
		//执行器名称
		String exeName = this.executorDataVO.getServerName();
		//执行器ip,使用;号进行分隔
		String ips = this.executorDataVO.getIp();
		//浮动ip列表判断
		List<String> ipList = dcUtil.getFloatIpList();
		// Each floating IP is checked against the failed executor's IPs; the returns below end the
		// method after the first IP that needs switching.
		for(String ip:ipList) {
			log.info("浮动IP："+ip+" +:"+ips);
			// indexOf is a substring test on the ';'-joined string, not an exact match against
			// each listed IP.
			if(ips.indexOf(ip)==-1) {
				//当前ip非当前执行器所有,不需要进行任务处理
				continue;
			}
			//判断该ip是否已在其他存活容器上
			List<String> executorNames = dcUtil.getExecutorList();
			// isHave becomes true when any executor still listed in ZooKeeper already holds this
			// IP, in which case no switch is sent.
			boolean isHave = false;
			for(String executorName:executorNames) {
				//获取可用执行器信息
				ExecutorDataVO executorDataVo = dcUtil.getExecutorData(executorName);
				String ipAddr = executorDataVo.getIp();
				if(ipAddr.indexOf(ip) > -1) {
					isHave = true;
					break;
				}
			}	
			if(!isHave) {
				String descExeName = "";
				//查询该容器所在分组的容器列表
				List<String> exeNameList = SqlDaoUtil.getExecutorNameList(exeName);
				List<String> availableExecs = new ArrayList<String>();
				// Ungrouped executors hand their IP only to live executors whose server name
				// appears in no group.
				if(exeNameList==null || exeNameList.size()==0) {
					//选取不属于任何分组的存活容器
					log.info("非分组内容器，寻找不属于任何分组的容器进行分配");
					List<String> exeNames = dcUtil.getExecutorList();
					if(exeNames!=null && exeNames.size()>0) {
						Map<String, List<String>> allGroup = SqlDaoUtil.getExecutorGroupInfo();
						List<String> exesInGroups=new ArrayList<String>();
						for(List<String> groupInfo:allGroup.values()){
							for(String exeInGroup:groupInfo){
								log.info("已分组容器:"+exeInGroup);
								exesInGroups.add(exeInGroup);
							}
						}
						for(String en:exeNames){
							ExecutorDataVO exe=dcUtil.getExecutorData(en);
							log.info("进行分组比较:"+en);
							boolean isMatch=false;
							for(String exeInGroup:exesInGroups){
								if(exe.getServerName().equals(exeInGroup)){
									log.info(en+"["+exe.getServerName()+"]存在于分组中");
									isMatch=true;
									break;
								}
							}
							if(!isMatch){
								log.info(en+"["+exe.getServerName()+"]不存在于任何分组中");
								availableExecs.add(en);
							}
						}
					}
				}else {
					// Grouped executors hand their IP only to live executors whose server name
					// matches a member of the same group.
					List<String> exeNames = dcUtil.getExecutorList();
					for(String descExeServerName : exeNameList) {
						for(String name : exeNames){
							ExecutorDataVO exe = dcUtil.getExecutorData(name);
							if(descExeServerName.equals(exe.getServerName())){
								descExeName = name;
								availableExecs.add(descExeName);
							}
						}
					}
				}
				// Returning here ends the switch for all remaining floating IPs, not just this
				// one.
				if (availableExecs.isEmpty()) {
					log.warn("[" + this.executorName + "]当前gframe系统下已无执行容器，无法完成IP[" + ip + "]切换任务");
					return;
				}
				//使用socket发送消息给选中的服务器进行切换
				log.debug("[" + this.executorName + "]找到[" + availableExecs.size() + "]个可以切换IP的容器，准备发送切换消息");
				// A random pick among the candidates spreads switches across executors.
				descExeName = availableExecs.get(new Random().nextInt(availableExecs.size()));
				log.debug("[" + this.executorName + "]找到可以切换IP的容器[" + descExeName + "]，准备发送切换消息");
				ExecutorDataVO exe = dcUtil.getExecutorData(descExeName);
				
				String socketServerIp = IPConfigCache.getInstance().getIP(exe.getIp(), exe.getSocketServerPort(), exe.getId());
				int socketServerPort = exe.getSocketServerPort();
				// Opens a channel to the chosen executor's socket server and sends it a message
				// carrying the IP to take over.
				DataChannel channel = ChannelFactory.connect("REMOTE://MD_"+descExeName, socketServerIp, socketServerPort);
				MessageVO msg = new MessageVO();
				msg.setType(15);
				msg.addMsgPara("IP", ip);
				channel.writeData(msg.toJson());
				log.debug("[" + this.executorName + "]已将IP切换消息下发容器[" + descExeName + "]");
				//迭代zookeeper的所有节点,进行判定
				long startTime = System.currentTimeMillis();
				// Polls every 5 seconds until any live executor reports the IP or timeOut passes;
				// either way the method then returns.
				while(true) {
					//休眠一段时间再试测
					SysHelper.waitIt(this, 5000L);
					//当循环时间大于最大阈值时,健康监测退出.
					if(System.currentTimeMillis()-startTime>this.timeOut) {
						log.warn("[" + this.executorName + "]规定时间内IP[" + ip + "]没有在容器[" + descExeName + "]切换成功");
						break;
					}
					List<String> exeNames = dcUtil.getExecutorList();
					boolean isSuccess = false;
					for(String name:exeNames) {
						//获取可用执行器信息
						ExecutorDataVO data = dcUtil.getExecutorData(name);
						// Success is judged by the IP appearing on any live executor, not
						// specifically on descExeName.
						if(data.getIp().indexOf(ip)>-1) {
							//此ip在其他容器中存在,即认为挂掉的容器成功切换过来了
							log.debug("[" + this.executorName + "]规定时间内IP[" + ip + "]已经在容器[" + descExeName + "]切换成功");
							isSuccess = true;
							break;
						}
					}
					if(isSuccess) {break;}
				}
				// At most one floating IP is switched per call, because this return is reached
				// after the first IP that needed a switch.
				return;
			}
		}
	}

}

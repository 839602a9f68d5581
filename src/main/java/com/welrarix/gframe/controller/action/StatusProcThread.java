/*
 * Processes task status reports read under this node's name. For a TaskStatusVO message it handles
 * the description prefix and queues the status and monitoring SQL. It forwards a finished or
 * failed sub-flow status to the parent container, and it notifies ScheduleManager unless the
 * message is marked -3. A CycleTaskFinshVO goes straight to ScheduleManager, and anything else is
 * logged. The SQL is queued while holding HeartBeatProcThread's heartbeat map lock, which orders
 * it against container cleanup.
 */
package com.welrarix.gframe.controller.action;

import com.welrarix.gframe.common.DataProcessThread;
import com.welrarix.gframe.common.channel.ChannelFactory;
import com.welrarix.gframe.common.channel.DataChannel;
import com.welrarix.gframe.common.dc.DCFactory;
import com.welrarix.gframe.common.dc.DCUtil;
import com.welrarix.gframe.common.dc.util.IPConfigCache;
import com.welrarix.gframe.common.dc.vo.node.ExecutorDataVO;
import com.welrarix.gframe.controller.action.schedule.ScheduleManager;
import com.welrarix.gframe.controller.service.SQLCreateUtil;
import com.welrarix.gframe.controller.service.SqlExecuteCacheFactory;
import com.welrarix.gframe.util.helper.SysHelper;
import com.welrarix.gframe.vo.CycleTaskFinshVO;
import com.welrarix.gframe.vo.MessageVO;
import com.welrarix.gframe.vo.TaskStatusVO;

import java.util.HashMap;
import java.util.Map;

public class StatusProcThread extends DataProcessThread {
	// 执行器编号 -> 负载记录，心跳线程读取删除
	private static final Map<String, Integer[]> exeCache = new HashMap<String, Integer[]>();
	

	/**
	 * Removes while returning, so a second call for the same id gets null; HeartBeatProcThread
	 * subtracts the result from a returning container's saved load.
	 */
	public static Integer[] getExeNum(String executorId) {
		return exeCache.remove(executorId);
	}
	
	public static void clearExeNum(String executorId) {
		exeCache.remove(executorId);
	}


	@Override
	public void dispose() {
		log.debug(this.getClass() + "线程启动!");
		while (this.isStart()) {
			try {
				Object obj = super.readData(DCFactory.getNodeName());//按节点名读取，将需要集群进行管理的消息进行消息隔离
				if (obj == null) {
					SysHelper.waitIt(this, 1000L);
					continue;
				}
				String json = (String) obj;
				log.info("收到状态json消息" + json);

				// Messages are told apart by class-name text; one that contains both names takes
				// this branch.
				if (json.contains("TaskStatusVO")) {
					TaskStatusVO taskstatus = new TaskStatusVO();
					taskstatus.fromJson(json);
					
					boolean isNotice = true;//描述以-3开头时不通知调度管理器
					// 去掉taskstatus 描述信息中的标记前缀
					if (taskstatus.getDescription().startsWith("-3")) {//【执行前】因数据缺失等强制结束通知
						isNotice = false;
						taskstatus.setDescription(taskstatus.getDescription().substring(2));
					} else if (taskstatus.getDescription().startsWith("-4")) {//【执行中异常】元件反馈异常通知
						//还是要通知，结束当前步骤
						taskstatus.setDescription(taskstatus.getDescription().substring(2));
					} 
					
					// ===============状态入库操作===========开始================
					synchronized (HeartBeatProcThread.getMdInfo()) {
						String updatesql = SQLCreateUtil.createTaskStatusUpdateSql(taskstatus);
						SqlExecuteCacheFactory.getInstance().addBatch(updatesql, true);
						// 将执行器信息加入监控
						int res = taskstatus.getResult();
						// Monitoring records -1 for failure and 1 for every other result; e.g.
						// result 2 becomes 1.
						int changeResult = res == -1 ? -1
								: 1;
						String executorName = taskstatus.getExcutor_id();
						String updateMonitorSql = SQLCreateUtil.createTaskMonitorUpdateSql(taskstatus.getTaskid(), executorName, changeResult);
						SqlExecuteCacheFactory.getInstance().addBatch(updateMonitorSql, true);
					}
					// ===============状态入库操作===========结束================
					
					// 2、判断状态是否需要返回上级
					if ((taskstatus.getResult() == 2
							|| taskstatus.getResult() == -1)
							&& taskstatus.isSubFlow()) {
						log.debug("收到子流程状态信息:" + taskstatus.toJson());
						MessageVO msg = new MessageVO();
						msg.setType(5);
						msg.addMsgPara("policyId", taskstatus.getPolicy_id());
						msg.addMsgPara("task_id", taskstatus.getTaskid());
						msg.addMsgPara("flow_ins_id",
								taskstatus.getFlow_ins_id());// 主流程实例编号
						msg.addMsgPara("excutor_id",
								taskstatus.getExcutor_id());
						msg.addMsgPara("description",
								taskstatus.getDescription());
						msg.addMsgPara("status",
								String.valueOf(taskstatus.getResult()));

						// 向上级容器发送子流程状态消息
						DCUtil dcUtil = DCFactory.getDcUtil();
						// The parent's address comes from DCUtil's executor data, with the IP
						// resolved through IPConfigCache.
						ExecutorDataVO exeData = dcUtil.getExecutorData(taskstatus.getParent_executor_id());
						String socketServerIp = IPConfigCache.getInstance().getIP(exeData.getIp(),exeData.getSocketServerPort(),exeData.getId());
						int socketServerPort = exeData.getSocketServerPort();
						
						DataChannel gmq = ChannelFactory.connect("REMOTE://MD_"+ taskstatus.getParent_executor_id(),socketServerIp,socketServerPort);
						
						gmq.writeData(msg.toJson());
						log.debug("子流程状态信息已发出，子任务task_id:"+ taskstatus.getTaskid());
					}

					// 3、通知调度管理器
					if(isNotice){
						ScheduleManager.noticeStatus(taskstatus);
					}
				} else if (json.contains("CycleTaskFinshVO")) {
					CycleTaskFinshVO ctf = new CycleTaskFinshVO();
					ctf.fromJson(json);
					// 通知调度管理器
					ScheduleManager.noticeStatus(ctf);
				} else {
					log.error("收到不能识别的json消息["+ json + "]");
				}
			} catch (Exception e) {
				// 出错后暂停片刻再继续
				log.error("状态消息入库失败",e);
				// The pause keeps a repeating failure from spinning the loop.
				SysHelper.waitIt(this, 2000L);
			} catch (Error e) {
				// 出错后暂停片刻再继续
				log.error("状态消息入库失败",e);
				SysHelper.waitIt(this, 2000L);
			}
		}
	}

}

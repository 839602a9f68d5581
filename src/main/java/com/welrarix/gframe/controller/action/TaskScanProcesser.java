/*
 * Runs a background check that, about once a minute, finds tasks whose last heartbeat is older
 * than their executor's timeout. Only the controller with the lowest registered id does this
 * check. For each expired task it queues an SQL update marking the task failed by timeout and
 * reloads the task from its stored JSON. A task with a "standing" policy is re-dispatched under a
 * new retry id through TaskRetryDispatcher; any other task is reported to ScheduleManager with
 * result -1.
 */
package com.welrarix.gframe.controller.action;

import com.welrarix.gframe.common.DataProcessThread;
import com.welrarix.gframe.common.dc.DCFactory;
import com.welrarix.gframe.common.dc.DCUtil;
import com.welrarix.gframe.common.dc.util.IPConfigCache;
import com.welrarix.gframe.common.dc.vo.node.ControllerDataVO;
import com.welrarix.gframe.common.dc.vo.node.ExecutorDataVO;
import com.welrarix.gframe.controller.action.schedule.ScheduleManager;
import com.welrarix.gframe.controller.service.SQLCreateUtil;
import com.welrarix.gframe.controller.service.SqlDaoUtil;
import com.welrarix.gframe.controller.service.SqlExecuteCacheFactory;
import com.welrarix.gframe.util.helper.SysHelper;
import com.welrarix.gframe.vo.TaskStatusVO;
import com.welrarix.gframe.vo.TaskVO;

import java.sql.Timestamp;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class TaskScanProcesser extends DataProcessThread
{
	/**
	 * 默认超时时间
	 */
	public static final long DEFAULT_TIME_OUT = 1000 * 60 * 15;

	/**
	 * 重试任务标记
	 */
	public static final String retryTaskSign = "_x";

	/**
	 * 获取重试的taskID
	 * @param taskID
	 * @return
	 */
	public static String createRetryTaskID(String taskID)
	{
		// Appends or bumps a numeric retry suffix: "t1" becomes "t1_x1", "t1_x" becomes "t1_x1",
		// and "t1_x3" becomes "t1_x4"; a non-numeric suffix such as "t1_xa" makes Integer.valueOf
		// throw NumberFormatException.
		String taskRetryName=taskID;
		//如果已经包含_x标记，继续添加数字，如果没有，则追加_x1
		if(taskID.indexOf(retryTaskSign)>-1){
			//取出已经重试的次数
			String retryNum=taskID.substring(taskID.lastIndexOf(retryTaskSign)+retryTaskSign.length());
			//如果没有取到数字，直接加1
			if(StringUtils.isBlank(retryNum))
				taskRetryName=taskID+"1";
			else
			{
				//有数字，先去掉数字，再加数字重试数
				taskRetryName=taskID.substring(0,taskID.indexOf(retryTaskSign)+retryTaskSign.length());
				taskRetryName+=(Integer.valueOf(retryNum).intValue()+1);
			}
		}
		else
		{
			taskRetryName+=retryTaskSign+1;
		}
		return taskRetryName;
	}

	/**
	 * Counts the rounds in which this node ran the timeout check; it only feeds the debug log.
	 */
	private long count=0;
	@Override
    public void dispose() {
        log.info("任务心跳超时检测线程启动");
        while (isStart())
        {
            try
            {
                // Each round starts with a 60-second pause passed to SysHelper.waitIt, so checks
                // run roughly once a minute.
                SysHelper.waitIt(this, 1000 * 60);
                DCUtil dcUtil=DCFactory.getDcUtil();
                //本机控制节点名称
                String nodeName=DCFactory.getNodeName();
                //目前存活的最小id号
                String minIDName="";
                // The loop keeps the controller with the smallest id, and the strict comparison
                // lets the first listed controller win a tie. Only the node whose name matches
                // that winner handles expired tasks.
                Long minID=Long.MAX_VALUE;
                List<String> controllerNames=dcUtil.getControllerList();
                //主要是查询最小的节点号，以决定谁来管理过期任务
                for(String controllerName:controllerNames)
                {
                	ControllerDataVO controllerData=dcUtil.getControllerData(controllerName);
                	Long tmpID=controllerData.getId();
                	if(tmpID<minID)
                	{
                		minID=tmpID;
                		minIDName=controllerName;
                	}
                }
                if(nodeName.equals(minIDName))
                {
                	log.debug("第["+(++count)+"]此检测心跳超时任务");


					//获取各执行者下任务的最后心跳时间
					Map<String, Map<String, Timestamp>> execTaskMap = SqlDaoUtil.getTaskUpdateTimeMapWithExeName();
					long currentTime=System.currentTimeMillis();
					for (String execId : execTaskMap.keySet())
					{

						Long timeout = getTimeOut(execId);
						log.debug("容器[" + execId + "]任务超时时间[" + timeout + "]");
						Map<String, Timestamp> map = execTaskMap.get(execId);
						for (String taskId : map.keySet())
						{
							// Example: with the 15-minute default (900000 ms), a heartbeat 16
							// minutes old is expired and one 14 minutes old is not.
							if (currentTime - map.get(taskId).getTime() > timeout)
							{
								log.debug("任务[" + taskId + "]检测心跳超时，最后心跳时间[" + map.get(taskId)
										+ "]超时时间[" + timeout + "],任务失效");

								//修改任务状态为超时失败
								String updateSql = SQLCreateUtil
										.createTimeoutTaskFailStatusUpdateSql(taskId);
								// The failure update is queued before the JSON lookup, so a task
								// whose JSON is missing still gets it even though the retry or
								// notice below is skipped.
								SqlExecuteCacheFactory.getInstance().addBatch(updateSql, true);


								//从数据库中查询任务json
								String json = SqlDaoUtil.getTaskJson(taskId);
								if (StringUtils.isBlank(json))
								{
									log.warn("use sql[select TASK_JSON from DAL_TASK_INFO where TASKID=" + taskId + "]"
											+ "from db get taskvo fail,timeout check skip!");
									continue;
								}
								TaskVO task = new TaskVO();
								//json转为TaskVO
								task.fromJson(json);

								//判断为守护任务，任务则重试
								if(task.getPolicyvo()!=null&&"standing".equals(task.getPolicyvo().getPolicy_type()))
								{
									//设置任务的重试id
									task.setTask_id(createRetryTaskID(taskId));
									//设置其他参数
									task.addPara("_old_taskid", taskId);
									//任务重新下发
									TaskRetryDispatcher.addTask(task);
								}
								else//否则，不重试，任务状态修改为-1
								{
									// A task without a standing policy is not retried; its result
									// -1 and sub-flow info go to ScheduleManager instead.
									TaskStatusVO taskStatus = new TaskStatusVO();
									taskStatus.setTaskid(taskId);
									taskStatus.setResult(-1);
									//添加子流程信息
									taskStatus.addSubFlowInfo(task);
									ScheduleManager.noticeStatus(taskStatus);
								}
							}
						}
					}
                }
                else
                {
                	log.debug("此controller不负责检测失效任务");
                }

            }
            catch (Exception e)
            {
                // Exceptions and Errors are both caught so the loop survives a bad round, adding a
                // 2-second pause before the usual minute.
                log.error("检测任务状态失败", e);
                SysHelper.waitIt(this, 1000 * 2);
            }
            catch (Error e)
            {
                log.error("检测任务状态失败", e);
                SysHelper.waitIt(this, 1000 * 2);
            }
        }
    }

    /**
     * Heartbeat limit in ms for one executor: 15 minutes if it has no registered data, otherwise
     * its reported down time plus 5 minutes when that exceeds 15 minutes. Example: a 20-minute
     * down time gives 25 minutes, and a 10-minute one gives 15.
     */
    private long getTimeOut(String exeName) throws Exception
    {
    	long addition = 1000 * 60 * 5;
    	DCUtil dcUtil = DCFactory.getDcUtil();
        ExecutorDataVO executorDataVO = dcUtil.getExecutorData(exeName);
        if (executorDataVO == null)
        {
        	return DEFAULT_TIME_OUT;
        } else
        {
        	// The address is resolved through IPConfigCache from the executor's registered ip,
        	// socket port and id, then used with that port to ask DCUtil for the down time.
        	String socketServerIp = IPConfigCache.getInstance().getIP(executorDataVO.getIp(), executorDataVO.getSocketServerPort(), executorDataVO.getId());
			int socketServerPort = executorDataVO.getSocketServerPort();

			log.debug("GET TIMEOUT " + exeName);
			long timeout_exec = dcUtil.getDownTime(socketServerIp, socketServerPort);
            log.debug("EXE TIMEOUT " + timeout_exec);
			long timeout = DEFAULT_TIME_OUT;
			if (timeout_exec > DEFAULT_TIME_OUT)
			{
				timeout = timeout_exec + addition;
			}

			log.debug("GET TIMEOUT " + exeName + " AS " + timeout);
        	return timeout;
        }
    }
}

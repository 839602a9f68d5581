/*
 * Base TimerTask for one cycle policy: subclasses supply period, concurrency, retries, start time,
 * activity and the task generator. run drops the schedule if the policy is inactive, resolves the
 * flow instance, and generates tasks for the scheduled time. It fills each task with flow ids,
 * parameters, its own policy copy and this controller's name, then queues the tasks on the
 * TaskGroup and notifies ScheduleManager. run reads the policy and task group, so setPolicy and
 * setTaskGroup are set before it fires.
 */
package com.welrarix.gframe.controller.action.schedule;

import com.welrarix.gframe.common.dc.DCFactory;
import com.welrarix.gframe.controller.service.cache.CacheFactory;
import com.welrarix.gframe.util.StringUtil;
import com.welrarix.gframe.util.db.SqlUtil;
import com.welrarix.gframe.vo.InstanceInfoVO;
import com.welrarix.gframe.vo.PolicyVO;
import com.welrarix.gframe.vo.TaskVO;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.List;
import java.util.TimerTask;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 策略的调度父类，提供统一规范的调度接口
 */
public abstract class Schedule extends TimerTask
{
    private static Log log=LogFactory.getFactory().getInstance("Schedule_Schedule");

    private static String controller_name="";
    public static long controller_id=0L;
    static{
	    try {
			controller_name =DCFactory.getNodeName();
			controller_id=DCFactory.getDcUtil().getControllerData(controller_name).getId();
		} catch (Exception e) {
			log.error("获取本身controller name出错",e);
		}
    }

	/**
	 * 所属的任务组
	 */
	private TaskGroup taskGroup;

	/**
	 * 该调度的策略
	 */
	protected PolicyVO policy;

	/**
	 * 获取调度的执行周期
	 * @return 周期时间
	 */
	public abstract long getPeriod();
	/**
	 * 获取并发数
	 * @return
	 */
	public abstract int getConcurrentNumber();

	/**
	 * 获取重试次数
	 */
	public abstract int getrRetryNum();

	/**
	 * 获取策略的执行起始时间
	 * @return
	 */
	public abstract long getPolicyStartTime();


	/**
	 * 初始化策略
	 */
	public abstract void init(String initParam);

	/**
	 * 保存策略执行后的状态
	 */
	public abstract void savePolicyStatus();



	/**
	 * 在指定时间之前生产任务
	 * @param executionTime 本次调度的执行时间
	 * @return
	 */
	public abstract List<TaskVO> generateBeforeTimeTasks(long executionTime);

	/**
	 * 判断周期策略是否可用
	 * @return
	 */
	public abstract boolean isActive();

	/**
	 * 设置任务组
	 */
	public void setTaskGroup(TaskGroup taskGroup)
	{
		this.taskGroup=taskGroup;
	}

	/**
	 * 设置对应的策略
	 * @param policy
	 */
	public void setPolicy(PolicyVO policy)
	{
		this.policy=policy;
	}

	@Override
    public void run()
    {
        try
        {
        	if(!isActive())
        	{
        		//删除对应的调度
        		ScheduleManager.deleteSchedule(policy);
        		return;
        	}

        	//查找周期策略的流程信息
        	InstanceInfoVO iiv=CacheFactory.getInstanceInfo(policy.getFlow_ins_id());
        	if(iiv==null)
        	{
        		// A failed lookup triggers one full instance refresh; if the instance is still
        		// unknown, this firing is dropped.
        		CacheFactory.refreshInstanceInfos();
        		iiv=CacheFactory.getInstanceInfo(policy.getFlow_ins_id());
        		if(iiv==null)
        		{
	        		log.error("没有找到流程实例["+policy.getFlow_ins_id()+"]信息!该策略丢弃");
	        		return;
        		}
        	}

        	log.debug("周期策略["+policy.getPolicy_id()+"]调度单次执行");
            //生成任务
            List<TaskVO> tasks = generateBeforeTimeTasks(scheduledExecutionTime());
            log.debug("共生产任务["+(tasks==null?0:tasks.size())+"]个");
            if(tasks==null||tasks.size()<=0) return;
            //先取出扫描开始时间和结束时间，设置完其他参数后再写回，避免被覆盖
            for(TaskVO task:tasks)
            {
            	// The scan window is saved before the parameter copies, which may overwrite
            	// SCAN_START_TIME and SCAN_STOP_TIME; writing it back last keeps the generator's
            	// values.
            	String scanStartTime=task.getPara("SCAN_START_TIME");
            	String scanStopTime=task.getPara("SCAN_STOP_TIME");
            	//克隆该策略
            	PolicyVO policyVO=clonePolicy();
		    	task.setFlow_id(iiv.getFlow_id());
		    	task.setFlow_ins_id(policyVO.getFlow_ins_id());
		    	//设置流程实例参数
		    	HashMap<String, String> para_map=iiv.getParaMap();
		    	for(String key:para_map.keySet())
		    	{
		    		String value=para_map.get(key);
		        	// Null or empty instance values are skipped, and the policy parameters are
		        	// added after the instance ones.
		        	if(value==null||"".equals(value))
		        		continue;
		    		task.addPara(key, value);
		    	}
		    	//设置策略参数,需要单独拿来
		    	HashMap<String, String> policy_para_map=policyVO.getParas();
		    	for(String key:policy_para_map.keySet())
		    	{
		    		String value=policy_para_map.get(key);
		        	if(value==null||"".equals(value))
		        		continue;
		    		task.addPara(key, value);
		    	}
		    	// Only the per-task copy gets flow type TempDaemon; the shared policy is left
		    	// unchanged.
		    	if("active".equals(iiv.getFlowType()))
		    	{
		    		policyVO.setFlowType("TempDaemon");
		    	}
            	task.setPolicyvo(policyVO);
            	//加上Controller_name属性
            	task.addPara("controller_name", controller_name);
            	//设置参数到TASK的PARAMAP里面
            	task.addPara("SCAN_START_TIME", scanStartTime);
            	task.addPara("SCAN_STOP_TIME", scanStopTime);
            }

            taskGroup.addTask(tasks);
            //同时通知线程该策略有新的任务
            ScheduleManager.noticeNewTask(taskGroup.getPolicyId());
        } catch (Exception e)
        {
            // Keeping exceptions inside run matters on a java.util.Timer, where an uncaught one
            // ends the timer thread and all its other tasks.
            log.error("调度运行异常", e);
        }
    }

    /**
     * 克隆一个策略
     * @return
     */
    private PolicyVO clonePolicy()
    {
    	// Copies the orientation, action, cycle rule, ids, type, update time and every parameter
    	// into a new PolicyVO, so per-task changes such as the flow type stay off the shared
    	// policy.
    	PolicyVO vo=new PolicyVO();
    	vo.setOrientType(policy.getOrientType());
    	vo.setOrientValue(policy.getOrientValue());
    	vo.setAction(policy.getAction());
    	vo.setCycle_regular(policy.getCycle_regular());
    	vo.setFlow_ins_id(policy.getFlow_ins_id());
    	vo.setPolicy_id(policy.getPolicy_id());
    	vo.setPolicy_type(policy.getPolicy_type());
    	vo.setUpdateTime(policy.getUpdateTime());

    	for(String key:policy.getParas().keySet())
    	{
    		vo.addPara(key, policy.getParas().get(key));
    	}
    	return vo;
    }

    /**
     * 获取任务的最后一次运行时间
     * @return 如果没有返回的话，那么就是0
     */
    public long queryTaskLastTime()
    {
    	// Returns the newest TIME_STAMP in DAL_TASKSTATUS_INFO for this policy from run_db in
    	// epoch ms. It gives 0 when there is no row or any failure, and the connection, statement
    	// and result set are closed in finally.
    	Connection conn=null;
    	String sql="select top 1 TIME_STAMP from DAL_TASKSTATUS_INFO where policyid=? order by TIME_STAMP desc";
		PreparedStatement ps = null;
		ResultSet rs = null;
		long time=0L;
		try
		{
			conn = SqlUtil.getInstance().getCon("run_db");
			ps = conn.prepareStatement(sql);
			ps.setString(1, policy.getPolicy_id());
			rs = ps.executeQuery();
			if(rs.next())
			{
				time=rs.getTimestamp("TIME_STAMP").getTime();
			}
		}catch (Exception e){
			log.error("查询本策略["+policy.getPolicy_id()+"]最后生成任务的时间失败:conn="+conn+","+StringUtil.createExeptionStr(e),e);
		} finally
		{
			SqlUtil.getInstance().close(conn, ps, rs);
		}
		return time;
    }
}

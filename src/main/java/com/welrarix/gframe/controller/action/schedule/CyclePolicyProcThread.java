/*
 * Keeps ScheduleManager's schedules in step with the cached cycle policies. After a 33-second
 * delay it registers itself with ScheduleManager. Every 15 seconds it then compares CacheFactory's
 * policies with cachePolicyMap: new ids are scheduled, ids whose update time changed are
 * rescheduled, and ids no longer listed are deleted. sendTask dispatches tasks as JSON.
 */
package com.welrarix.gframe.controller.action.schedule;

import com.welrarix.gframe.common.DataProcessThread;
import com.welrarix.gframe.controller.service.cache.CacheFactory;
import com.welrarix.gframe.util.helper.SysHelper;
import com.welrarix.gframe.vo.PolicyVO;
import com.welrarix.gframe.vo.TaskVO;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 周期策略的调度处理
 */
public class CyclePolicyProcThread extends DataProcessThread
{
    private static Log log=LogFactory.getFactory().getInstance("Schedule_CyclePolicyProcThread");

    //所有的策略缓存
    private Map<String,PolicyVO> cachePolicyMap;

    public CyclePolicyProcThread()
    {
    	cachePolicyMap=new HashMap<String, PolicyVO>();
    }

    @Override
    public void dispose()
    {
        SysHelper.waitIt(this, 1000*33);
        //调度代码
        ScheduleManager.setCyclePolicyProcThread(this);
        while (isStart())
        {
            try
            {
                log.debug("开始检测周期调度策略");
                //获取所有策略
                List<PolicyVO> policyList=CacheFactory.getAllCyclePolicyInfos();
                //获取核心信息中的内容
                HashMap<String, String> coreInfosMap=CacheFactory.getAllCoreInfos();

                //从正在运行的策略中比较,如果是新的，直接进行调度；如果是老的，但更新时间不一样，则需要改变调度的时间
                for(PolicyVO policy:policyList)
                {
                	//对于调度策略，需要补充核心信息
                	policy.addAllPara(coreInfosMap);
                	if(cachePolicyMap.containsKey(policy.getPolicy_id()))
                	{
                    	// A missing update time counts as 0. Only a change in update time triggers
                    	// updateSchedule; a change in the core info merged above does not.
                    	long cachePolicyUpdateTime=cachePolicyMap.get(policy.getPolicy_id()).getUpdateTime()==null?0:cachePolicyMap.get(policy.getPolicy_id()).getUpdateTime().getTime();
                    	long policyUpdateTime=policy.getUpdateTime()==null?0:policy.getUpdateTime().getTime();
                    	//更新时间不一样，说明用户做了修改
                    	if(cachePolicyUpdateTime!=policyUpdateTime)
                    	{
                    		cachePolicyMap.put(policy.getPolicy_id(), policy);
                    		//修改调度
                    		ScheduleManager.updateSchedule(policy);
                    	}
                	}
                	else
                	{
                		cachePolicyMap.put(policy.getPolicy_id(), policy);
                		log.debug("没有缓存策略，新增加调度["+policy.getPolicy_id()+"]");
                		ScheduleManager.addSchedule(policy,false);
                	}
                }


                //如果有多删除的需要进行删除操作
                Set<String> keySet=new HashSet<String>();
                // Removal uses a copy of the cached ids minus the ids just listed. Example: cached
                // {A, B} and listed {B, C} leave {A}, so A's schedule is deleted while C was added
                // above.
                for(String key:cachePolicyMap.keySet())
                	keySet.add(key);
                for(PolicyVO policy:policyList)
                	keySet.remove(policy.getPolicy_id());
                for(String key:keySet)
                {
               		log.debug("删除剩余调度["+key+"]");
               		PolicyVO policy=cachePolicyMap.remove(key);
               		ScheduleManager.deleteSchedule(policy);
                }
                SysHelper.waitIt(this, 1000 * 15);
            } catch (Exception e)
            {
                // After a failure the next pass comes after 2 seconds instead of 15.
                log.error("周期调度出错：", e);
                SysHelper.waitIt(this, 1000 * 2);
            } catch (Error e)
            {
                log.error("周期调度出错：", e);
                SysHelper.waitIt(this, 1000 * 2);
            }
        }
    }

    /**
     * 下发任务
     */
    public void sendTask(TaskVO task)
    	{
        try
        {
            // Dispatch errors are logged and not rethrown, so a caller cannot tell a failed send
            // from a good one.
            super.dispatch(task.toJson());
            log.debug("任务[" + task.getTask_id() + "]下发成功");
        } catch (Exception e)
        {
            log.error("任务[" + task.getTask_id() + "]下发失败", e);
        }
    }
}

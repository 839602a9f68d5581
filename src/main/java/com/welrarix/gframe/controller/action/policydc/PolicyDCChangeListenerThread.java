/*
 * Takes policy id strings from this thread's input via readData and passes each to
 * CacheFactory.refreshCyclePolicyDCInfos, waiting one second when nothing is there.
 */
package com.welrarix.gframe.controller.action.policydc;

import com.welrarix.gframe.common.DataProcessThread;
import com.welrarix.gframe.controller.service.cache.CacheFactory;
import com.welrarix.gframe.util.helper.SysHelper;

/**
 * 接收policydc数据并刷新周期策略缓存的线程
 */
public class PolicyDCChangeListenerThread extends DataProcessThread {
	private Boolean startFlag=true;
    @Override
    public void dispose() {
    	while (startFlag)
        {
            try
            {
                Object obj = super.readData();
                if (obj == null)
                {
                    SysHelper.waitIt(this, 1000);
                    continue;
                }
                String controlPolicyIds=(String)obj;
                CacheFactory.refreshCyclePolicyDCInfos(controlPolicyIds);
            }
            catch(Exception e)
            {
            	// A failed refresh is logged and the loop moves straight to the next item.
            	log.error("获取异常！",e);
            }
        }
    }

    /**
     * 结束线程
     */
    public void stopListener()
    {
    	// The loop ends only after its current pass, including any one-second wait, finishes.
    	startFlag=false;
    }
}

package com.welrarix.gframe.controller.action.policydc;

import com.welrarix.gframe.common.DataProcessThread;
import com.welrarix.gframe.common.dc.DCFactory;
import com.welrarix.gframe.common.dc.DCUtil;
import com.welrarix.gframe.common.dc.util.IPConfigCache;
import com.welrarix.gframe.common.dc.vo.node.ControllerDataVO;
import com.welrarix.gframe.common.socketmq.client.JsonQueueClient;
import com.welrarix.gframe.common.socketmq.client.JsonQueueFactory;
import com.welrarix.gframe.controller.service.PolicyDCUtil;
import com.welrarix.gframe.util.helper.SysHelper;

import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PolicyDCCheckThread extends DataProcessThread {
	private static Log log = LogFactory.getLog(PolicyDCChangeListenerThread.class);


	/**
	 * 发送队列名称
	 */
	private final String sendQueueName="REMOTE://DISPATCH_POLICYDC_Q";

	/**
	 * 发送policydc的间隔时间
	 */
	private final int interval=15*1000;
	private Boolean startFlag=true;
	private PolicyDCUtil policyDCUtil;
    @Override
    public void dispose() {
    	policyDCUtil=PolicyDCUtil.getInstance();
    	while (startFlag)
        {
            try
            {
            	// A null result sends nothing that round, and the 15-second wait below still
            	// follows.
            	Map<String,List<String>> policydcRes=policyDCUtil.policyDC();
            	if(policydcRes!=null)
            	{
            		for(String controllerName:policydcRes.keySet())
            		{
            			String msg=null;
            			StringBuffer msgTmp=new StringBuffer();
            			for(String policyId:policydcRes.get(controllerName))
            			{
            				// Example: ids a and b give 'a','b' once the trailing comma is cut; an
            				// empty id list yields an empty message, which is still sent.
            				msgTmp.append("'");
            				msgTmp.append(policyId);
            				msgTmp.append("'");
            				msgTmp.append(",");
            			}
            			if(msgTmp.length()!=0)
            				msg=msgTmp.substring(0,msgTmp.length()-1);
            			else
            				msg="";
            			//获取controller的ip和端口
            			DCUtil dcUtil = DCFactory.getDcUtil();
                        ControllerDataVO controllerData =dcUtil.getControllerData(controllerName);
                        // The reachable address is resolved through IPConfigCache from the
                        // controller's registered ip, socket port and id.
                        String ip =IPConfigCache.getInstance().getIP(controllerData.getIp(),controllerData.getSocketServerPort(), controllerData.getId());
                        Integer port = controllerData.getSocketServerPort();
                        JsonQueueFactory jsonQueueFactory = JsonQueueFactory.getInstance();
                        JsonQueueClient jsonQueueClient = jsonQueueFactory.getQueueClient(ip, port,sendQueueName);
                        jsonQueueClient.writeData(msg);

            		}
            	}
            }
            catch(Exception e)
            {
            	// One try covers the whole map, so a failure for one controller skips the
            	// remaining controllers until the next round.
            	log.error("分发异常！",e);
            }
            SysHelper.waitIt(this, interval);
        }
    }

    /**
     * 结束线程
     */
    public void stopDCCheck()
    {
    	startFlag=false;
    }
}

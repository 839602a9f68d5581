/*
 * Tracks this controller's IP. Every 30 seconds, without end, it reads the local IP and filters it
 * through IPConfigCache. When the result differs from the stored IP, it writes the new IP into
 * this node's controller data. A null filter result is logged, and nothing is updated.
 */
package com.welrarix.gframe.controller.action;

import com.welrarix.gframe.common.dc.DCFactory;
import com.welrarix.gframe.common.dc.DCUtil;
import com.welrarix.gframe.common.dc.util.IPConfigCache;
import com.welrarix.gframe.common.dc.vo.node.ControllerDataVO;
import com.welrarix.gframe.util.SysInfoAuto;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ControllerIPUpdateThread extends Thread {
	
	private final static Log log=LogFactory.getFactory().getInstance(ControllerIPUpdateThread.class);
	//每次执行间隔点
    private final static Long CHECK_RATE=30*1000L;
    
    private String ipOrg=null;
    
    /**
     * Loads the IP from this node's controller data on first use and serves it from the field
     * afterwards.
     */
    private String getIpOrg() throws Exception{
    	if(ipOrg==null){
    		DCUtil dcUtil = DCFactory.getDcUtil();
    		ipOrg = dcUtil.getControllerData(DCFactory.getNodeName()).getIp();
    	}
    	return ipOrg;
    }
	/**
	 * Writes the controller record first and the field second. An exception during the write
	 * therefore leaves the field unchanged, and the next pass tries again.
	 */
	private void setIpOrg(String ipOrg) throws Exception{
		DCUtil dcUtil = DCFactory.getDcUtil();
		ControllerDataVO controllerData = dcUtil.getControllerData(DCFactory.getNodeName());    	
		controllerData.setIp(ipOrg);
		dcUtil.updateControllerData(DCFactory.getNodeName(), controllerData);
		this.ipOrg=ipOrg;
	}
	
	@Override
	public void run(){
		while(true){
			try {
				// An interrupt is only logged; the loop carries on with the check.
				Thread.sleep(CHECK_RATE);
			} catch (InterruptedException e1) {
				log.error(e1);
			}
			try {
				log.info("检测IP");
				String ip = SysInfoAuto.getIP();
				String iplist = IPConfigCache.getInstance().ipListFilter(ip);
				if(iplist!=null){
					ip = iplist;
					if(!ip.equals(getIpOrg())){
						log.info("更新IP："+
								"\n原始IP为："+getIpOrg()+
								"\n更新后为："+ip);
						setIpOrg(ip);
					}
				}else{
					log.error("ipFilter is null ,please check invalid_network_segment or invalid_ips!");
				}
			} catch (Exception e) {
				log.error("检测IP异常！",e);
			}
		}
	}
}

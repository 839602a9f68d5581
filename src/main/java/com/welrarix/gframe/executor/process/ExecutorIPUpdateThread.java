/*
 * Every ten seconds, compares this machine's filtered IP with the IP stored in the executor record
 * for this node, and writes the new value back when they differ. The stored IP is read once
 * through getIpOrg and then cached in ipOrg. setIpOrg updates the record first and the cache only
 * after that succeeds, so a failed write is retried on the next check.
 */
package com.welrarix.gframe.executor.process;

import com.welrarix.gframe.common.dc.DCFactory;
import com.welrarix.gframe.common.dc.DCUtil;
import com.welrarix.gframe.common.dc.util.IPConfigCache;
import com.welrarix.gframe.common.dc.vo.node.ExecutorDataVO;
import com.welrarix.gframe.util.SysInfoAuto;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ExecutorIPUpdateThread extends Thread {

	private static final Log log = LogFactory.getFactory().getInstance(ExecutorIPUpdateThread.class);
	/**
	 * 检测间隔，默认10秒
	 */
	private static final Long CHECK_RATE = 10000L;

	private String ipOrg = null;// 原始IP

	/**
	 * 获取原始IP
	 * 
	 * @return
	 * @throws Exception
	 */
	private String getIpOrg() throws Exception {
		if (ipOrg == null) {
			DCUtil dcUtil = DCFactory.getDcUtil();
			ipOrg = dcUtil.getExecutorData(DCFactory.getNodeName()).getIp();
		}
		return ipOrg;
	}

	private void setIpOrg(String ipOrg) throws Exception {
		DCUtil dcUtil = DCFactory.getDcUtil();
		ExecutorDataVO executorData = dcUtil.getExecutorData(DCFactory.getNodeName());
		executorData.setIp(ipOrg);
		dcUtil.updateExecutorData(DCFactory.getNodeName(), executorData);
		this.ipOrg = ipOrg;

	}

	@Override
	public void run() {
		while (true) {
			try {
				Thread.sleep(CHECK_RATE);
			} catch (InterruptedException e) {

				e.printStackTrace();
			}
			try {
				log.info("检测IP");
				String ip = SysInfoAuto.getIP();
				// A null filter result skips this check entirely, and the loop keeps running.
				String iplist = IPConfigCache.getInstance().ipListFilter(ip);
				if (null != iplist) {
					ip = iplist;
				} else {
					log.error("ipFilter is null ,please check invalid_network_segment or invalid_ips!");
					continue;
				}
				if (!ip.equals(getIpOrg())) {
					log.info("更新IP：" + "\n原始IP为：" + getIpOrg() + "\n更新后为：" + ip);
					setIpOrg(ip);
				}

			} catch (Exception e) {
				// Any failure is logged and the loop goes on to the next ten-second check.
				log.error("检测IP异常！", e);
				e.printStackTrace();
			}
		}
	}
}

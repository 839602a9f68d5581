/*
 * Runs as a background thread that samples CPU user time with vmstat and reports it as a
 * SystemStatusMsg through DataCenterProcesser. The loop wakes every 30 seconds and refreshes the
 * reporting period from the advanced core configuration. It samples only when the current minute
 * is a multiple of that period and differs from the last sampled minute. Each report carries the
 * sample time truncated to the minute and, for node identities 1 and 2, the server name of this
 * controller or executor node as its key.
 */
package com.welrarix.gframe.monitor;

import com.welrarix.gframe.common.DataProcessThread;
import com.welrarix.gframe.common.dc.DCFactory;
import com.welrarix.gframe.common.dc.DCUtil;
import com.welrarix.gframe.common.dc.vo.node.ControllerDataVO;
import com.welrarix.gframe.common.dc.vo.node.CoreDataVO;
import com.welrarix.gframe.common.dc.vo.node.ExecutorDataVO;
import com.welrarix.gframe.run.StartMain;
import com.welrarix.gframe.util.StringUtil;
import com.welrarix.gframe.util.helper.SysHelper;
import com.welrarix.gframe.vo.innerjson.impl.SystemStatusMsg;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * @description cpu占用率监控
 */
public class CPUMonitor extends DataProcessThread {
	private static Log log=LogFactory.getFactory().getInstance(CPUMonitor.class);
	
	private int periodMin = 5;	//定时上报时间,单位：分钟,建议最小时间间隔为1分钟.
	

	@Override
	public void dispose() {
		// Holds the last minute value sampled; -1 matches no minute, so the first qualifying
		// minute always samples.
		int minRec=-1;
		while (isStart()) {
			BufferedReader bufr=null;
			String text="";
			try {
				//30秒检测一次
				SysHelper.waitIt(this, 30 * 1000);
				this.readPeriodMin();
				Calendar now = Calendar.getInstance();
				int minute=now.get(Calendar.MINUTE);
				if(minute%this.periodMin!=0){	//min不到上报时间，不检测监控信息
					continue;
				}
				// Two 30-second wakeups can fall in the same minute, for example 10:15:05 and
				// 10:15:35 with a 5-minute period; minRec lets only the first of them sample.
				if (minute == minRec) {
					continue;
				}
				now.set(Calendar.SECOND, 0);
				String dateTime=StringUtil.Date2String(new Date(now.getTimeInMillis()));
				minRec=minute;
				Process p = Runtime.getRuntime().exec("vmstat 1 2");
				p.waitFor();
				bufr=new BufferedReader(new InputStreamReader(p.getInputStream()));
				String line=null;
				// vmstat 1 2 prints two header lines, then a since-boot sample, then a one-second
				// sample. Stopping at the fourth line leaves that last, current sample in line.
				int i=0;
				while((line=bufr.readLine())!=null){
					text=text+line+"\n";
					i++;
					if(i==4){
						break;
					}
				}
				// 输出不足4行时本次不上报
				if(line==null){
					continue;
				}
	            String[] res=line.trim().split("\\s+");
	            // Index 12 of the whitespace-split sample is the us column, the percentage of CPU
	            // time spent in user code.
	            String us=res[12];
	            log.debug("CPU使用率：["+us+"]");
	            SystemStatusMsg msg=new SystemStatusMsg();
	            msg.setDataValue(Integer.parseInt(us));
	            msg.setDataType(1);
	            msg.setDataTime(dateTime);
	            //按节点身份取服务器名称作为keyId
	    		DCUtil dcUtil = DCFactory.getDcUtil();
	    		String nodeName = DCFactory.getNodeName();
	    		// Identities other than 1 or 2 leave the key ID unset.
	    		if(StartMain.getIdentity() == 1) {
	        		ControllerDataVO controllerData = dcUtil.getControllerData(nodeName);
	        		msg.setKeyId(controllerData.getServerName());
	    		} else if(StartMain.getIdentity() == 2) {
	      			ExecutorDataVO executorData = dcUtil.getExecutorData(nodeName);
	      			msg.setKeyId(executorData.getServerName());
	    		} 
	            DataCenterProcesser.addGMsg(msg);
			} catch (Exception e) {
				log.error("CPU利用率监控异常,正文["+text+"]", e);
			}finally {
				if(bufr!=null){
					try {
						bufr.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				bufr=null;
			}
		}

	}
	
	/**
	 * Reads cpu_monitor from the advanced configuration. A null or blank value keeps the current
	 * period, and a parse failure is logged and also keeps it.
	 */
	private void readPeriodMin(){
		try {
			DCUtil dcUtil = DCFactory.getDcUtil();
			CoreDataVO coreDataVO = dcUtil.getCoreData();
			String periodStr = (String)coreDataVO.getCfgAdvanced().get("cpu_monitor");
			if (periodStr == null || "".equals(periodStr.trim())) {
				return;
			}
			periodStr = periodStr.trim();
			this.periodMin = Integer.parseInt(periodStr);
		} catch (Exception e) {
			log.error("获取cpu监控周期异常", e);
		}
	}

}

/*
 * Periodically reports the JVM's active thread count to the data center as a status message. The
 * dispose loop runs once per pass, rereads the reporting period from the core configuration, and
 * acts only when the current minute is a multiple of that period. It then builds a SystemStatusMsg
 * tagged with this node's server name and hands it to DataCenterProcesser. The node's role comes
 * from StartMain.getIdentity, so the key id is filled only after StartMain has set that role.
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

import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ThreadMonitor extends DataProcessThread {
    static private Log log = LogFactory.getFactory().getInstance(ThreadMonitor.class);
    // 监控采集周期，单位：分钟
    private int periodMin = 5;
    
    public void dispose() {
	// Holds the last minute that produced a report. The loop polls about twice a minute, so
	// without this guard minute 15 would be reported at both 10:15:05 and 10:15:35.
	int minRec = -1;
    	
	while(this.isStart()) {
	    SysHelper.waitIt(this, 30000); // 30秒检查一次
	    // Rereading the period on every pass lets a changed value take effect on the next pass
	    // without a restart.
	    this.readPeriodMin();

	    try {
		Calendar c = Calendar.getInstance();
                int minute = c.get(Calendar.MINUTE);
                // With periodMin 5, minutes 0, 5, 10 and so on qualify. A period of 0 makes the
                // modulo throw ArithmeticException, which the catch below logs, so nothing is
                // reported until the value changes.
                if (minute % periodMin == 0 && minute != minRec) {
                    // Zeroing the seconds aligns the reported time to the start of the minute,
                    // whichever pass within that minute fired.
                    c.set(Calendar.SECOND, 0);
                    String dateTime = StringUtil.Date2String(new Date(c.getTimeInMillis()));
                    minRec = minute;                    
                    int count = Thread.activeCount();
                    SystemStatusMsg msg = new SystemStatusMsg();
                    msg.setDataValue(count);
                    // 数据类型：线程数
                    msg.setDataType(4);
                    msg.setDataTime(dateTime);
                    DCUtil dcUtil = DCFactory.getDcUtil();
                    String nodeName = DCFactory.getNodeName();
                    // While identity is still 0, neither branch runs and the message is sent
                    // without a key id.
                    if (StartMain.getIdentity() == StartMain.IDENTITY_CONTROLLER) {
                        ControllerDataVO controllerData = dcUtil.getControllerData(nodeName);
                        msg.setKeyId(controllerData.getServerName());
                    } else if (StartMain.getIdentity() == StartMain.IDENTITY_EXECUTOR) {
                        ExecutorDataVO executorData = dcUtil.getExecutorData(nodeName);
                        msg.setKeyId(executorData.getServerName());
                    }
                    log.debug("线程数上报[" + count + "]");
                    DataCenterProcesser.addGMsg(msg);
                }
	    } catch (Exception e) {
		log.error("线程监控异常",e);
	    }
	}
    }
    
    /**
     * Reads "thread_monitor" from the advanced core configuration. A missing or blank value, or
     * one that fails to parse, leaves periodMin at its previous value, which is 5 at first.
     */
    private void readPeriodMin() {
    	try {
    	    DCUtil dcUtil = DCFactory.getDcUtil();
    	    CoreDataVO coreDataVO = dcUtil.getCoreData();
    	    String periodStr = (String) coreDataVO.getCfgAdvanced().get("thread_monitor");
    	    if (periodStr != null && !"".equals(periodStr.trim())) {
        		periodStr = periodStr.trim();
        		periodMin = Integer.parseInt(periodStr);
    	    }
    	} catch(Exception e) {
    	    log.error("获取线程监控周期异常",e);
    	}
    }
    
    /**
     * Standalone check that starts ten threads sleeping 5 seconds and waits 2 seconds so they are
     * still alive. It then prints the getAllStackTraces count beside Thread.activeCount, followed
     * by each live thread's name and state.
     */
    public static void main(String [] args) {
	for (int i = 0; i < 10; i++) {
	    Thread t = new Thread(new Runnable() {
		    public void run() {
			try {
			    Thread.sleep(5000);
			} catch (InterruptedException e) {
			    e.printStackTrace();
			}
		    }	
	    });
	    t.setName("t"+i);
	    t.start();
	}	
	
	try {
	    Thread.sleep(2000);
	} catch (InterruptedException e) {
	    e.printStackTrace();
	}
	
	Map map = Thread.getAllStackTraces();
	System.out.println(map.size());
	System.out.println(Thread.activeCount());
	
	Map<Thread, StackTraceElement[]> maps = Thread.getAllStackTraces();
	Set<Thread> threads = maps.keySet();
	for(Thread t:threads){ 
	    System.out.println(t.getName() + t.getState());
	}	
    }
}

/*
 * Samples, on a minute grid, how full the filesystem holding the working directory is, and queues
 * that percentage as a status message. dispose wakes every 30 seconds and refreshes the period
 * from the "disc_monitor" setting through readPeriodMin. When the current minute is a multiple of
 * that period, it runs pwd and df -hl. It takes the longest mount point that prefixes the working
 * directory, falling back to "/", and hands a SystemStatusMsg to DataCenterProcesser. main runs
 * the same two commands and only prints their output.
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
 * 监控磁盘空间使用情况
 *
 */
public class DiscMonitor extends DataProcessThread {
    private static Log log = LogFactory.getFactory().getInstance(DiscMonitor.class);
    /**
     * Sampling period in minutes, default 5. readPeriodMin may replace it on every loop pass, and
     * it must be positive because dispose uses it as a modulus.
     */
    private int periodMin = 5;

    @Override
    public void dispose() {
        // Minute of the last sample. Polling twice a minute can see the same matching minute
        // twice, and this makes the second visit skip it.
        int minRec = -1;
        while (isStart()) {
            // The 30 second pause means every minute of the hour is observed at least once, so no
            // multiple of the period is missed.
            SysHelper.waitIt(this, 30*1000);
            readPeriodMin();
            Calendar now = Calendar.getInstance();
            int minute = now.get(Calendar.MINUTE);
            // Example with period 5: checks at 10:15:10 and 10:15:40 both see minute 15. The first
            // samples and sets minRec to 15; the second is skipped. Minute 0 matches any period.
            if (minute % periodMin == 0 && (minute != minRec)) {
                // Clearing the seconds stamps the sample with its minute rather than the moment of
                // the check.
                now.set(Calendar.SECOND, 0);
                String dateTime = StringUtil.Date2String(new Date(now.getTimeInMillis()));
                minRec = minute;
                BufferedReader bufr = null;
                // Collects the raw output of both commands so a failure can be logged with what
                // was actually read.
                String text = "";
                try {
                    String pwd = "";
                    // Only the first line of pwd output is used as the working directory path.
                    Process p = Runtime.getRuntime().exec("pwd");
                    p.waitFor();
                    bufr = new BufferedReader(new InputStreamReader(p.getInputStream()));
                    String line = null;
                    if ((line = bufr.readLine()) != null) {
                        text += line + "\n";
                        pwd = line;
                    }
                    bufr.close();
                    bufr = null;
                    // In df output the last column is the mount point and the second to last is
                    // the use percentage, such as "45%".
                    p = Runtime.getRuntime().exec("df -hl");
                    p.waitFor();
                    bufr = new BufferedReader(new InputStreamReader(p.getInputStream()));
                    String root="";
                    String rootNum="";
                    String trg = "";
                    String trgNum = "";
                    int i = 0;
                    while ((line = bufr.readLine()) != null) {
                        text += line + "\n";
                        // Skips df's header row.
                        if (++i==1) {
                            continue;
                        }
                        // Indexing from the end of the split keeps the two needed columns right
                        // even when earlier columns differ in number.
                        String res[] = line.trim().split("\\s+");
                        String mounted = res[res.length-1];
                        // The root filesystem is remembered separately, only as a fallback.
                        if ("/".equals(mounted)) {
                            root = mounted;
                            rootNum = res[res.length-2];
                            continue;
                        }
                        // The longest matching mount wins. For a working directory /data/app/run
                        // with mounts /data and /data/app, /data/app is chosen.
                        if (pwd.startsWith(mounted)) {
                            if (mounted.length() > trg.length()) {
                                trg = mounted;
                                trgNum = res[res.length-2];
                            }
                        }
                    }
                    // No non-root mount prefixed the working directory, so the root filesystem's
                    // figure is used.
                    if (trg.length() == 0) {
                        trg = root;
                        trgNum = rootNum;
                    }
                    // Drops the trailing percent sign so "45%" parses as 45. If no line matched at
                    // all, trgNum is empty, substring throws, and the catch below logs it.
                    trgNum = trgNum.substring(0, trgNum.length()-1);
                    log.debug("磁盘利用率" + trg + trgNum);
                    SystemStatusMsg msg = new SystemStatusMsg();
                    msg.setDataValue(Integer.parseInt(trgNum));
                    msg.setDataType(3);
                    msg.setDataTime(dateTime);
                    DCUtil dcUtil = DCFactory.getDcUtil();
                    String nodeName=DCFactory.getNodeName();
                     
                     // The key id is the server name from controller data when the identity is 1,
                     // or from executor data when it is 2. For any other identity it is left
                     // unset.
                     if (StartMain.getIdentity() == 1) {
                         ControllerDataVO controllerData = dcUtil.getControllerData(nodeName);
                         msg.setKeyId(controllerData.getServerName());
                     } else if (StartMain.getIdentity() == 2) {
                         ExecutorDataVO executorData = dcUtil.getExecutorData(nodeName);
                         msg.setKeyId(executorData.getServerName());
                     }
                        DataCenterProcesser.addGMsg(msg);
                } catch(Exception e) {
                    // Any failure, including a non-numeric percentage, is logged with the
                    // collected output; the loop then carries on at the next poll.
                    log.error("磁盘利用率监控异常," + "正文[" + text+"]",e);
                } finally {
                    // Closes the reader still open if an exception interrupted the steps above.
                    if (bufr != null) {
                        try {
                            bufr.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    bufr = null;
                }
            }
        }
    }

    /**
     * Reads the "disc_monitor" advanced setting. An absent or blank value keeps the current
     * period, and lookup or parse failures are logged and also keep it.
     */
    private void readPeriodMin(){
        try {
            DCUtil dcUtil = DCFactory.getDcUtil();
            CoreDataVO coreDataVO = dcUtil.getCoreData();
            String periodStr = (String)coreDataVO.getCfgAdvanced().get("disc_monitor");
            if(null!=periodStr && !"".equals(periodStr.trim())) {
                periodStr = periodStr.trim();
                periodMin = Integer.parseInt(periodStr);
            }
        } catch (Exception e) {
            log.error("获取磁盘监控周期异常",e);;
        }
    }

    /**
     * Standalone check that runs pwd and df -h and prints their output; nothing is parsed or
     * reported.
     */
    public static void main(String args[]) {
        BufferedReader bufr = null;
        String text = "";
        try {
            String pwd = "";
            Process p = Runtime.getRuntime().exec("pwd");
            p.waitFor();
            bufr = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String line = null;
            int i=0;
            while ((line = bufr.readLine()) != null) {
                text += line + "\n";
                if (++i==1) {
                    pwd = line;
                }
            }
            
            System.out.println(text);
            bufr.close();
            bufr = null;
            p = Runtime.getRuntime().exec("df -h");
            p.waitFor();
            bufr = new BufferedReader(new InputStreamReader(p.getInputStream()));
            text = "";
            while ((line = bufr.readLine()) != null) {
                text += line + "\n";
            }
            System.out.println(text);
        } catch(Exception e) {
            log.error("磁盘监控异常," + "正文[" + text+"]",e);
        } finally {
            if (bufr != null) {
                try {
                    bufr.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            bufr = null;
        }
    }
}

/*
 * Measures packet loss from this node to its peers by running the system ping command and queues
 * each loss percentage as a status message. dispose loads the zookeeper host list once, then loops
 * while the thread runs: each pass rereads the period and, on a minute that is a multiple of it,
 * stamps the shared dateTime field and starts a round of pings. A controller node pings every
 * zookeeper host; an executor node pings every registered controller and then every zookeeper
 * host. ping parses the "N% packet loss" figure and hands a SystemStatusMsg keyed "source->target"
 * to DataCenterProcesser, so every message in one round carries the same time.
 */
package com.welrarix.gframe.monitor;

import com.welrarix.gframe.common.DataProcessThread;
import com.welrarix.gframe.common.config.ConfigUtil;
import com.welrarix.gframe.common.constant.SysEnvVar;
import com.welrarix.gframe.common.dc.DCFactory;
import com.welrarix.gframe.common.dc.DCUtil;
import com.welrarix.gframe.common.dc.util.IPConfigCache;
import com.welrarix.gframe.common.dc.vo.node.ControllerDataVO;
import com.welrarix.gframe.common.dc.vo.node.CoreDataVO;
import com.welrarix.gframe.common.dc.vo.node.ExecutorDataVO;
import com.welrarix.gframe.run.StartMain;
import com.welrarix.gframe.util.StringUtil;
import com.welrarix.gframe.util.helper.SysHelper;
import com.welrarix.gframe.vo.innerjson.impl.SystemStatusMsg;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class NetworkMonitor extends DataProcessThread {

    private static Log log = LogFactory.getFactory().getInstance(NetworkMonitor.class);

    /**
     * Host part of each server list entry, filled once by initZkIps; if loading fails early the
     * list stays empty and no zookeeper pings are made.
     */
    private List<String> zkIps = new ArrayList<String>();

    /**
     * Minutes between ping rounds, 5 until readPeriodMin replaces it; a configured 0 makes the
     * modulo in dispose throw, so that pass is logged as an error and skipped.
     */
    private int periodMin = 5;

    /**
     * Prefers the system parameter named by StartMain.zkServerListFileName and falls back to the
     * first line of zkServerList.conf in the config directory; an empty file gives a null line,
     * whose split throws and is logged.
     */
    private void initZkIps() {
        try {
            String info = (String) ConfigUtil.getParamFromSystem(StartMain.zkServerListFileName, false,
                    null);
            if (StringUtils.isNotBlank(info)) {
                log.info("from System get zkServerList[" + info + "]succ");
            } else {
                File file = new File(SysEnvVar.GFRAME_DIR_CFG + "zkServerList.conf");
                BufferedReader br = new BufferedReader(new FileReader(file));
                info = br.readLine();
                br.close();
            }
            String[] infoArray = info.split(";");
            for (String ipStr : infoArray) {
                String[] ipp = ipStr.split(":");
                this.zkIps.add(ipp[0]);
            }
        } catch (Exception e) {
            log.error("init zookeeper ip list fail", e);
        }
    }

    @Override
    public void dispose() {
        // Last minute a round ran, so a minute seen on two passes triggers once: with periodMin 5,
        // passes at 10:05:12 and 10:05:42 both read minute 5 and only the first runs.
        int minRec = -1;
        initZkIps();
        while (isStart()) {
            try {
                // With a 30 000 ms pause between checks, each minute is normally looked at at
                // least once.
                SysHelper.waitIt(this, 30000);
                // Read on every pass, so a changed period takes effect without a restart.
                readPeriodMin();
                Calendar now = Calendar.getInstance();
                int minute = now.get(Calendar.MINUTE);
                if ((minute % periodMin == 0) && (minute != minRec)) {
                    // Seconds are zeroed so the timestamp names the round's minute rather than the
                    // moment the check happened to run.
                    now.set(Calendar.SECOND, 0);
                    dateTime = StringUtil.Date2String(new Date(now.getTimeInMillis()));
                    minRec = minute;
                    // 1: controller node
                    if (StartMain.getIdentity() == 1) {
                        DCUtil dcUtil = DCFactory.getDcUtil();
                        String nodeName = DCFactory.getNodeName();
                        ControllerDataVO controllerData = dcUtil.getControllerData(nodeName);
                        // The resolved socket server address only labels the message key; the ping
                        // itself always runs from this host.
                        String socketServerIp = IPConfigCache.getInstance().getIP(
                                controllerData.getIp(), controllerData.getSocketServerPort(),
                                controllerData.getId());
                        for (String ip : zkIps) {
                            ping(socketServerIp, ip);
                        }
                    // 2: executor node
                    } else if (StartMain.getIdentity() == 2) {
                        DCUtil dcUtil = DCFactory.getDcUtil();
                        String nodeName = DCFactory.getNodeName();
                        ExecutorDataVO executorData = dcUtil.getExecutorData(nodeName);
                        String exeIp = IPConfigCache.getInstance().getIP(executorData.getIp(),
                                executorData.getSocketServerPort(), executorData.getId());
                        // Each controller is resolved the same way and pinged before the zookeeper
                        // hosts.
                        List<String> names = dcUtil.getControllerList();
                        for (String name : names) {
                            ControllerDataVO controllerData = dcUtil.getControllerData(name);
                            String socketServerIp = IPConfigCache.getInstance().getIP(
                                    controllerData.getIp(), controllerData.getSocketServerPort(),
                                    controllerData.getId());
                            ping(exeIp, socketServerIp);
                        }
                        for (String ip : zkIps) {
                            ping(exeIp, ip);
                        }
                    }
                }
            } catch (Exception e) {
                log.error("网络丢包率监控异常", e);
            }
        }
    }

    private String dateTime = "";

    /**
     * Runs "ping -c 5" against the target and waits for the process to exit before reading its
     * output. The first line matching the loss pattern is queued with data type 5, so "4 packets
     * transmitted, 4 received, 23% packet loss" gives value 23 and key "a->b". If no line matches,
     * such as when the host cannot be resolved, only an info line is logged and nothing is queued;
     * text collects the lines read so far for the error log.
     */
    private void ping(String srcIp, String toIp) {
        BufferedReader bufr = null;
        Process p = null;
        String text = "";
        try {
            p = Runtime.getRuntime().exec("ping -c 5 " + toIp);
            p.waitFor();
            bufr = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String line = null;

            String value = "";
            while ((line = bufr.readLine()) != null) {
                text += line + "\n";
                // The digits must follow whitespace, so a fractional figure such as 33.3% does not
                // match.
                Pattern pattern = Pattern.compile("\\s+(\\d+)%\\s+packet\\s+loss");
                Matcher m = pattern.matcher(line);
                if (m.find()) {
                    value = m.group(1);
                    SystemStatusMsg msg = new SystemStatusMsg();
                    msg.setDataValue(Integer.parseInt(value));
                    msg.setDataType(5);
                    msg.setDataTime(dateTime);
                    msg.setKeyId(srcIp + "->" + toIp);
                    DataCenterProcesser.addGMsg(msg);
                    break;
                }
            }
            if ("".equals(value)) {
                log.info("没有取得正确的网络丢包率[" + srcIp + "]->[" + toIp + "]");
            }
        } catch (Exception e) {
            log.error("网络丢包率监控异常[" + srcIp + "]->[" + toIp + "],正文[" + text + "]", e);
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

    /**
     * Reads network_monitor from the advanced core config; a missing or blank value leaves the
     * current period, and a non-numeric one throws inside parseInt, is logged, and also leaves it
     * unchanged.
     */
    private void readPeriodMin() {
        try {
            DCUtil dcUtil = DCFactory.getDcUtil();
            CoreDataVO coreDataVO = dcUtil.getCoreData();
            String periodStr = (String) coreDataVO.getCfgAdvanced().get("network_monitor");
            if ((periodStr == null) || ("".equals(periodStr.trim()))) {
                return;
            }
            periodStr = periodStr.trim();
            this.periodMin = Integer.parseInt(periodStr);
        } catch (Exception e) {
            log.error("获取网络丢包率监控周期异常", e);
        }
    }

    /**
     * Standalone check of the loss pattern against a sample ping summary: prints 23, or "aaaa" if
     * the pattern fails, then prints Integer.MAX_VALUE.
     */
    public static void main(String[] args) {
        String str = "4 packets transmitted, 4 received, 23% packet loss, time 3759ms";
        Pattern pattern = Pattern.compile("\\s+(\\d+)%\\s+packet\\s+loss");
        Matcher m = pattern.matcher(str);
        if (m.find()) {
            System.out.println(m.group(1));
        } else {
            System.out.println("aaaa");
        }
        System.out.println(Integer.MAX_VALUE);
    }

}

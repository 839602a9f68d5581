/*
 * Estimates machine free memory from /proc/meminfo as MemFree plus Buffers plus Cached, and
 * compares its share of MemTotal with a minimum taken from the "machine_mem_free_num" setting. All
 * state lives in static fields shared by the monitor thread and static callers such as
 * MachineMonitorManger. getFreeMemory updates freeMermoy and freePercent, and hasEnoughMem then
 * reads them. While the sub-process task flag is set, dispose logs a reading every five minutes,
 * checking every half second.
 */
package com.welrarix.gframe.monitor;

import com.welrarix.gframe.common.DataProcessThread;
import com.welrarix.gframe.common.dc.DCFactory;
import com.welrarix.gframe.common.dc.DCUtil;
import com.welrarix.gframe.common.dc.vo.node.CoreDataVO;
import com.welrarix.gframe.executor.process.SubProStatusProcesser;
import com.welrarix.gframe.util.helper.SysHelper;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 操作系统内存监控类
 */
public class MachineMemoryMonitor extends DataProcessThread {
    private static Log log = LogFactory.getFactory().getInstance(MachineMemoryMonitor.class);
    /**
     * Interval in milliseconds between logged readings in dispose, five minutes.
     */
    private static int cycle = 5 * 60 * 1000;
    /**
     * Time of the last threshold refresh; it limits configuration reads to one a minute.
     */
    private static long dcTime = 0;
    /**
     * Minimum free percentage. It is 30 until a configured value is read.
     */
    private static int machine_mem_free_num = 30;
    private static double freePercent = 0.0;     //机器的空闲内存百分比
    private static long freeMermoy = 0;         //机器的空闲内存单位KB
    /**
     * Total memory in kB, kept after the first successful parse; -1 means it has not been read
     * yet.
     */
    private static long memTotal = -1;
    @Override
    public void dispose() {
        long lastTime = -1;
        while (super.isStart()) {
            // While the flag is off, no reading is taken and the loop sleeps 5 seconds.
            if (!SubProStatusProcesser.getSubProcessTaskFlag()) {
                SysHelper.waitIt(this, 5 * 1000);
                continue;
            }
            // lastTime moves only on success, so a failed read is retried on the next half-second
            // pass instead of after a full cycle.
            if (lastTime < 0 || System.currentTimeMillis() - lastTime > cycle) {
                long freeMemory = getFreeMemory();
                if (freeMemory < 0) {
                    log.warn("get machine free memory fail");
                } else {
                    log.info("get machine free memory[" + freeMemory + "MB],freePercent[" + freePercent + "%]");
                    lastTime = System.currentTimeMillis();
                }
            }
            SysHelper.waitIt(this, 500);
        }
    }

    public static boolean hasEnoughMem() {
        getFreeMemory();   //每次使用重新统计一次
        // The comparison is strict, so exactly 30% against a threshold of 30 returns false. If the
        // read failed, the previous freePercent is used, and it starts at 0.0, which gives false.
        if (freePercent > machine_mem_free_num) {
            return true;
        } else {
            return false;
        }
    }

    public static long getTotalMemory() {
        if (memTotal == -1) {
            Map<String, Object> map = getMemoryMap();
            try {
                memTotal = Long.parseLong(map.get("MemTotal").toString());
            } catch (Exception e) {
                log.error(e);
            }
        }
        // Converts kB to MB. If parsing never succeeded, -1 / 1024 is 0 in integer division.
        return memTotal / 1024;
    }

    private static Map<String, Object> getMemoryMap() {
        Map<String, Object> map = new HashMap<>();
        InputStreamReader inputs = null;
        BufferedReader buffer = null;
        try {
            inputs = new InputStreamReader(new FileInputStream("/proc/meminfo"));
            buffer = new BufferedReader(inputs);
            String line = "";
            while (true) {
                line = buffer.readLine();
                if (line == null)
                    break;
                int beginIndex = 0;
                // Each line looks like "MemTotal:   16384000 kB". The key is the text before the
                // first colon, and the value is the rest with "kB" removed and trimmed, giving
                // 16384000. Lines without a colon are skipped.
                int endIndex = line.indexOf(":");
                if (endIndex != -1) {
                    String key = line.substring(beginIndex, endIndex);
                    beginIndex = endIndex + 1;
                    endIndex = line.length();
                    String memory = line.substring(beginIndex, endIndex);
                    String value = memory.replace("kB", "").trim();
                    map.put(key, value);
                }
            }
        } catch (Exception e) {
            log.error(e);
        } finally {
            try {
                buffer.close();
                inputs.close();
            } catch (Exception e) {
                log.error(e);
            }
        }
        return map;
    }

    public static long getFreeMemory() {
        Map<String, Object> map = getMemoryMap();
        try {
            // A missing key causes a NullPointerException, which the catch turns into a return of
            // -1 with the shared fields unchanged.
            long memTotal = Long.parseLong(map.get("MemTotal").toString());
            long memFree = Long.parseLong(map.get("MemFree").toString());
            long buffers = Long.parseLong(map.get("Buffers").toString());
            long cached = Long.parseLong(map.get("Cached").toString());
            // Example: MemTotal 16000000, MemFree 2000000, Buffers 500000 and Cached 3500000 give
            // 6000000 kB free, 37.5%, and a return of 5859 MB.
            freeMermoy = memFree + buffers + cached;
            freePercent = (freeMermoy * 1.0 / (memTotal * 1.0)) * 100;
            // The threshold is refreshed at most once a minute, not on every call.
            if (System.currentTimeMillis() - dcTime > 60 * 1000) {
                getMachineMemFreeNum();
                dcTime = System.currentTimeMillis();
                log.info("配置的机器最小空闲内存百分率=" + machine_mem_free_num + "%  当前空闲率=" + freePercent + "%");
            }
            return freeMermoy / 1024;
        } catch (Exception e) {
            log.error(e);
        }
        return -1;
    }

    /**
     * An absent or empty setting keeps the current threshold, and a parse failure is logged and
     * also keeps it. Either way the current value is returned.
     */
    public static int getMachineMemFreeNum() {
        String strNum = "15";
        try {
            DCUtil dcUtil = DCFactory.getDcUtil();
            CoreDataVO coreDataVO = dcUtil.getCoreData();
            strNum = (String) coreDataVO.getCfgAdvanced().get("machine_mem_free_num");
            if (null != strNum && !"".equals(strNum)) {
                machine_mem_free_num = Integer.parseInt(strNum);
            }
        } catch (Exception e) {
            log.error(e);
        }
        return machine_mem_free_num;
    }
}

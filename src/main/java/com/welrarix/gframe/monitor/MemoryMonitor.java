/*
 * Watches the JVM heap from a background thread and gates task execution on it. Every half second
 * dispose works out free heap as a percentage of max heap and sets the shared hasEnoughMem flag
 * against the "executor_mem_free_num" threshold. While memory is low it forces GC at most once a
 * minute; when memory recovers it wakes waiting callers, and every periodMin minutes it queues the
 * used percentage. hasEnoughMem(taskId) blocks callers on the class monitor while memory is low
 * and may stop the waiting task that TaskMemoryCache reports as largest, setting stopFlag until
 * release is called.
 */
package com.welrarix.gframe.monitor;

import com.welrarix.gframe.common.DataProcessThread;
import com.welrarix.gframe.common.dc.DCFactory;
import com.welrarix.gframe.common.dc.DCUtil;
import com.welrarix.gframe.common.dc.vo.node.ControllerDataVO;
import com.welrarix.gframe.common.dc.vo.node.CoreDataVO;
import com.welrarix.gframe.common.dc.vo.node.ExecutorDataVO;
import com.welrarix.gframe.executor.process.FlowTaskManager;
import com.welrarix.gframe.run.StartMain;
import com.welrarix.gframe.util.StringUtil;
import com.welrarix.gframe.util.helper.SysHelper;
import com.welrarix.gframe.vo.innerjson.impl.SystemStatusMsg;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 执行层内存监控</p> 防止过程执行过多,导致内存溢出. 
 */
public class MemoryMonitor extends  DataProcessThread {
    private static Log log = LogFactory.getFactory().getInstance(MemoryMonitor.class);
    /**
     * Latest verdict from dispose; it is true until the first low reading.
     */
    private static boolean hasEnoughMem = true;
    /**
     * Ids of tasks blocked in hasEnoughMem(String), guarded by the class monitor.
     */
    private static List<String> waitTaskIds = new ArrayList<>();
    /**
     * Raised each time a waiter stops its task, and reset to 0 when a waiter resumes. It lets a
     * waiter see that another waiter already stopped a task during its wait.
     */
    private static int changeVersion=0;
    private int periodMin = 5;

    /**
     * 判断是否有足够的内存空间执行
     * true--有
     * false--没有
     */
    public  static boolean hasEnoughMem(String taskId) {
        // Fast path: while memory is sufficient, callers return true without taking the lock.
        if (hasEnoughMem == false) {
            synchronized (MemoryMonitor.class) {
                waitTaskIds.add(taskId);
                while(true) {
                    // Snapshot taken before waiting, so a stop made by another waiter during this
                    // wait can be detected.
                    int tmpChangerVersion=changeVersion;
                    try{
                        // Waiting releases the class monitor. The thread wakes on dispose's
                        // notifyAll once memory recovers, or after 30 seconds.
                        MemoryMonitor.class.wait(30*1000);
                    }catch(InterruptedException e){
                        log.error(e);
                    }
                    if (hasEnoughMem) {
                        changeVersion=0;
                        waitTaskIds.remove(taskId);
                        return true;
                    } else {
                        //为了防止多个任务会同时杀死
                        if (tmpChangerVersion<changeVersion){
                            continue;
                        }
                        // Only the waiter that TaskMemoryCache names as largest among all current
                        // waiters stops its own task; the others go round and wait again.
                        String maxId=TaskMemoryCache.getMaxMemTaskId(waitTaskIds);
                        if (taskId.equals(maxId)){
                            log.info("当前等待任务中内存占用最大的任务是["+taskId+"]");
                            // stopFlag stays true until release() clears it.
                            stopFlag=true;
                            FlowTaskManager.stopTask(taskId,0);
                            waitTaskIds.remove(taskId);
                            changeVersion++;
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }
    
    public static boolean hasEnoughMem(){
        return hasEnoughMem;
    }
    
    private static double freePercent=0;
    
    /**
     * Last free heap percentage computed by dispose.
     */
    public static double getFreePercent(){
        return freePercent;
    }

    private static boolean stopFlag=false;
    public static void release() {
        stopFlag = false;
    }

    public static boolean isStop() {
        return stopFlag;
    }

    /**
     * Timestamps that limit forced GC and configuration refresh to once a minute each.
     */
    private long gcTime = 0;
    private long dcTime = 0;
    private long sendTime=0;
    /**
     * Minimum free heap percentage, default 30, refreshed from configuration while memory is
     * sufficient.
     */
    private int executor_mem_free_num = 30;

    @Override
    public void dispose() {
        int minRec = -1;
        while (isStart()) {
            try{
                long freeMemory = java.lang.Runtime.getRuntime().freeMemory();
                long maxMemory = java.lang.Runtime.getRuntime().maxMemory();
                long totalMemory = java.lang.Runtime.getRuntime().totalMemory();
                // Unallocated heap counts as free. Example: max 1000 MB, total 600 MB and free 100
                // MB give 500 MB used and (1000 - 500) / 1000 = 50%.
                freePercent = (maxMemory * 1.0 - (totalMemory * 1.0 - freeMemory * 1.0)) / (maxMemory * 1.0) * 100;
                // While low, the flag stays false, the loop pauses 2 seconds, and neither status
                // messages nor configuration refreshes happen.
                if (freePercent < executor_mem_free_num) {
                    hasEnoughMem = false;
                    log.info("当前容器空闲内存[" + freePercent + "]已不足设置下限[" + executor_mem_free_num + "]暂时不再接收任务");
                    if (System.currentTimeMillis() - gcTime > 60 * 1000) {
                        TaskMemoryCache.printTaskMemInfo();
                        log.info("系统运行GC");
                        System.gc();
                        gcTime=System.currentTimeMillis();
                    }
                    SysHelper.waitIt(this, 2 * 1000);
                } else {
                    hasEnoughMem = true;
                    // Wakes blocked hasEnoughMem(String) callers on every half-second pass while
                    // memory is sufficient.
                    synchronized(MemoryMonitor.class){
                        MemoryMonitor.class.notifyAll();
                    }
                    if (System.currentTimeMillis() - dcTime > 60 * 1000) {
                        String strNum = "30";
                        try {
                            DCUtil dcUtil = DCFactory.getDcUtil();
                            CoreDataVO coreDataVO = dcUtil.getCoreData();
                            strNum = (String) coreDataVO.getCfgAdvanced().get("executor_mem_free_num");
                            if (null != strNum && !"".equals(strNum)) {
                                executor_mem_free_num = Integer.parseInt(strNum);
                            }
                            readPeriodMin();
                        } catch (Exception e) {
                            log.error(e);
                        }
                        dcTime = System.currentTimeMillis();
                        log.info("进程空闲内存配置百分率=" + executor_mem_free_num + "%");
                    }

                    Calendar now = Calendar.getInstance();
                    int minute = now.get(Calendar.MINUTE);
                    if (minute % periodMin == 0 && (minute != minRec)) {
                        minRec = minute;
                        SystemStatusMsg msg = new SystemStatusMsg();
                        // Reports used percentage rounded; a free figure of 37.4 gives 63.
                        msg.setDataValue((int)Math.round(100.0-freePercent));
                        msg.setDataType(2);
                        now.set(Calendar.SECOND,0);
                        msg.setDataTime(StringUtil.Date2String(new Date(now.getTimeInMillis())));
                        DCUtil dcUtil = DCFactory.getDcUtil();
                        String nodeName=DCFactory.getNodeName();
                         if (StartMain.getIdentity() == 1) {
                             ControllerDataVO controllerData = dcUtil.getControllerData(nodeName);
                             msg.setKeyId(controllerData.getServerName());
                         } else if (StartMain.getIdentity() == 2) {
                             ExecutorDataVO executorData = dcUtil.getExecutorData(nodeName);
                             msg.setKeyId(executorData.getServerName());
                         }
                         DataCenterProcesser.addGMsg(msg);
                         sendTime = System.currentTimeMillis();
                    }
                    SysHelper.waitIt(this, 500);
                }
            }catch(Exception e){
                log.error("内存监控出现异常",e);
                SysHelper.waitIt(this, 2 * 1000);
            }catch(Error e){
                log.error("内存监控出现异常,error",e);
                SysHelper.waitIt(this, 2 * 1000);
            }
        }
    }
    
    /**
     * Reads the "memory_monitor" advanced setting. An absent or blank value keeps the current
     * period, and a failure is logged and also keeps it.
     */
    private void readPeriodMin(){
        try {
            DCUtil dcUtil = DCFactory.getDcUtil();
            CoreDataVO coreDataVO = dcUtil.getCoreData();
            String periodStr = (String)coreDataVO.getCfgAdvanced().get("memory_monitor");
            if(null!=periodStr && !"".equals(periodStr.trim())) {
                periodStr = periodStr.trim();
                periodMin = Integer.parseInt(periodStr);
            }
        } catch (Exception e) {
            log.error("获取内存监控周期异常",e);;
        }
    }

}

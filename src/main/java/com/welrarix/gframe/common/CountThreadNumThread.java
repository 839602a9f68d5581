package com.welrarix.gframe.common;

import com.welrarix.gframe.common.dc.DCFactory;
import com.welrarix.gframe.common.dc.DCUtil;
import com.welrarix.gframe.common.dc.vo.node.CoreDataVO;
import com.welrarix.gframe.executor.process.zk.ZKControllerManager;
import com.welrarix.gframe.util.helper.DateHelper;
import com.welrarix.gframe.util.helper.SysHelper;
import com.welrarix.gframe.vo.ThreadNumMsg;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

/**
 * 统计当前工作进程（工作节点）的线程数量，并将超过阈值的线程数量信息通知ZK
 */
public class CountThreadNumThread extends DataProcessThread {

    /**
     * Passed to sendThreadNum and incremented only when a report is actually sent.
     */
    private long sequence = 0;

    @Override
    public void dispose() {
        log.debug(getClass() + "线程启动!");
        while (isStart()) {
            try {
                String exeName = DCFactory.getNodeName();
                DCUtil dcUtil = DCFactory.getDcUtil();
                CoreDataVO coreDataVO = dcUtil.getCoreData();
                // Defaults to 10 when thread_num_limit is missing or blank. A non-numeric value
                // throws, and the catch below retries after a short wait.
                int threadNumLimit = 10;
                String coreThreadNumLimit = (String) coreDataVO.getCfgAdvanced().get("thread_num_limit");
                if (StringUtils.isNotBlank(coreThreadNumLimit)) {
                    threadNumLimit = Integer.valueOf(coreThreadNumLimit);
                }
                log.info(new StringBuilder("统计线程数量的阈值为：").append(threadNumLimit).toString());
                Map<String, Integer> threadNumMap = getThreadNum();
                List<ThreadNumMsg> threadNumList = convertToList(threadNumMap, exeName, threadNumLimit);
                // Nothing is sent when no thread name reaches the limit.
                if (threadNumList != null && threadNumList.size() > 0) {
                    ZKControllerManager.sendThreadNum(threadNumList, sequence++);
                }

                // A normal round sleeps 10 minutes. After an error the wait is
                // SysHelper.waitIt(this, 10) instead.
                TimeUnit.MINUTES.sleep(10);
            } catch (Exception e) {
                log.error(new StringBuilder("CountThreadNumThread running error:").append(e).toString());
                // Keeps the loop alive after an error, so a bad config value produces repeated
                // errors rather than ending the thread.
                SysHelper.waitIt(this, 10);
            }
        }

    }

    /**
     * 将Map<String, Integer>类型的线程按名字分类与数量转换为List<ThreadNumMsg>类型，只保留数量不低于阈值的线程
     */
    private List<ThreadNumMsg> convertToList(Map<String, Integer> threadNumMap, String exeName, int threadNumLimit) {
        List<ThreadNumMsg> retList = new ArrayList<>();
        ThreadNumMsg threadNumMsg = null;
        for (Map.Entry<String, Integer> entry : threadNumMap.entrySet()) {
            int count = entry.getValue();
            // The limit is inclusive: with a limit of 10, a name seen exactly 10 times is
            // reported.
            if (count < threadNumLimit) {
                continue;
            }

            threadNumMsg = new ThreadNumMsg();
            threadNumMsg.setClassName(entry.getKey());
            // The count is sent as a string, taken from the same map value that was compared
            // against the limit.
            threadNumMsg.setCount(String.valueOf(entry.getValue()));
            threadNumMsg.setExeName(exeName);
            threadNumMsg.setCreateMsgTime(DateHelper.dateToString(new Date()));
            retList.add(threadNumMsg);
        }

        return retList;
    }

    /**
     * 遍历根线程组下所有活动的线程，按线程名称统计数量，包括当前线程
     */
    private Map<String, Integer> getThreadNum() {

        Map<String, Integer> retMap = new HashMap<String, Integer>();
        // Climbs parent links from the current thread's group up to the topmost group, so every
        // thread in the JVM is counted.
        ThreadGroup group = Thread.currentThread().getThreadGroup();
        ThreadGroup topGroup = group;
        /* 遍历线程组树，获取根线程组 */
        while (group != null) {
            topGroup = group;
            group = group.getParent();
        }

        /* 激活的线程数乘2，为冗余数组长度 */
        int slackSize = topGroup.activeCount() * 2;
        // Doubled because threads may start between activeCount() and enumerate(). enumerate
        // silently drops threads that do not fit in the array.
        Thread[] slackThreads = new Thread[slackSize];

        /* 获取根线程组的所有线程 */
        int actualSize = topGroup.enumerate(slackThreads);

        /* copy到一个新的数组，去除冗余成员 */
        Thread[] atualThreads = new Thread[actualSize];
        // Only the first actualSize slots are filled; copying them drops the trailing nulls before
        // iterating.
        System.arraycopy(slackThreads, 0, atualThreads, 0, actualSize);

        /* 遍历统计线程 */
        for (Thread thread : atualThreads) {
            // Threads are grouped by name, so distinct threads that share a name add to one count.
            String threadName = thread.getName();
            if (retMap.containsKey(threadName)) {
                retMap.put(threadName, retMap.get(threadName) + 1);
            } else {
                retMap.put(threadName, 1);
            }
        }

        return retMap;
    }

}

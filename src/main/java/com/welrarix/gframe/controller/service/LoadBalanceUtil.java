/*
 * Tracks how many batch and standing flow tasks each executor is running, and picks an executor
 * for a new task from those counts. Each executor id maps to a two-element Integer array: index 0
 * counts batch tasks and index 1 counts standing tasks. getLoadBalanceChannel raises a slot when
 * it assigns a task, and updateCurrentChannelExecuteTaskNumber lowers it when a task ends.
 * Executors enter the shared static map through addExecutor or the recovery methods and leave it
 * through deleteExecutor. The first assignment also starts a thread that logs every executor's
 * counts once a minute.
 */
package com.welrarix.gframe.controller.service;

import com.welrarix.gframe.controller.action.HeartBeatProcThread;
import com.welrarix.gframe.vo.TaskStatusVO;
import com.welrarix.gframe.vo.TaskVO;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LoadBalanceUtil {
    private static Log logger = LogFactory.getFactory().getInstance(LoadBalanceUtil.class);
    /**
     * Keys are bare executor ids, without the channel prefix. The arrays are changed in place on
     * assign and finish, so any caller holding an array sees later count changes.
     */
    private final static Map<String, Integer[]> executorId_taskNumber = new ConcurrentHashMap<String, Integer[]>();
    /**
     * Monitor around the puts and removes. getAllExecutorIdList and the logging thread synchronize
     * on the map object instead.
     */
    private static byte[] lock = new byte[1];
    /**
     * Cleared after the first call to getLoadBalanceChannel, so that call alone starts the logging
     * thread.
     */
    private static boolean printLoadBalanceThreadFlag = true;

    /**
     * Returns the chosen executor as a channel name. It returns null when the chosen executor
     * already runs its maximum number of tasks for the slot.
     */
    public static String getLoadBalanceChannel(TaskVO taskvo)
    throws Exception {
        logger.debug("********** getLoadBalanceChannel ********** "+"获取负载均衡后的执行容器Id, TaskId = "+taskvo.getTask_id()+", policy_type = "+taskvo.getPolicyvo().getPolicy_type());
        if(printLoadBalanceThreadFlag){
            printLoadBalanceExecuteTaskNumber();
            printLoadBalanceThreadFlag = false;
        }
        String taskGroupFlag    = taskvo.getPolicyvo().getPolicy_type();
        String returnChannel    = null;
        Integer recordTaskNumber = new Integer(0);
        Integer[] execTaskNumber = null;   //0:执行的批量流程任务数, 1:执行的常驻流程任务数
        String returnValueChannel = null;
        Integer[] currentTaskNumber = null;
        // A standing policy (case-insensitive) selects slot 1. Every other policy type selects
        // slot 0.
        if(taskGroupFlag.equalsIgnoreCase("standing")){
            for (String tempChannel : executorId_taskNumber.keySet()) {
                execTaskNumber = executorId_taskNumber.get(tempChannel);
                if(execTaskNumber==null){
                    continue;
                }
                // An executor with zero tasks in the slot wins at once. Otherwise the pick moves
                // to each entry whose count differs from the last recorded one, starting from 0.
                // Example: counts 3, 5, 2 in iteration order record 3, then 5, then 2, and the
                // last one is chosen. Counts 2, 5 end on 5.
                if(execTaskNumber[1].equals(0)){
                    returnChannel = tempChannel;
                    break;
                }
                if(execTaskNumber[1]<recordTaskNumber){
                    recordTaskNumber = execTaskNumber[1];
                    returnChannel = tempChannel;
                }else if(execTaskNumber[1]>recordTaskNumber){
                    recordTaskNumber = execTaskNumber[1];
                    returnChannel = tempChannel;
                }
                execTaskNumber = null;
            }
            // The cap for the chosen executor comes from HeartBeatProcThread. If slot 1 is already
            // at or above it, null is returned and no count changes.
            if(StringUtils.isNotBlank(returnChannel)){
                Integer executorMaxTaskNumber = HeartBeatProcThread.getExecutorTaskMaxNum(returnChannel);
                currentTaskNumber = executorId_taskNumber.get(returnChannel);
                if(currentTaskNumber!=null){
                    if(currentTaskNumber[1] >= executorMaxTaskNumber){
                        return returnValueChannel;
                    }else{
                        currentTaskNumber[1] = currentTaskNumber[1] = currentTaskNumber[1] + 1;
                    }
                }else{
                    // The executor was removed after the scan, so a fresh array with one standing
                    // task is created and put back.
                    currentTaskNumber = new Integer[]{0, 1};
                }
            }
        }else{
            for (String tempChannel : executorId_taskNumber.keySet()) {
                execTaskNumber = executorId_taskNumber.get(tempChannel);
                if(execTaskNumber==null){
                    continue;
                }
                if(execTaskNumber[0].equals(0)){
                    returnChannel = tempChannel;
                    break;
                }
                if(execTaskNumber[0]<recordTaskNumber){
                    recordTaskNumber = execTaskNumber[0];
                    returnChannel = tempChannel;
                }else if(execTaskNumber[0]>recordTaskNumber){
                    recordTaskNumber = execTaskNumber[0];
                    returnChannel = tempChannel;
                }
                execTaskNumber = null;
            }
            // Same capacity check as the standing branch, applied to slot 0.
            if(StringUtils.isNotBlank(returnChannel)){
                Integer executorMaxTaskNumber = HeartBeatProcThread.getExecutorTaskMaxNum(returnChannel);
                currentTaskNumber = executorId_taskNumber.get(returnChannel);
                if(currentTaskNumber!=null){
                    if(currentTaskNumber[0] >= executorMaxTaskNumber){
                        return returnValueChannel;
                    }else{
                        currentTaskNumber[0] = currentTaskNumber[0] = currentTaskNumber[0] + 1;
                    }
                }else{
                    // The executor vanished after the scan, so a fresh array with one batch task
                    // is stored.
                    currentTaskNumber = new Integer[]{1, 0};
                }
            }
        }
        // When no executor is registered, returnChannel and currentTaskNumber are still null here.
        // ConcurrentHashMap rejects null keys and values, so this put throws NullPointerException.
        synchronized (lock) {
            executorId_taskNumber.put(returnChannel, currentTaskNumber);
        }
        // Same prefix format that getAllExecutorIdList produces.
        returnValueChannel = "REMOTE://MD_"+returnChannel;
        logger.debug("********** getLoadBalanceChannel ********** "+"获取负载均衡后的执行容器Id, executorId = "+returnChannel+", 批量流程执行的任务数 = "+currentTaskNumber[0]+", 常驻流程执行的任务数 = "+currentTaskNumber[1]);
        return returnValueChannel;
    }

    /**
     * Only acts on result codes 2 and -1. The executor id must already be in the map, because its
     * array is read without a null check.
     */
    public static void updateCurrentChannelExecuteTaskNumber(TaskStatusVO taskstatus){
        Integer[] currentTaskNumber = null;
        if(taskstatus!=null && (taskstatus.getResult()==2 || taskstatus.getResult()==-1)){
            String channel = taskstatus.getExcutor_id();
            currentTaskNumber = executorId_taskNumber.get(channel);
            logger.debug("%%%%%%%%%% updateCurrentChannelExecuteTaskNumber %%%%%%%%%% "+"任务结束后，更新执行容器中正在执行的任务数, executorId= "+channel+"未更新任务数情况, 批量流程执行的任务数 = "+currentTaskNumber[0]+", 常驻流程执行的任务数 = "+currentTaskNumber[1]);
            // An active flow lowers slot 1, the slot that standing policies raise. An execute flow
            // lowers slot 0. Any other flow type changes nothing.
            if(taskstatus.getFlowType().equalsIgnoreCase("active")){
                logger.debug("当前常驻流程执行数["+currentTaskNumber[1]+"]");
                // Counts never go below zero, so a repeated finish report for one task leaves the
                // count at 0.
                if(currentTaskNumber[1]>0){
                    currentTaskNumber[1] = currentTaskNumber[1] = currentTaskNumber[1] - 1;
                }
                logger.debug("当前常驻流程执行数["+currentTaskNumber[1]+"]");
            }else if(taskstatus.getFlowType().equalsIgnoreCase("execute")){
                if(currentTaskNumber[0]>0){
                    currentTaskNumber[0] = currentTaskNumber[0] = currentTaskNumber[0] - 1;
                }
            }
            // Puts back the same array, which also re-adds the executor if it was deleted while
            // this method ran.
            synchronized (lock) { 
                logger.debug("当前常驻流程执行数["+currentTaskNumber[1]+"]");
                executorId_taskNumber.put(channel, currentTaskNumber);
            }
            logger.debug("%%%%%%%%%% updateCurrentChannelExecuteTaskNumber %%%%%%%%%% "+"任务结束后，更新执行容器中正在执行的任务数, executorId= "+channel+"更新后任务数情况, 批量流程执行的任务数 = "+currentTaskNumber[0]+", 常驻流程执行的任务数 = "+currentTaskNumber[1]+", TaskId = "+taskstatus.getTaskid()+", FlowType = "+taskstatus.getFlowType());
        }
    }

    /**
     * Overwrites the counts of any executor already present. Each array is stored as given, not
     * copied, and must have at least two elements, because the log line reads both.
     */
    public static void recoveryLoadBalanceExecutorIdAndTaskNumber(Map<String, Integer[]> taskStatus){
        synchronized (lock) {
            for (String executorId : taskStatus.keySet()) {
                executorId_taskNumber.put(executorId, taskStatus.get(executorId));
                logger.debug("$$$$$$$$$$ recoveryLoadBalanceExecutorIdAndTaskNumber $$$$$$$$$$ "+"执行控制重启后，恢复负载均衡集合中执行容器的正在执行的任务数, executorId= "+executorId+", 批量流程执行的任务数 = "+taskStatus.get(executorId)[0]+", 常驻流程执行的任务数 = "+taskStatus.get(executorId)[1]);
            }
        }
    }

    /**
     * keySet is a live view, so executors added or removed during the loop may or may not appear
     * in the list.
     */
    public static List<String> getAllExecutorIdList(){
        List<String> executorIdList = new ArrayList<String>();
        Set<String> channelSet = null;
        synchronized (executorId_taskNumber) {
            channelSet = executorId_taskNumber.keySet();
        }
        for (String channel : channelSet) {
            executorIdList.add("REMOTE://MD_"+channel);
        }
        logger.debug("########## getAllExecutorIdList ########## "+"获取所有可用的执行容器集合 = "+executorIdList.toString());
        return executorIdList;
    }

    /**
     * Replaces any counts already held for this id with zeros.
     */
    public static void addExecutor(String executorId){
        Integer[] executeTaskNumber = null;
        synchronized (lock) {
            executeTaskNumber = new Integer[]{0, 0};   //0:执行的批量流程任务数, 1:执行的常驻流程任务数
            executorId_taskNumber.put(executorId, executeTaskNumber);
            logger.debug("++++++++++ addExecutor ++++++++++ "+"添加执行容器, executorId= "+executorId+", 批量流程执行的任务数 = "+executeTaskNumber[0]+", 常驻流程执行的任务数 = "+executeTaskNumber[1]);
        }
    }

    /**
     * Logs the deletion even when the id was not registered.
     */
    public static void deleteExecutor(String executorId) {
        Integer[] intArray = executorId_taskNumber.get(executorId);
        if(intArray!=null){
            synchronized (lock) {
                executorId_taskNumber.remove(executorId);
                intArray = null;
            }
        }
        logger.debug("&&&&&&&&&& deleteExecutor &&&&&&&&&& "+"删除执行容器, executorId= "+executorId);
    }

    /**
     * True exactly when the id has an entry in the map.
     */
    public static boolean getExecutorFromLoadBalanceContainerByExecutorId(String executorId){
    	boolean isFlag = true;
        Integer[] intArray = executorId_taskNumber.get(executorId);
        if(intArray==null){
        	isFlag = false;
        }
        logger.debug("&&&&&&&&&& getExecutorFromLoadBalanceContainerByExecutorId &&&&&&&&&& "+"提取一个容器是否建立了负载缓存, executorId= "+executorId);
        return isFlag;
    }

    /**
     * A blank id does nothing. An id that is already registered is rejected, not overwritten.
     */
    public static void recoverySingleExecutorToLoadBalanceContainer(String executorId, Integer[] executeTaskNumber)
    throws Exception {
        try{
            if (StringUtils.isNotBlank(executorId)){
                Integer[] intArray = executorId_taskNumber.get(executorId);
                if(intArray!=null){
                    throw new Exception("在执行<<单独恢复一个容器的负载缓存（有基础数据非0）>>方法时， 传入的执行容器Id，已在负载均衡容器中存在，请检查传入的执行容器Id是否正确 ........... ");
                }
                synchronized (lock) {
                    executorId_taskNumber.put(executorId, executeTaskNumber);
                }
                logger.debug("&&&&&&&&&& recoverySingleExecutorToLoadBalanceContainer &&&&&&&&&& "+"单独恢复一个容器的负载缓存（有基础数据非0）, executorId= "+executorId+", 批量流程执行的任务数 = "+executeTaskNumber[0]+", 常驻流程执行的任务数 = "+executeTaskNumber[1]);
            }
        }catch(Exception e){
            // Every exception from the try block ends here, not only the duplicate-id one. It is
            // rethrown as a new Exception with the duplicate-id message and without the cause.
            logger.error("&&&&&&&&&& recoverySingleExecutorToLoadBalanceContainer &&&&&&&&&& "+"单独恢复一个容器的负载缓存（有基础数据非0），执行容器已经存在  ................. ", e);
            throw new Exception("&&&&&&&&&& recoverySingleExecutorToLoadBalanceContainer &&&&&&&&&& "+"在执行<<单独恢复一个容器的负载缓存（有基础数据非0）>>方法时， 传入的执行容器Id，已在负载均衡容器中存在，请检查传入的执行容器Id是否正确  ................. ");
        } 
    }
    
    /**
     * Returns the live array held in the map, or null for a blank or unknown id. Writes to it
     * change the counts that getLoadBalanceChannel uses.
     */
    public static Integer[] recoverySingleExecutorToLoadBalanceContainer(String executorId){
        Integer[] executeTaskNumber = null;
        if (StringUtils.isNotBlank(executorId)){
        	synchronized (lock) {
                executeTaskNumber = executorId_taskNumber.get(executorId);
            }
        }
        if (executeTaskNumber != null) {
            logger.debug("&&&&&&&&&& recoverySingleExecutorToLoadBalanceContainer &&&&&&&&&& "+"获取一个容器的当前负载缓存数时, executorId= "+executorId+", 批量流程执行的任务数 = "+executeTaskNumber[0]+", 常驻流程执行的任务数 = "+executeTaskNumber[1]);
        }
        return executeTaskNumber;
	 }
    
    /**
     * Each call starts another thread, which runs until it is interrupted. getLoadBalanceChannel
     * calls this method only once, guarded by printLoadBalanceThreadFlag.
     */
    public static void printLoadBalanceExecuteTaskNumber(){
        Thread t = new Thread(){
            public void run(){
                try{
                    while(true){
                        synchronized (executorId_taskNumber) {
                            for (String channel : executorId_taskNumber.keySet()) {
                                // getClass here names the anonymous Thread subclass.
                                logger.debug("@@@@@@@@@@ printLoadBalanceExecuteTaskNumber @@@@@@@@@@ "+"Thread-"+getClass()+", Channel="+channel+", 批量流程执行的任务数 = "+executorId_taskNumber.get(channel)[0]+", 常驻流程执行的任务数 = "+executorId_taskNumber.get(channel)[1]);
                            }
                        }
                        // Sleeps 60000 ms, one minute, between snapshots. An interrupt, during the
                        // sleep or while already set, ends the loop and the thread.
                        Thread.currentThread().sleep(1000 * 60);
                    }
                }catch(InterruptedException e){
                    logger.error(e);
                }
            }
        };
        t.start();
    }
    /**
     * Throwing here stops instantiation even through reflection, so the class is used only through
     * its static members.
     */
    private LoadBalanceUtil() {
        throw new AssertionError();
    }
}

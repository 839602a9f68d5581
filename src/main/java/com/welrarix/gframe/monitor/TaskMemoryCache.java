/*
 * Keeps a static in-memory record of memory use per task, broken down by component and keyed by
 * task id. setTaskMemory creates or updates a task's TaskFlowInfo with its flow names and one
 * component's name and size, and a task's total is the sum of its component sizes, worked out on
 * each request. The other methods log the breakdown, pick the task with the largest total, or drop
 * a task's record. Every static method is synchronized on the class, which guards the plain
 * HashMap.
 */
package com.welrarix.gframe.monitor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TaskMemoryCache {

    private static Log log = LogFactory.getFactory().getInstance(TaskMemoryCache.class);

    private static Map<String,TaskFlowInfo> taskMap = new HashMap<String,TaskFlowInfo>();

    /**
     * Flow names are overwritten with each call's values, and a repeated component id replaces its
     * size rather than adding to it: A at 100 then A at 150 gives a total of 150, and adding B at
     * 50 gives 200.
     */
    public synchronized static void setTaskMemory(String taskId,long mem,String flowName,String flowInsName,
            String componentId,String componentName){
        TaskFlowInfo taskFlowInfo =  taskMap.get(taskId);
        if(taskFlowInfo == null){
            taskFlowInfo = new TaskFlowInfo();
            taskMap.put(taskId, taskFlowInfo);
        }
        taskFlowInfo.setTaskId(taskId);
        taskFlowInfo.setFlowName(flowName);
        taskFlowInfo.setFlowInsName(flowInsName);
        taskFlowInfo.setComponentName(componentId, componentName);
        taskFlowInfo.setComponentMemSize(componentId, mem);

    }

    /**
     * Logs each task's total, then every component's name and size; both per-component maps are
     * filled together by setTaskMemory, so each named component has a size.
     */
    public synchronized static void printTaskMemInfo(){
        Iterator<TaskFlowInfo> it = taskMap.values().iterator();
        while(it.hasNext()){
            TaskFlowInfo tfi = it.next();
            log.info("["+tfi.getFlowName()+"]["+tfi.getFlowInsName()+"]["+
                    tfi.getTaskId()+"]统计内存占用共["+tfi.getTaskMem()+"]字节");
            Iterator<String> it2 = tfi.getComponentNames().keySet().iterator();
            while(it2.hasNext()){
                String componentId = it2.next();
                String componentName = tfi.getComponentNames().get(componentId);
                long mem = tfi.getComponentMemSize().get(componentId);
                log.info("元件["+componentName+"]占用内存["+mem+"]字节");
            }
        }
    }

    /**
     * Only removes a task that has a record, so the log line appears once per removal.
     */
    public synchronized static void removeTaskMemInfo(String taskId){
        if(taskMap.containsKey(taskId)){
            log.info("任务["+taskId+"]内存记录缓存被移除");
            taskMap.remove(taskId);
        }
    }

    /**
     * Starts from 0 with a strict comparison, so it returns null when the cache is empty or every
     * total is 0; among equal totals the first met in HashMap order wins.
     */
    public synchronized static String getMaxMemTaskId(){
        TaskFlowInfo taskFlowInfo = null;
        long maxMem = 0;
        Iterator<TaskFlowInfo> it = taskMap.values().iterator();
        while(it.hasNext()){
            TaskFlowInfo tfi = it.next();
            if(tfi.getTaskMem() > maxMem){
                maxMem = tfi.getTaskMem();
                taskFlowInfo = tfi;
            }
        }
        if(taskFlowInfo != null){
            return taskFlowInfo.getTaskId();
        }
        return null;
    }

    /**
     * Looks only at the given ids and skips those without a record; returns "" rather than null
     * when none has a positive total, so [t1, t2] with totals 0 and 300 gives "t2".
     */
    public synchronized static String getMaxMemTaskId(List<String> taskIds){
        long maxMem = 0;
        String id = "";
        for(String taskId : taskIds){
            TaskFlowInfo tfi = taskMap.get(taskId);
            if(tfi != null && tfi.getTaskMem() > maxMem){
                maxMem = tfi.getTaskMem();
                id = taskId;
            }
        }
        return id;
    }

    static class TaskFlowInfo{
        private String taskId;

        private String flowName;

        private String flowInsName;

        private List<String> componentIds = new ArrayList<String>();

        private Map<String,String> componentNames = new HashMap<String,String>();

        private Map<String,Long> componentMemSize = new HashMap<String,Long>();

        /**
         * Summed on each call, so the figure always reflects the latest component sizes.
         */
        public long getTaskMem(){
            long mem = 0;
            Iterator<Long> it = this.componentMemSize.values().iterator();
            while(it.hasNext()){
                Long m = it.next();
                mem += m;
            }
            return mem;
        }
        public void setComponentMemSize(String componentId,long mem){
            this.componentMemSize.put(componentId,mem);
        }
        public void setComponentName(String componentId,String name){
            this.componentNames.put(componentId, name);
        }
        /**
         * Returns the map itself, so changes made through it bypass the class lock.
         */
        public Map<String, String> getComponentNames() {
            return componentNames;
        }
        public void setComponentNames(Map<String, String> componentNames) {
            this.componentNames = componentNames;
        }
        public String getTaskId() {
            return taskId;
        }
        public void setTaskId(String taskId) {
            this.taskId = taskId;
        }
        public String getFlowName() {
            return flowName;
        }
        public void setFlowName(String flowName) {
            this.flowName = flowName;
        }
        public String getFlowInsName() {
            return flowInsName;
        }
        public void setFlowInsName(String flowInsName) {
            this.flowInsName = flowInsName;
        }
        public List<String> getComponentIds() {
            return componentIds;
        }
        public void setComponentIds(List<String> componentIds) {
            this.componentIds = componentIds;
        }
        public Map<String, Long> getComponentMemSize() {
            return componentMemSize;
        }
        public void setComponentMemSize(Map<String, Long> componentMemSize) {
            this.componentMemSize = componentMemSize;
        }
    }
}

/*
 * Holds, in static fields shared by the whole process, what a sub-process knows about the executor
 * that launched it: the parent node's name, IP and port, the flow task being run, and a start time
 * for timeout checks. The sender thread reads the parent address before forwarding statuses. It
 * also compares the time elapsed since the start time with the timeout derived from the task's
 * flow_time_out parameter.
 */
package com.welrarix.gframe.subprocess.common;

import com.welrarix.gframe.vo.TaskVO;

public class ParentExeProcessData {
    private static  boolean subProcessFlag = false;
    private static String parentExeNodeName;
    private static String parentExeNodeIp;
    private static int parentExeNodePort;
    private static TaskVO flowTask;
    /**
     * Set when the class loads and reset by setSubProcessFlag, so the sender's timeout counts from
     * whichever of the two happened last.
     */
    private static long startTime =  System.currentTimeMillis();//发送任务到子流程的时间
    /**
     * 取得子流程超时时间，如果没有指定子流程超时时间，则默认15分钟
     * @return
     */
    public static long getSubProcessTimeOut(){
    	// Default of 15 minutes in milliseconds, which is 900000.
    	long SubProcessTimeOut = 15*60*1000;
    	// setFlowTask must have been called first; the parameter is read as a number of seconds.
    	String time_out = flowTask.getPara("flow_time_out");
    	// A missing, empty, zero or negative value keeps the default, and a non-numeric value
    	// makes Long.parseLong throw NumberFormatException; for example "60" gives 60000 ms.
    	if(time_out!=null && !"".equals(time_out) && Long.parseLong(time_out)>0){
    		SubProcessTimeOut = Long.parseLong(time_out)*1000;
    	}
    	return SubProcessTimeOut;
    }
    public static String getParentExeNodeName() {
        return parentExeNodeName;
    }
    public static void setParentExeNodeName(String parentExeNodeName_) {
        parentExeNodeName = parentExeNodeName_;
    }
    public static String getParentExeNodeIp() {
        return parentExeNodeIp;
    }
    public static void setParentExeNodeIp(String parentExeNodeIp_) {
        parentExeNodeIp = parentExeNodeIp_;
    }
    public static int getParentExeNodePort() {
        return parentExeNodePort;
    }
    public static void setParentExeNodePort(int parentExeNodePort_) {
        parentExeNodePort = parentExeNodePort_;
    }
    public static boolean isSubProcessFlag() {
        return subProcessFlag;
    }
    /**
     * 设置子流程标识
     * @param subProcessFlag
     */
    public static void setSubProcessFlag(boolean subProcessFlag) {
    	ParentExeProcessData.subProcessFlag = subProcessFlag;
    	startTime = System.currentTimeMillis();
    }
	public static TaskVO getFlowTask() {
		return flowTask;
	}
	public static void setFlowTask(TaskVO flowTask) {
		ParentExeProcessData.flowTask = flowTask;
	}
	public static long getStartTime() {
		return startTime;
	}
	
	/**
	 * Name of the file under user.dir that the sender writes a finished flow's result into before
	 * the process exits.
	 */
	public static String flowResultFileName = "flowResult.txt";
	
}

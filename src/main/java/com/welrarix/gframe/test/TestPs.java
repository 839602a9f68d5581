/*
 * Polls running Java processes every five seconds. Each round runs jps -v through bash, keeps the
 * lines containing SubProcessStartMain, and reads the pid, task ID, work path and program name
 * from the JVM arguments with a regular expression. It then prints a map from each task ID to a
 * JSON string of those values. Nothing carries over between rounds, since each round builds a new
 * map.
 */
package com.welrarix.gframe.test;

import com.alibaba.fastjson.JSONObject;
import com.welrarix.gframe.common.constant.SysEnvVar;
import com.welrarix.gframe.subprocess.api.LinuxCmdProcessStartInputParams;
import com.welrarix.gframe.subprocess.api.ProcessApi;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class TestPs {
	/**
	 * Key names of the JSON object that addTaskID2PidMap builds for each process.
	 */
	public static String pid_ = "pid";
    public static String taskID_ = "taskID";
    public static String workPath_ = "workPath";
    public static String lastStatusUpdateTime_ = "lastStatusUpdateTime";
    public static String flowInsID_ = "flow_ins_id";
    
    //jps 可以打印linux下，正在运行的java共，进行信息，包括pid,完全的包及类名或jar名；
    //通过正则表达式处理，取出pid/taskID/workPath/programName四个参数
    private static Pattern pattern = Pattern.compile("^(\\d+)\\s+.*-DtaskID=(.*)\\s+.*-DworkPath=(.*)\\s+.*-Dprogram.name=(.*)\\s+.*-Dnet.*");

	public static void main (String[] args) throws Exception{
		
		// Runs until the process is stopped; the counter only numbers each printed round.
		for (int i = 0; i < Integer.MAX_VALUE ; i++) {
			getSubTaskProcessPids(i);
			Thread.sleep(5*1000);
		}
	}
	
	private static void getSubTaskProcessPids(int i) throws Exception{
		List<String> commandList = new ArrayList<String>();
        // The command goes through bash -c so that the shell handles the pipe to grep.
        commandList.add("/bin/bash");
        commandList.add("-c");
        commandList.add("jps -v|grep 'SubProcessStartMain'");
        
        LinuxCmdProcessStartInputParams inputParams = new LinuxCmdProcessStartInputParams();
        inputParams.setCmdList(commandList);
        inputParams.setWorkPath(SysEnvVar.GFRAME_DIR_TEMP);
        // The command output is read back later from the same inputParams object through
        // getCmdResult.
        new ProcessApi().startLinuxCmdLineProcess(inputParams);
        
        Map<String,String> taskID2PidMap_Temp = new HashMap<String,String>();
        
        //解析进程pid与任务TaskID对应关系
        parserJpsCmdResult(inputParams.getCmdResult(),taskID2PidMap_Temp);
        
        System.out.println("第"+ i +"次结果taskID2PidMap_Temp = " + taskID2PidMap_Temp);
	}
	
    private static void parserJpsCmdResult(String cmdResult,Map<String,String> taskID2PidMap_Temp){
    	
    	// Blank output, as when no matching process is running, leaves the map empty.
    	if (StringUtils.isBlank(cmdResult)) {
    		return ;
    	}
    	System.out.println("********\n" + cmdResult);
    	StringReader sr = new StringReader(cmdResult);
		BufferedReader br1 = new BufferedReader(sr);		
        
        try{
        	String line1=null;
			while ((line1=br1.readLine()) != null) {
        		if(line1 != null){
        			Matcher  matcher = pattern.matcher(line1); 
        			if(matcher.matches()){
        				String pid = matcher.group(1);
        				String taskID = matcher.group(2);
        				String workPath = matcher.group(3);
        				String programName = matcher.group(4);
        				
        				if(StringUtils.isBlank(pid) 
        						|| StringUtils.isBlank(taskID)
        						|| StringUtils.isBlank(workPath)
        						|| StringUtils.isBlank(programName)){
        					System.out.println("parser [" + line1 +"] fail,get pid/taskID/workPath/programName null");
        				}
        				
        				//flowInsID 取 programName 中 taskID_ 之后的部分
        	            String flowInsID = programName.substring( programName.indexOf(taskID+"_") + (taskID+"_").length());
        				
        				// A later line with the same task ID overwrites the earlier entry, because
        				// the map is keyed by task ID.
        				TestPs.addTaskID2PidMap(taskID2PidMap_Temp,pid,taskID,workPath,flowInsID);
        			}
        		}
        	}
        }catch(IOException e){
				e.printStackTrace();
		}finally{
			try {
           	 	sr.close();
           	 	if (br1 !=null) {
           	 			br1.close();
           	 	}
           	 	
           	 
            } catch (IOException e) {
           	 e.printStackTrace();
            } 
        }
    }
    
    public static void  addTaskID2PidMap(Map<String,String> taskID2PidMap_Temp ,String pid,String taskID,String workPath,String flowInsID){
    	    			
    	    JSONObject json = new JSONObject();
    	    json.put(pid_,pid);
    	    json.put(taskID_,taskID);
    	    json.put(workPath_, workPath);
    	    //记录本次状态更新时间
    	    json.put(lastStatusUpdateTime_,System.currentTimeMillis());
    	    json.put(flowInsID_,flowInsID);
    	    // The map stores the JSON text, not the JSONObject.
    	    taskID2PidMap_Temp.put(taskID, json.toString());
    }
}

/*
 * Mutable holder for the settings a parent flow passes when launching a Java child process, such
 * as memory, encoding, main class, class paths, work path, task ID and the task as a JSON string.
 * Every field is exposed through a plain getter and setter with no checks, so any value, including
 * null, is accepted. Three fields start with defaults: memory "512M", synchronous flag false and
 * synchronous timeout -1. The flowResult field holds the child's outcome rather than an input, and
 * toString prints every field for logging.
 */
package com.welrarix.gframe.subprocess.api;

/**
 * 启动父流程传递过来的参数VO对象
 */
public class JavaProcessStartInputParams {
    
    //子流程名称
    private String processName;
    
    //子流程启动参数，内存的使用
    private String startMemory="512M";
    
    //文件编码格式
    private String file_encoding;
    
    //logback配置文件路径
    private String logbackFilePath;
    
    //子流程主类地址
    private String mainClass;
    
    //启动JAVA执行文件的存放路径
    private String javaPath;
    
    //子流程所在工作路径
    private String workPath;
    
    //当前流程任务实例ID
    private String taskID;
    
    //classPath
    private String classPath;
    
    //子流程的jar文件所在路径，父流程提供至子流程
    private String subProcessClassPath;
    
    //任务VO对象的JSON字符串，也就是父流程传递过来的参数(JSON格式的字符串)
    private String taskVoJson;
    
    //是否同步执行
    private boolean synchFlag=false;
    
    //同步超时时间
    private long synchTimeOut=-1;
    
    //子流程运行结果
    private String flowResult;
    
    /**
     * Fields appear in a fixed order that differs from the declarations, each as name[value]
     * followed by a comma, including after the last one; unset fields print as "null".
     */
    @Override
    public String toString(){
        StringBuilder sb=new StringBuilder();
        sb.append("processName[").append(this.processName).append("],");
        sb.append("startMemory[").append(this.startMemory).append("],");
        sb.append("file_encoding[").append(this.file_encoding).append("],");
        sb.append("logbackFilePath[").append(this.logbackFilePath).append("],");
        sb.append("mainClass[").append(this.mainClass).append("],");
        sb.append("javaPath[").append(this.javaPath).append("],");
        sb.append("classPath[").append(this.classPath).append("],");
        sb.append("workPath[").append(this.workPath).append("],");
        sb.append("taskID[").append(this.taskID).append("],");
        sb.append("synchFlag[").append(this.synchFlag).append("],");
        sb.append("synchTimeOut[").append(this.synchTimeOut).append("],");
        sb.append("flowResult[").append(this.flowResult).append("],");
        sb.append("subProcessClassPath[").append(this.subProcessClassPath).append("],");
        // The whole task JSON is printed, so log lines grow with the size of the task.
        sb.append("taskVoJson[").append(this.taskVoJson).append("],");
        return sb.toString();
    }

    public String getProcessName() {
        return processName;
    }

    public void setProcessName(String processName) {
        this.processName = processName;
    }

    /**
     * Returns "512M" until a caller sets another value.
     */
    public String getStartMemory() {
        return startMemory;
    }

    public void setStartMemory(String startMemory) {
        this.startMemory = startMemory;
    }

    public String getFile_encoding() {
        return file_encoding;
    }

    public void setFile_encoding(String file_encoding) {
        this.file_encoding = file_encoding;
    }

    public String getLogbackFilePath() {
        return logbackFilePath;
    }

    public void setLogbackFilePath(String logbackFilePath) {
        this.logbackFilePath = logbackFilePath;
    }

    public String getMainClass() {
        return mainClass;
    }

    public void setMainClass(String mainClass) {
        this.mainClass = mainClass;
    }

    public String getJavaPath() {
        return javaPath;
    }

    public void setJavaPath(String javaPath) {
        this.javaPath = javaPath;
    }

    public String getWorkPath() {
        return workPath;
    }

    public void setWorkPath(String workPath) {
        this.workPath = workPath;
    }

    /**
     * The JSON is kept as a raw string; nothing here parses or validates it.
     */
    public String getTaskVoJson() {
        return taskVoJson;
    }

    public void setTaskVoJson(String taskVoJson) {
        this.taskVoJson = taskVoJson;
    }

	public String getTaskID() {
		return taskID;
	}

	public void setTaskID(String taskID) {
		this.taskID = taskID;
	}

	public String getClassPath() {
		return classPath;
	}

	public void setClassPath(String classPath) {
		this.classPath = classPath;
	}

	/**
	 * False unless a caller sets it; the timeout below is kept as a separate field.
	 */
	public boolean isSynchFlag() {
		return synchFlag;
	}

	public void setSynchFlag(boolean synchFlag) {
		this.synchFlag = synchFlag;
	}

	/**
	 * Null until a caller stores the child's outcome here.
	 */
	public String getFlowResult() {
		return flowResult;
	}

	public void setFlowResult(String flowResult) {
		this.flowResult = flowResult;
	}

    /**
     * Returns -1 unless a caller sets a timeout.
     */
    public long getSynchTimeOut() {
        return synchTimeOut;
    }

    public void setSynchTimeOut(long synchTimeOut) {
        this.synchTimeOut = synchTimeOut;
    }

	/**
	 * Kept apart from classPath; both are stored and printed independently.
	 */
	public String getSubProcessClassPath() {
		return subProcessClassPath;
	}

	public void setSubProcessClassPath(String subProcessClassPath) {
		this.subProcessClassPath = subProcessClassPath;
	}
	
}

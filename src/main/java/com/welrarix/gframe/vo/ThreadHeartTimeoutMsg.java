/*
 * Message body reporting a thread heartbeat timeout: the thread name, its last heartbeat time, the
 * exeName value and the time the message was created. Every value, including both times, is held
 * as a string, so callers format them before setting. toString lists all four fields for logging.
 */
package com.welrarix.gframe.vo;

/**
 * 线程超时消息体
 * 
 */
public class ThreadHeartTimeoutMsg {

    private String threadName;

    private String lastHeartTime;

    private String exeName;

    private String createMsgTime;

    @Override
    public String toString() {
        return "ThreadHeartTimeoutMsg [threadName=" + threadName + ", lastHeartTime=" + lastHeartTime + ", exeName="
               + exeName + ", createMsgTime=" + createMsgTime + "]";
    }
    
    public String getThreadName() {
        return threadName;
    }

    public void setThreadName(String threadName) {
        this.threadName = threadName;
    }

    public String getLastHeartTime() {
        return lastHeartTime;
    }

    public void setLastHeartTime(String lastHeartTime) {
        this.lastHeartTime = lastHeartTime;
    }

    public String getExeName() {
        return exeName;
    }

    public void setExeName(String exeName) {
        this.exeName = exeName;
    }

    public String getCreateMsgTime() {
        return createMsgTime;
    }

    public void setCreateMsgTime(String createMsgTime) {
        this.createMsgTime = createMsgTime;
    }
}

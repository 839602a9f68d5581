/*
 * Carries the flow id, flow instance id and task id of a task to stop, and converts them to and
 * from flat JSON. The fields are camelCase, but the JSON keys are flow_id, flow_ins_id and
 * task_id.
 */
package com.welrarix.gframe.vo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 终止任务VO
 * 
 */
public class TaskStopVO {
    /**
     * 流程ID标识，流程ID唯一确定
     */
    private String flowId;
    /**
     * 任务ID标识
     */
    private String taskId;
    /**
     * 执行中的流程ID，每一次执行完全唯一
     */
    private String flowInsId;

    public String getFlowId() {
        return flowId;
    }

    public void setFlowId(String flowId) {
        this.flowId = flowId;
    }

    public String getFlowInsId() {
        return flowInsId;
    }

    public void setFlowInsId(String flowInsId) {
        this.flowInsId = flowInsId;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    /**
     * 反序列化JSON
     */
    public void fromJson(String json) throws JSONException {
        // All three keys are required; a missing one throws JSONException.
        JSONObject obj = new JSONObject(json);
        this.setFlowId(obj.getString("flow_id"));
        this.setFlowInsId(obj.getString("flow_ins_id"));
        this.setTaskId(obj.getString("task_id"));
    }
    
    /**
     * 序列化JSON
     */
    public String toJson() throws JSONException {
        JSONObject json = new JSONObject();
        // msgtype is written for the reader, but fromJson ignores it.
        json.put("msgtype", this.getClass().getSimpleName());
        json.put("flow_id", this.flowId);
        json.put("task_id", this.taskId);
        json.put("flow_ins_id", this.flowInsId);
        return json.toString();
    }
}

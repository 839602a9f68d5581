/*
 * Describes one task run: flow definition id, flow instance id, task id, an optional task time,
 * string parameters and the PolicyVO that drives it. toJson nests the parameters under task_para
 * and the policy's own JSON under policy_msg. fromJson reverses this and builds a fresh PolicyVO.
 * The WorkFlow reference and the cached time string are not serialized.
 */
package com.welrarix.gframe.vo;

import com.welrarix.gframe.executor.flow.WorkFlow;
import com.welrarix.gframe.util.StringUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.commons.lang.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 任务实体信息，是执行流程的统一的JSON信息。
 * <p>
 * 任务中同时包含流程策略、任务参数等关联信息。
 * 
 */
public class TaskVO {
    
    /** 工作流展示类*/
    private WorkFlow workFlow;
    
    /**
     * 流程定义ID标识
     */
    private String flow_id;
	/**
	 * 执行中的流程实例ID
	 */
	private String flow_ins_id;
	/**
	 * 任务ID标识
	 */
	private String task_id;
	/**
	 * 任务时间，为0时不写入JSON
	 */
	private long taskTime=0;
	/**
	 * Filled lazily by getTaskTimeStr.
	 */
	private String taskTimeStr=null;
	/**
	 * 流程执行相关参数的配置项，KEY-VALUE方式的键值对。
	 */
	private HashMap<String, String> task_para = new HashMap<String, String>();
	
	/**
	 * 相关的流程策略配置信息。
	 */
	private PolicyVO policyvo;

	public String getFlow_id() {
		return flow_id;
	}

	public void setFlow_id(String flow_id) {
		this.flow_id = flow_id;
	}

	public String getFlow_ins_id() {
		return flow_ins_id;
	}

	public void setFlow_ins_id(String flow_ins_id) {
		this.flow_ins_id = flow_ins_id;
	}

	public String getTask_id() {
		return task_id;
	}

	public void setTask_id(String task_id) {
		this.task_id = task_id;
	}
	
	public void addPara(String key, String value) {
		task_para.put(key, value);
	}
	
	public String getPara(String key) {
		return task_para.get(key);
	}

	public HashMap<String, String> getParas(){
	    return task_para;
	}

	public String toJson() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("msgtype", this.getClass().getSimpleName());
		json.put("flow_id", this.flow_id);
		json.put("flow_ins_id", this.flow_ins_id);
		json.put("task_id", this.task_id);
		if(taskTime!=0)
			json.put("task_time", this.taskTime);
		JSONObject task_json = new JSONObject();
		for(String key : task_para.keySet()){
			task_json.put(key, task_para.get(key));
		}
		json.put("task_para", task_json);
		// policyvo must be set first, or this line throws NullPointerException. The policy's JSON
		// string is parsed back into an object so that it nests as an object and not as a quoted
		// string.
		JSONObject PolicyJson = new JSONObject(this.policyvo.toJson());
		json.put("policy_msg", PolicyJson);
		return json.toString();
	}

	@SuppressWarnings("unchecked")
	public void fromJson(String json) throws JSONException {
		JSONObject obj = null;
		// A malformed string is rethrown unchecked together with the raw text, while missing keys
		// below still throw JSONException.
		try{
		obj = new JSONObject(json);
		}catch(JSONException e)
		{
			throw new RuntimeException("无法初始化任务对象："+json);
		}
		this.setTask_id(obj.getString("task_id"));
		this.setFlow_ins_id(obj.getString("flow_ins_id"));
		this.setFlow_id(obj.getString("flow_id"));
		// task_time is optional, matching toJson, which omits it when it is 0.
		if(obj.has("task_time"))
			this.setTaskTime(obj.getLong("task_time"));
		JSONObject task_json = obj.getJSONObject("task_para");
		for (Iterator<String> it = task_json.keys();it.hasNext();) {
			String key = it.next();
			String value = task_json.getString(key);
			// Entries are merged into the existing parameters rather than replacing them.
			task_para.put(key, value);
		}
		
		PolicyVO pvo = new PolicyVO();
		pvo.fromJson(obj.getJSONObject("policy_msg").toString());
		this.setPolicyvo(pvo);
	}

	public long getTaskTime() {
		return taskTime;
	}

	public void setTaskTime(long taskTime) {
		this.taskTime = taskTime;
	}

	public PolicyVO getPolicyvo() {
		return policyvo;
	}

	public void setPolicyvo(PolicyVO policyvo) {
		this.policyvo = policyvo;
	}

	public String getTaskTimeStr() {
		// Computed once and cached, so a later setTaskTime does not change the returned string.
		// With taskTime 0 it formats the start of the epoch.
		if(taskTimeStr == null){
			taskTimeStr = StringUtil.Date2String(new Date(taskTime));
		}
		return taskTimeStr;
	}
	
	/**
	 * Reads the backCount parameter: missing or blank gives 0, and any other text goes to
	 * Integer.parseInt, which throws NumberFormatException for non-numeric text. For example,
	 * setBackCount(3) stores "3" and backCount() then returns 3.
	 */
	public int backCount() {
		String backCount = this.getPara("backCount");
		if (StringUtils.isNotBlank(backCount)) {
			int intValue = Integer.parseInt(backCount);
			return intValue;
		} else {
			return 0;
		}
	}
	
	public void setBackCount(int backCount) {
		this.addPara("backCount", String.valueOf(backCount));
	}

    public WorkFlow getWorkFlow() {
        return workFlow;
    }

    public void setWorkFlow(WorkFlow workFlow) {
        this.workFlow = workFlow;
    }
	
}

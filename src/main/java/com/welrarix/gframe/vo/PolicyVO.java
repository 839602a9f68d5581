/*
 * Holds one flow policy and converts it to and from a flat JSON string. It carries ids, type,
 * action, schedule rule, sub-flow and executor routing fields, an update time and a
 * string-to-string parameter map. toJson writes every field plus a nested policy_para object.
 * fromJson reads the five core keys as mandatory and the rest only when present, so JSON without
 * the later keys still loads. TaskVO embeds this JSON under policy_msg, so these key names form a
 * format shared with whatever reads task messages.
 */
package com.welrarix.gframe.vo;

import com.welrarix.gframe.util.StringUtil;

import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 流程策略的实体类。
 * <p>
 * 保存策略的标识、类型、动作、定时规则以及策略参数，并提供JSON的序列化与反序列化。
 * 
 */
public class PolicyVO  {
	/** 策略的唯一ID */
	private String policy_id;

	/** 策略的所属的类型 */
	private String policy_type;

	/** 流程实例的ID，用于确定每一次流程执行的唯一性 */
	private String flow_ins_id;

	/** 策略的动作 */
	private int action;

	/**
	 * 定时策略标识
	 */
	private String cycle_regular;
	
	/**
	 * Set from update_time in fromJson; null means no time and is written as an empty string.
	 */
	private Timestamp updateTime;

	/**
	 * 策略中存储各种参数信息
	 */
	private HashMap<String, String> policy_para = new HashMap<String, String>();

	/**
	 * 标识当前流程是否为主流程下游子流程
	 */
	private boolean isSubFlow=false;
	
	/**
	 * 目标执行器ID
	 */
	private String executor_id="";
	/**
	 * 父执行器ID
	 */
	private String parent_executor_id="";
	
	/*用于标识直接后续流程的类型*/
	private String orientType = "";
	/*用于标识直接后续流程的名称*/
	private String orientValue = "";
	
	private String flowType = "";
	
	public String getFlowType() {
		return flowType;
	}

	public void setFlowType(String flowType) {
		this.flowType = flowType;
	}

	public String getOrientType() {
		return orientType;
	}

	public void setOrientType(String orientType) {
		this.orientType = orientType;
	}

	public String getOrientValue() {
		return orientValue;
	}

	public void setOrientValue(String orientValue) {
		this.orientValue = orientValue;
	}

	
	public String getExecutor_id() {
		return executor_id;
	}

	public void setExecutor_id(String executor_id) {
		this.executor_id = executor_id;
	}

	public boolean isSubFlow() {
		return isSubFlow;
	}

	public void setSubFlow(boolean isSubFlow) {
		this.isSubFlow = isSubFlow;
	}

	public String getPolicy_id() {
		return policy_id;
	}

	public void setPolicy_id(String policy_id) {
		this.policy_id = policy_id;
	}

	public String getPolicy_type() {
		return policy_type;
	}

	public void setPolicy_type(String policy_type) {
		this.policy_type = policy_type;
	}

	public String getFlow_ins_id() {
		return flow_ins_id;
	}

	public void setFlow_ins_id(String flow_ins_id) {
		this.flow_ins_id = flow_ins_id;
	}

	public int getAction() {
		return action;
	}

	public void setAction(int action) {
		this.action = action;
	}

	public String getCycle_regular() {
		return cycle_regular;
	}

	public void setCycle_regular(String cycle_regular) {
		this.cycle_regular = cycle_regular;
	}
	
	public Timestamp getUpdateTime() {  
        return updateTime;  
    }  

    public void setUpdateTime(Timestamp updateTime) {  
        this.updateTime = updateTime;  
    }  
	 
	/**
	 * Stores into the shared parameter map; a repeated key replaces the previous value.
	 */
	public void addPara(String key, String value) {
		policy_para.put(key, value);
	}
	
	public String getPara(String key) {
		return policy_para.get(key);
	}
	
	/**
	 * Returns the live map, not a copy, so callers that modify it change this policy and its next
	 * toJson output.
	 */
	public HashMap<String, String> getParas(){
		return policy_para;
	}
	
	/**
	 * Copies every entry of parsMap over the current parameters; existing keys are overwritten,
	 * others are kept.
	 */
	public void addAllPara(HashMap<String, String> parsMap)
	{
		policy_para.putAll(parsMap);
	}

	/**
	 * msgtype is the runtime class name, so a subclass reports its own name. org.json's put drops
	 * a key whose value is null, so fields never set are absent from the result rather than
	 * written as null.
	 */
	public String toJson() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("msgtype", this.getClass().getSimpleName());
		json.put("policy_id", this.policy_id);
		json.put("policy_type", this.policy_type);
		json.put("flow_ins_id", this.flow_ins_id);
		json.put("action", action);
		json.put("cycle_regular", this.cycle_regular);
		json.put("isSubFlow", this.isSubFlow);
		json.put("executor_id", this.executor_id);
		json.put("parent_executor_id", this.parent_executor_id);
		json.put("orientType", this.orientType);
		json.put("orientValue", this.orientValue);
		json.put("flowType", this.flowType);
		json.put("runtime_type", this.runtime_type);
		json.put("controller_id", this.controller_id);
		
		//格式化时间
        if(this.updateTime == null){
            json.put("update_time", "");
        }
        else{
            // Formatted with StringUtil.Date2String, the counterpart of the String2Date call used
            // when reading.
            String updatetime = StringUtil.Date2String(new Date(this.updateTime.getTime()));
            json.put("update_time", updatetime);
        }
		
		// Parameters go into a nested object so their keys cannot collide with the policy's own
		// top-level keys.
		JSONObject para_json = new JSONObject();
		for(String key : policy_para.keySet()){
			para_json.put(key, policy_para.get(key));
		}
		json.put("policy_para", para_json);
		return json.toString();
	}

	public void fromJson(String json) throws JSONException {
		JSONObject obj = new JSONObject(json);
		// Fills this object in place. These first five keys are read with getString and getInt,
		// which throw JSONException when the key is absent; each later key keeps its field default
		// when missing.
		this.setPolicy_id(obj.getString("policy_id"));
		this.setPolicy_type(obj.getString("policy_type"));
		this.setFlow_ins_id(obj.getString("flow_ins_id"));
		this.setAction(obj.getInt("action"));
		this.setCycle_regular(obj.getString("cycle_regular"));
		if(obj.has("isSubFlow"))
			this.setSubFlow(obj.getBoolean("isSubFlow"));
		
		if(obj.has("executor_id"))
			this.setExecutor_id(obj.getString("executor_id"));
		
		if(obj.has("parent_executor_id"))
			this.setParent_executor_id(obj.getString("parent_executor_id"));
		
		if(obj.has("orientType"))
			this.setOrientType(obj.getString("orientType"));
		
		if(obj.has("orientValue"))
			this.setOrientValue(obj.getString("orientValue"));
		
		if(obj.has("flowType"))
			this.setFlowType(obj.getString("flowType"));
		
		if(obj.has("controller_id"))
			this.setController_id(obj.getString("controller_id"));
		
		if(obj.has("runtime_type"))
			this.setRuntime_type(obj.getString("runtime_type"));

		// Three cases: a missing key gives the current time, "" gives null, and any other text is
		// parsed with StringUtil.String2Date. For example, JSON from toJson with a null time
		// carries "", so the time comes back as null rather than as now.
		if(obj.has("update_time"))
		{
			String updatetime = obj.getString("update_time");
			if("".equals(updatetime)){
				this.setUpdateTime(null);
			}
			else{
				this.setUpdateTime(new java.sql.Timestamp(StringUtil.String2Date(updatetime).getTime()));
			} 
		}
		else
		{
			this.setUpdateTime(new java.sql.Timestamp(System.currentTimeMillis()));
		}
		
		// policy_para is mandatory. Its entries are merged into the existing map, so parameters
		// added before this call remain unless the JSON holds the same key.
		JSONObject para_json = obj.getJSONObject("policy_para");
		for (@SuppressWarnings("unchecked")Iterator<String> it = para_json.keys();it.hasNext();) {
			String key = it.next();
			String value = para_json.getString(key);
			policy_para.put(key, value);
		}
	}

    public void setParent_executor_id(String parent_executor_id) {
        this.parent_executor_id = parent_executor_id;
    }

    public String getParent_executor_id() {
        return parent_executor_id;
    }

    
    /**执行流程的运行方式*/
    private String runtime_type;
    
    /**控制流程Id*/
    private String controller_id;

    public String getRuntime_type() {
        return runtime_type;
    }

    public void setRuntime_type(String runtime_type) {
        this.runtime_type = runtime_type;
    }

    public String getController_id() {
        return controller_id;
    }

    public void setController_id(String controller_id) {
        this.controller_id = controller_id;
    }

}

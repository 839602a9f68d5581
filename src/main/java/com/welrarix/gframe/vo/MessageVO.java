/*
 * Notification message with an int type and a map of string parameters, written to JSON as type
 * plus a nested msgParas object and read back the same way; msgtype, set to the simple class name,
 * is written but not read.
 */
package com.welrarix.gframe.vo;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 通知类消息格式
 */
public class MessageVO implements IVO {
	
	public static final int MSG_TYPE_SUBFLOW = 5; // 子流程
	public static final int MSG_TYPE_HANDS = 9; // 人工干预
	public static final int MSG_TYPE_EXECUTOR_GROUP = 12; // 执行器分组
	public static final int MSG_TYPE_IP_CHANGE= 15; // IP修改
	
	/**
	 * Defaults to 0, which matches none of the MSG_TYPE constants above.
	 */
	private int type = 0; // 消息类型
	private Map<String, String> msgParas = new HashMap<String, String>(); // 消息内容
	
	public void addMsgPara(String key, String value) {
		msgParas.put(key, value);
	}
	
	public String getMsgPara(String key) {
		return msgParas.get(key);
	}
	
	/**
	 * Returns the live map, so edits made by callers change what toJson writes.
	 */
	public Map<String, String> getMsgParas() {
		return msgParas;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}
	
	
	@Override
	public String toJson() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("msgtype", getClass().getSimpleName());
		json.put("type", type);
		JSONObject task_json = new JSONObject();
		for (String key : msgParas.keySet()) {
			task_json.put(key, msgParas.get(key));
		}

		json.put("msgParas", task_json);
		return json.toString();
	}

	@Override
	public void fromJson(String json) throws JSONException {
		JSONObject obj = new JSONObject(json);
		// type must be present as an int and msgParas as an object, or JSONException is thrown;
		// parsed parameters are merged into any already held.
		setType(obj.getInt("type"));
		JSONObject paraJson = obj.getJSONObject("msgParas");
		Iterator it = paraJson.keys();
		while(it.hasNext()) {
			String key = (String) it.next();
			String value = paraJson.getString(key);
			msgParas.put(key, value);
		}
	}
}

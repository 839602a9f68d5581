/*
 * Carries a task id and an int result, converted to and from JSON under the keys task_id and
 * result; toJson also adds msgtype with the simple class name, which fromJson ignores.
 */
package com.welrarix.gframe.vo;

import org.json.JSONException;
import org.json.JSONObject;

public class CycleTaskFinshVO {

	private String taskId;
	private int result;

	public String getTaskId() {
		return taskId;
	}

	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}

	public int getResult() {
		return result;
	}

	public void setResult(int result) {
		this.result = result;
	}

	public void fromJson(String json) throws JSONException {
		JSONObject obj = new JSONObject(json);
		setTaskId(obj.getString("task_id"));
		setResult(obj.getInt("result"));
	}

	public String toJson() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("msgtype", getClass().getSimpleName());
		json.put("task_id", taskId);
		json.put("result", result);
		return json.toString();
	}

}

/*
 * Describes one instance of a flow: its id, its name, its flow id, a flow type that defaults to
 * execute, and a map of string parameters. toJson writes all of these except flowType, together
 * with a msgtype set to the simple class name, and fromJson reads them back. After a round trip,
 * flowType keeps whatever value the receiving object already held.
 */
package com.welrarix.gframe.vo;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class InstanceInfoVO {

	private String instanceid;
	private String instancename;
	private String flow_id;
	private String flowType = "execute";
	private HashMap<String, String> para_map = new HashMap<String, String>();

	public String getFlowType() {
		return flowType;
	}

	public void setFlowType(String flowType) {
		this.flowType = flowType;
	}

	public String getInstanceid() {
		return instanceid;
	}

	public void setInstanceid(String instanceid) {
		this.instanceid = instanceid;
	}

	public String getInstancename() {
		return instancename;
	}

	public void setInstancename(String instancename) {
		this.instancename = instancename;
	}

	public String getFlow_id() {
		return flow_id;
	}

	public void setFlow_id(String flow_id) {
		this.flow_id = flow_id;
	}

	public void addPara(String key, String value) {
		para_map.put(key, value);
	}

	public String getPara(String key) {
		return para_map.get(key);
	}

	/**
	 * Returns a copy, so changes to the result do not reach this object; use addPara to change
	 * parameters.
	 */
	public HashMap<String, String> getParaMap() {
		HashMap<String, String> map = new HashMap<String, String>();
		map.putAll(para_map);
		return map;
	}

	public String toJson() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("msgtype", getClass().getSimpleName());
		json.put("instanceid", instanceid);
		json.put("instancename", instancename);
		json.put("flow_id", flow_id);
		JSONObject para_json = new JSONObject();
		for (String key : para_map.keySet()) {
			para_json.put(key, para_map.get(key));
		}

		json.put("para_map", para_json);
		return json.toString();
	}

	public void fromJson(String json) throws JSONException {
		JSONObject obj = new JSONObject(json);
		setFlow_id(obj.getString("flow_id"));
		setInstanceid(obj.getString("instanceid"));
		setInstancename(obj.getString("instancename"));
		JSONObject para_json = obj.getJSONObject("para_map");
		Iterator it = para_json.keys();
		while (it.hasNext()) {
			String key = (String) it.next();
			String value = para_json.getString(key);
			// Adds to the existing map rather than clearing it first, so keys already present but
			// absent from the JSON stay.
			para_map.put(key, value);
		}
	}

}

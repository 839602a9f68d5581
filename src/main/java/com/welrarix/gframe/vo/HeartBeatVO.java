/*
 * Heartbeat report with an id, a name, an IP, a report time, a description and a restart flag,
 * turned into JSON by toJson and read back by fromJson under the same key names. toJson also
 * writes msgtype, set to the simple class name, which fromJson does not read.
 */
package com.welrarix.gframe.vo;

import org.json.JSONException;
import org.json.JSONObject;

public class HeartBeatVO implements IVO{
	
	private String md_id;
	private String md_name;
	private String ip;
	private long reporttime;
	private String description;
	private boolean isRestartFlag;

	public String getMd_id() {
		return md_id;
	}

	public void setMd_id(String md_id) {
		this.md_id = md_id;
	}
	
	public String getMd_name() {
		return md_name;
	}

	public void setMd_name(String md_name) {
		this.md_name = md_name;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public long getReporttime() {
		return reporttime;
	}

	public void setReporttime(long reportTime) {
		this.reporttime = reportTime;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
	
	public boolean isRestartFlag() {
		return isRestartFlag;
	}

	public void setRestartFlag(boolean isRestartFlag) {
		this.isRestartFlag = isRestartFlag;
	}

	@Override
	public String toJson() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("msgtype", getClass().getSimpleName());
		json.put("md_id", md_id);
		json.put("md_name", md_name);
		json.put("ip", ip);
		json.put("reporttime", reporttime);
		json.put("description", description);
		json.put("isRestartFlag", isRestartFlag);
		return json.toString();
	}

	@Override
	public void fromJson(String json) throws JSONException {
		JSONObject obj = new JSONObject(json);
		// Each getString or getLong throws JSONException when its key is missing, so all six keys
		// must be present.
		setDescription(obj.getString("description"));
		setIp(obj.getString("ip"));
		setMd_id(obj.getString("md_id"));
		setMd_name(obj.getString("md_name"));
		setReporttime(obj.getLong("reporttime"));
		// The flag is read as a string and parsed with Boolean.valueOf, so only "true" in any
		// letter case gives true; any other text gives false.
		setRestartFlag(Boolean.valueOf(obj.getString("isRestartFlag")));
	}

}

/*
 * Plain holder for one alarm record: two long ids, a type, a title, a level and an active status,
 * a probable cause, an event time kept as text, and free alarm text. It has only getters and
 * setters, with no checks or conversion, and unlike the other value classes here it has no JSON
 * methods.
 */
package com.welrarix.gframe.vo;

public class AlarmMessageConsumerTable {
	private long alarmUniqueId;
	private long alarmId;
	private String logicAlarmType;
	private String alarmTitle;
	private int alarmLevel;
	private int activeStatus;
	private String probableCauseTxt;
	/**
	 * Stored as given; the class does no parsing, so its format is whatever the setter received.
	 */
	private String eventTime;
	private String alarmInfo;

	public long getAlarmUniqueId() {
		return alarmUniqueId;
	}

	public void setAlarmUniqueId(long alarmUniqueId) {
		this.alarmUniqueId = alarmUniqueId;
	}

	public long getAlarmId() {
		return alarmId;
	}

	public void setAlarmId(long alarmId) {
		this.alarmId = alarmId;
	}

	public String getLogicAlarmType() {
		return logicAlarmType;
	}

	public void setLogicAlarmType(String logicAlarmType) {
		this.logicAlarmType = logicAlarmType;
	}

	public String getAlarmTitle() {
		return alarmTitle;
	}

	public void setAlarmTitle(String alarmTitle) {
		this.alarmTitle = alarmTitle;
	}

	public int getAlarmLevel() {
		return alarmLevel;
	}

	public void setAlarmLevel(int alarmLevel) {
		this.alarmLevel = alarmLevel;
	}

	public int getActiveStatus() {
		return activeStatus;
	}

	public void setActiveStatus(int activeStatus) {
		this.activeStatus = activeStatus;
	}

	public String getProbableCauseTxt() {
		return probableCauseTxt;
	}

	public void setProbableCauseTxt(String probableCauseTxt) {
		this.probableCauseTxt = probableCauseTxt;
	}

	public String getEventTime() {
		return eventTime;
	}

	public void setEventTime(String eventTime) {
		this.eventTime = eventTime;
	}

	public String getAlarmInfo() {
		return alarmInfo;
	}

	public void setAlarmInfo(String alarmInfo) {
		this.alarmInfo = alarmInfo;
	}

}

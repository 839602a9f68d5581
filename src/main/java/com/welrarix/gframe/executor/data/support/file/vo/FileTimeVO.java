/*
 * Holds a time type and a start and end time as plain mutable fields with getters and setters;
 * nothing is checked, so any field may be null and the start may come after the end.
 */
package com.welrarix.gframe.executor.data.support.file.vo;

import java.util.Date;

/**
 * A time window that files are filtered by.
 */
public class FileTimeVO {
	private String timeType;
	private Date startTime;
	private Date endTime;

	public String getTimeType() {
		return timeType;
	}

	public void setTimeType(String timeType) {
		this.timeType = timeType;
	}

	public Date getStartTime() {
		return startTime;
	}

	public void setStartTime(Date startTime) {
		this.startTime = startTime;
	}

	public Date getEndTime() {
		return endTime;
	}

	public void setEndTime(Date endTime) {
		this.endTime = endTime;
	}
}

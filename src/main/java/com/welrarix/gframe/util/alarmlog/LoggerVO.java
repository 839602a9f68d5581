/*
 * Holds the settings for one logger. LoggerUtils.getLogger(LoggerVO) reads the level, file path
 * and logger key, while the list variant also uses the file count and roll size for fixed-window
 * rolling.
 */
package com.welrarix.gframe.util.alarmlog;

public class LoggerVO {
	/**
	 * getLogger(LoggerVO) only logs this pattern; file output uses the pattern in LoggerUtils.
	 */
	private String pattern = "%d{yyyy-MM-dd HH:mm:ss} %n-------------------%n[%t]%m%n";
	
	private String level = "info";
	
	/**
	 * The highest rolled-file index, so up to this many numbered backups exist per path.
	 */
	private int logMAXNumber = 5;
	
	/**
	 * Parsed by logback, so it takes values like 10MB or 500KB.
	 */
	private String logRollSize = "10MB";
	
	private String logPath = null;
	
	private String  logkey = null;
	
	private String logtype = null;
	
	private String thread = null;

    public String getPattern() {
        return pattern;
    }

    public void setPattern(String pattern) {
        this.pattern = pattern;
    }

	public String getLevel() {
		return level;
	}

	public void setLevel(String level) {
		this.level = level;
	}

	public int getLogMAXNumber() {
		return logMAXNumber;
	}

	public void setLogMAXNumber(int logMAXNumber) {
		this.logMAXNumber = logMAXNumber;
	}

	public String getLogRollSize() {
		return logRollSize;
	}

	public void setLogRollSize(String logRollSize) {
		this.logRollSize = logRollSize;
	}

	public String getLogPath() {
		return logPath;
	}

	public void setLogPath(String logPath) {
		this.logPath = logPath;
	}

	public String getLogkey() {
		return logkey;
	}

	public void setLogkey(String logkey) {
		this.logkey = logkey;
	}

	public String getLogtype() {
		return logtype;
	}

	public void setLogtype(String logtype) {
		this.logtype = logtype;
	}

	public String getThread() {
		return thread;
	}

	public void setThread(String thread) {
		this.thread = thread;
	}
	
	
}

/*
 * Builds standalone logback loggers that write to rolling files. Each call creates its own
 * LoggerContext, so the logger and its appenders stay apart from the application's logging
 * configuration; additivity is turned off. getLoggers rolls hourly and can take its level,
 * retention and a size cap from platform configuration. getLogger(List) attaches one size-rolled
 * appender per LoggerVO.
 */
package com.welrarix.gframe.util.alarmlog;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.rolling.FixedWindowRollingPolicy;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.SizeAndTimeBasedFNATP;
import ch.qos.logback.core.rolling.SizeBasedTriggeringPolicy;
import ch.qos.logback.core.rolling.TimeBasedRollingPolicy;

import com.welrarix.gframe.common.dc.DCFactory;
import com.welrarix.gframe.common.dc.DCUtil;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.slf4j.Logger;

public class LoggerUtils {

    /**
     * The file pattern rolls every hour, so 168 periods keep seven days of hourly files.
     */
    private static final int DEFAULT_MAX_HISTORY = 168;
    
    /**
     * Used once a maximum size is configured; %i numbers the files split within one hour.
     */
    private static final String ROLLING_FILE_NAME_PATTERN = "_%d{yyyy-MM-dd_HH}.%i.log";
	
    private static  final String FILE_NAME_PATTERN = "_%d{yyyy-MM-dd_HH}.log";
    
    /**
     * Each line shows the level, date, thread, logger name and message.
     */
    private static final String PATTERN = "[%p] [%d] [%t] [%c] - [%m]%n";
    
	private static final String DEBUG = "debug";

	private static final String ERROR = "error";

	private static final Log LOG = LogFactory.getFactory().getInstance(LoggerUtils.class);

	/**
	 * Writes 10 rounds of info, error and debug messages each second for 30 seconds to exercise
	 * hourly rolling.
	 */
	public static void main(String[] args) {
		LoggerVO log = new LoggerVO();
		log.setLevel(DEBUG);
		log.setLogkey("test");
		log.setLogPath("D:\\log\\trace");

		Logger logger = getLoggers(log.getLogPath(), log.getLevel(),
				log.getLogkey());
		for (int i = 0; i < 30; i++) {
			for (int j = 0; j < 10; j++) {
				logger.info("拜师");
				logger.error("拜师");
				logger.debug("拜师");
			}
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				LOG.error(e);
				// Sleep clears the interrupt flag, so it is set again for callers.
				Thread.currentThread().interrupt();
			}
		}
	}

	/**
	 * Detaching and stopping closes each appender's file; loggers of any other type are only
	 * warned about.
	 */
	public static void removeAppender(Logger logger) {
		if (logger instanceof ch.qos.logback.classic.Logger) {
			ch.qos.logback.classic.Logger realLogger = (ch.qos.logback.classic.Logger) logger;
			realLogger.detachAndStopAllAppenders();
		} else {
			LOG.warn("not logback logger");
		}
	}

	/**
	 * All appenders share one logger, so the level of the last LoggerVO in the list wins; an empty
	 * list gives a logger with no appenders.
	 */
	public static Logger getLogger(List<LoggerVO> logvos, String logkey) {
		// 设置上下文
		LoggerContext loggerContext = new LoggerContext();

		ch.qos.logback.classic.Logger newLogger = loggerContext
				.getLogger(logkey);
		newLogger.detachAndStopAllAppenders();
		
		for (LoggerVO logvo : logvos) {
			RollingFileAppender<ILoggingEvent> rollingFileAppender = new RollingFileAppender<>();// 设置日志文件输出位置
			rollingFileAppender.setFile(logvo.getLogPath());
			rollingFileAppender.setAppend(true);
			rollingFileAppender.setContext(loggerContext);

			rollingFileAppender.setName("1800_1800"+"flow");

			// 滚动策略
			FixedWindowRollingPolicy comPolicy = new FixedWindowRollingPolicy();

			// 最小索引
			comPolicy.setMinIndex(1);
			// 最大索引
			comPolicy.setMaxIndex(logvo.getLogMAXNumber());
			// Rolled files take the log path plus an index from 1 to logMAXNumber, e.g. app.log1
			// through app.log5 with the default of 5.
			comPolicy.setContext(loggerContext);
			// 参考官方手册设置文件名称样式
			comPolicy.setFileNamePattern(logvo.getLogPath() + "%i");
			comPolicy.setParent(rollingFileAppender);

			// 大小策略
			SizeBasedTriggeringPolicy<ILoggingEvent> sizePolicy = new SizeBasedTriggeringPolicy<>();
			// The size is a logback size string such as the default 10MB; when the active file
			// reaches it, the file is rolled.
			sizePolicy.setMaxFileSize(logvo.getLogRollSize());

			comPolicy.start();
			// 设置编码器
			PatternLayoutEncoder encoder = new PatternLayoutEncoder();
			encoder.setContext(loggerContext);
			encoder.setPattern(PATTERN);
			encoder.start();

			rollingFileAppender.setRollingPolicy(comPolicy);
			rollingFileAppender.setTriggeringPolicy(sizePolicy);

			rollingFileAppender.setEncoder(encoder);
			// Starting opens the file, so the encoder and both policies are attached before this
			// call.
			rollingFileAppender.start();

			newLogger.addAppender(rollingFileAppender);

			String level = logvo.getLevel();
			// Matching ignores case; a null or unknown level falls back to INFO.
			if ("info".equalsIgnoreCase(level)) {
				newLogger.setLevel(Level.INFO);
			} else if ("debug".equalsIgnoreCase(level)) {
				newLogger.setLevel(Level.DEBUG);
			} else if ("warn".equalsIgnoreCase(level)) {
				newLogger.setLevel(Level.WARN);
			} else if ("error".equalsIgnoreCase(level)) {
				newLogger.setLevel(Level.ERROR);
			} else {
				newLogger.setLevel(Level.INFO);
			}

		}
		// 设置是否继承父节点的Appender
		newLogger.setAdditive(false);

		return newLogger;
	}

	/**
	 * Only the path, level and key reach the logger; the pattern is merely logged at debug.
	 */
	public static Logger getLogger(LoggerVO logvos) {

	    LOG.debug("patter: "+logvos.getPattern());
		return getLoggers(logvos.getLogPath(), logvos.getLevel(),
				logvos.getLogkey());
	}

	/**
	 * Rolls hourly into logPath_<date>_<hour>.log. The level passed in can be replaced by the
	 * platform setting component_log_level.
	 */
	public static Logger getLoggers(String logPath, String level, String logKey) {
		// 设置上下文
		LoggerContext loggerContext = new LoggerContext();

		ch.qos.logback.classic.Logger newLogger = loggerContext
				.getLogger(logKey);
		newLogger.detachAndStopAllAppenders();
		RollingFileAppender<ILoggingEvent> rollingFileAppender = new RollingFileAppender<>();

		// These defaults remain when the configuration values are blank or cannot be read.
		int hourNum=DEFAULT_MAX_HISTORY;
		String logLevel=level;
		TimeBasedRollingPolicy<ILoggingEvent> policy = new TimeBasedRollingPolicy<>();
		policy.setFileNamePattern(logPath+FILE_NAME_PATTERN);

		// If anything fails, for example a non-numeric hour count, the error is logged and the
		// values read before the failure stay applied.
		try {
			DCUtil dcUtil=DCFactory.getDcUtil();
		    String  numStr=(String)dcUtil.getCoreData().getCfgAdvanced().get("active_flow_log_save_hour_num");
		    String  tempLevel=(String)dcUtil.getCoreData().getCfgAdvanced().get("component_log_level");
		    String  maxSize=(String)dcUtil.getCoreData().getCfgAdvanced().get("active_flow_log_save_max_size");
		    LOG.debug("component_log_level: "+tempLevel);
		    LOG.debug("active_flow_log_save_hour_num: "+numStr);
		    LOG.debug("active_flow_log_save_max_size: "+maxSize);
		    if(StringUtils.isNotBlank(tempLevel)){
				logLevel=tempLevel;
            }
		    if(StringUtils.isNotBlank(maxSize)){
		        // With a size cap, files also split within the hour, so the pattern gains %i, e.g.
		        // <hour>.0.log, then <hour>.1.log.
		        SizeAndTimeBasedFNATP<ILoggingEvent> timeBasedTriggering=new SizeAndTimeBasedFNATP<ILoggingEvent>();
			    timeBasedTriggering.setMaxFileSize(maxSize);
			    policy.setTimeBasedFileNamingAndTriggeringPolicy(timeBasedTriggering);
			    policy.setFileNamePattern(logPath+ROLLING_FILE_NAME_PATTERN);
		    }
		    if(StringUtils.isNotBlank(numStr))
		    hourNum=Integer.parseInt(numStr); 
		    
		   
		} catch (Exception e) {
			LOG.error("get platform param error",e);
		} 
		// With the hourly pattern this is the number of hourly files kept.
		policy.setMaxHistory(hourNum);
	
		policy.setContext(loggerContext);
		policy.setParent(rollingFileAppender);
		policy.start();

		// 设置编码器
		PatternLayoutEncoder encoder = new PatternLayoutEncoder();
		encoder.setContext(loggerContext);
		encoder.setPattern(PATTERN);
		encoder.start();

		rollingFileAppender.setName(logKey);
		rollingFileAppender.setAppend(true);
		rollingFileAppender.setContext(loggerContext);

		// No file is set on the appender, so it writes to the name the time-based pattern gives
		// for the current period.
		rollingFileAppender.setRollingPolicy(policy);

		rollingFileAppender.setEncoder(encoder);
		rollingFileAppender.start();

		newLogger.addAppender(rollingFileAppender);

		// Uses the same case-insensitive mapping as the list variant, with INFO for unknown or
		// null levels.
		if ("info".equalsIgnoreCase(logLevel)) {
			newLogger.setLevel(Level.INFO);
		} else if ("debug".equalsIgnoreCase(logLevel)) {
			newLogger.setLevel(Level.DEBUG);
		} else if ("warn".equalsIgnoreCase(logLevel)) {
			newLogger.setLevel(Level.WARN);
		} else if ("error".equalsIgnoreCase(logLevel)) {
			newLogger.setLevel(Level.ERROR);
		} else {
			newLogger.setLevel(Level.INFO);
		}
		// 设置是否继承父节点的Appender
		newLogger.setAdditive(false);

		return newLogger;
	}

}

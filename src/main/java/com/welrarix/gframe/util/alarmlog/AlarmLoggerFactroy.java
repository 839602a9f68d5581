/*
 * Hands out alarm loggers for each flow instance, cached by instance id plus a key. The id comes
 * from the Context, or a fixed default when the context is null, and is made file-safe. Each
 * logger writes under GFRAME_DIR_HOME/log/alarm/<id>/<id><key> and is built once per cache key by
 * LoggerUtils. removeAlarmFlowLogger drops a logger from the cache and stops its appenders.
 */
package com.welrarix.gframe.util.alarmlog;

import com.welrarix.gframe.common.constant.SysEnvVar;
import com.welrarix.gframe.executor.flow.Context;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;

public class AlarmLoggerFactroy {

	private static final String DEFAULT_INSTANCE_ID = "1111111111111111";

	private static final String LOG = "log";

	private static final String ALARM = "alarm";

	private static Map<String, Logger> flowLogMap = new HashMap<String, Logger>();

	/**
	 * A zero-length array used only as the monitor that guards flowLogMap.
	 */
	private static byte[] lock = new byte[0];

	private static final String ALARM_FLOW_KEY = "flow";

	private static final String ALARM_DATA_KEY = "data";

	private static final String DEFAULT_LOG_LEVEL = "info";

	private AlarmLoggerFactroy() {
	}

	/**
	 * Blank or null input is returned unchanged; otherwise dashes and spaces become underscores,
	 * e.g. "a-b c" becomes "a_b_c".
	 */
	public static String diposeLogFileName(String fileName) {
		if (StringUtils.isNotBlank(fileName)) {
			return fileName.replaceAll("-", "_").replaceAll(" ", "_");
		}
		return fileName;
	}

	public static Logger getAlarmFlowLogger(Context ctx) {

		return getLogger(ctx, ALARM_FLOW_KEY);
	}

	public static Logger getAlarmDataLogger(Context ctx) {

		return getLogger(ctx, ALARM_DATA_KEY);

	}

	private static Logger getLogger(Context ctx, String key) {
		Logger alarmFlowLog = null;
		String flowInstanceId = ctx != null ? ctx.getFlowInstanceID()
				: DEFAULT_INSTANCE_ID;
		flowInstanceId = diposeLogFileName(flowInstanceId);

		synchronized (lock) {
			alarmFlowLog = flowLogMap.get(flowInstanceId);
			if (alarmFlowLog != null)
				return alarmFlowLog;
		}

		String logpath = SysEnvVar.GFRAME_DIR_HOME + LOG
				+ SysEnvVar.SYS_FILE_SPARATOR
				+ ALARM
				+ SysEnvVar.SYS_FILE_SPARATOR
				+ flowInstanceId
				+ SysEnvVar.SYS_FILE_SPARATOR + flowInstanceId + key;
		LoggerVO logvo = new LoggerVO();
		logvo.setLevel(DEFAULT_LOG_LEVEL);
		logvo.setLogkey(flowInstanceId + key);
		logvo.setLogPath(logpath);

		// The lookup is repeated under the lock so that two threads building the same key keep
		// only one logger.
		synchronized (lock) {
			alarmFlowLog = flowLogMap.get(logvo.getLogkey());
			if (alarmFlowLog != null)
				return alarmFlowLog;
			alarmFlowLog = LoggerUtils.getLogger(logvo);
			flowLogMap.put(logvo.getLogkey(), alarmFlowLog);
			return alarmFlowLog;
		}
	}

	public static void removeAlarmFlowLogger(Logger alarmFlowLog) {
		synchronized (lock) {
			if (alarmFlowLog == null) {
				return;
			}
			// A logback logger built by LoggerUtils is named with its log key, so its name matches
			// the cache key.
			String logKey = ((ch.qos.logback.classic.Logger) alarmFlowLog)
					.getName();
			alarmFlowLog = flowLogMap.get(logKey);
			if (alarmFlowLog != null) {
				flowLogMap.remove(logKey);
				LoggerUtils.removeAppender(alarmFlowLog);
			}
		}
	}
}

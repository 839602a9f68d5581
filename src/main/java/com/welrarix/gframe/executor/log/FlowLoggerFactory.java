/*
 * Builds SLF4J loggers backed by logback, each in its own new LoggerContext, so a logger never
 * shares appenders with one built by an earlier call under the same key. Component and generic
 * loggers write to files rolled by size or by hour, under a directory per flow, instance and task.
 * A component logger can also reuse the parent flow logger's appender and, when logKafkaSend is
 * "true", send filtered messages to Kafka, with brokers optionally read from ZooKeeper. Debug
 * loggers capture formatted text into StringBuffers owned by the caller. The overloads without a
 * level read their settings from the DC core data and delegate to the explicit overloads, and
 * removeComponentAppender stops by name what getComponentLogger attached.
 */
package com.welrarix.gframe.executor.log;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.PatternLayout;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.Appender;
import ch.qos.logback.core.ConsoleAppender;
import ch.qos.logback.core.rolling.FixedWindowRollingPolicy;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.SizeBasedTriggeringPolicy;
import ch.qos.logback.core.rolling.TimeBasedRollingPolicy;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.welrarix.gframe.common.constant.SysEnvVar;
import com.welrarix.gframe.common.dc.DCFactory;
import com.welrarix.gframe.common.dc.DCUtil;
import com.welrarix.gframe.common.dc.vo.node.CoreDataVO;
import com.welrarix.kafka.codec.ZkStringSerializer;
import com.github.danielwegener.logback.kafka.KafkaAppender;
import com.github.danielwegener.logback.kafka.delivery.AsynchronousDeliveryStrategy;
import com.github.danielwegener.logback.kafka.encoding.LayoutKafkaMessageEncoder;
import com.github.danielwegener.logback.kafka.keying.RoundRobinKeyingStrategy;

import java.util.List;

import org.I0Itec.zkclient.ZkClient;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.slf4j.Logger;

public class FlowLoggerFactory {

	/**
	 * Commons-logging logger for this factory's own messages, separate from the loggers it builds.
	 */
	private static Log log = LogFactory.getFactory().getInstance(
			FlowLoggerFactory.class);

	/**
	 * Builds the directory <home>log/<flowId>/<flowInsId>/<taskId>/ with a trailing separator.
	 * GFRAME_DIR_HOME is joined to "log" with no separator added, so it must already end in one.
	 * For flow f, instance i and task t with '/' the result is <home>log/f/i/t/.
	 */
	public static String getLogPath(String flowId, String flowInsId,
			String taskId) {
		String logPath = SysEnvVar.GFRAME_DIR_HOME + "log"
				+ SysEnvVar.SYS_FILE_SPARATOR + flowId
				+ SysEnvVar.SYS_FILE_SPARATOR + flowInsId
				+ SysEnvVar.SYS_FILE_SPARATOR + taskId
				+ SysEnvVar.SYS_FILE_SPARATOR;
		return logPath;
	}

	public static Logger getComponentSpecifiedLogger(String flowId,
			String flowInsId, String taskId, String componentId,
			String componentName, Logger flowLogger, String level,String logFilePreName) {
		// The file name is logFilePreName plus "_.log", so a prefix of pre gives pre_.log in the
		// task directory.
		String comLogPath = getLogPath(flowId, flowInsId, taskId)
				+ logFilePreName+"_"+".log";
		// The key serves as both the logger name and the file appender name, which
		// removeComponentAppender later looks up.
		String logKey = componentId + "_" + taskId;
		// A fresh context per call keeps this logger and its appenders apart from every other
		// logger built here, even one with the same key.
		LoggerContext loggerContext = new LoggerContext();
		ch.qos.logback.classic.Logger newLogger = loggerContext
				.getLogger(logKey);
		// Leaves the logger with an empty appender list before the file appender is attached.
		newLogger.detachAndStopAllAppenders();
		RollingFileAppender<ILoggingEvent> appender = new RollingFileAppender<ILoggingEvent>();
		appender.setName(logKey);
		appender.setFile(comLogPath);
		appender.setAppend(true);
		appender.setContext(loggerContext);

		// With both min and max index at 5 the window holds a single backup, the log path plus "5"
		// (for example pre_.log5), which each rollover replaces.
		FixedWindowRollingPolicy comPolicy = new FixedWindowRollingPolicy();
		// 设置滚动策略
		comPolicy.setMinIndex(5);
		comPolicy.setMaxIndex(5);
		comPolicy.setContext(loggerContext);
		comPolicy.setFileNamePattern(comLogPath + "%i");
		// The policy needs its parent appender to know which active file to rename on rollover.
		comPolicy.setParent(appender);
		SizeBasedTriggeringPolicy<ILoggingEvent> sizePolicy = new SizeBasedTriggeringPolicy<ILoggingEvent>();
		// Rollover is triggered once the active file passes 100MB.
		sizePolicy.setMaxFileSize("100MB");
		comPolicy.start();// 启动滚动策略
		
		PatternLayoutEncoder encoder = new PatternLayoutEncoder();
		encoder.setContext(loggerContext);
		// Millisecond timestamp, then a dashed separator line, then [thread] and the message on
		// the next line.
		encoder.setPattern("%d{yyyy-MM-dd HH:mm:ss:SSS} %n-------------------%n[%t]%m%n");
		encoder.start();// 日志格式设置

		appender.setRollingPolicy(comPolicy);
		appender.setTriggeringPolicy(sizePolicy);
		appender.setEncoder(encoder);
		// Started last, after the rolling policy, triggering policy and encoder are all set on it.
		appender.start();

		// A blank or null level falls back to info. The chain below compares names without regard
		// to case and maps any other name, such as "trace", to INFO as well.
		if (StringUtils.isBlank(level)) {
			level = "info";
		}

		newLogger.addAppender(appender);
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

		/** 不向父logger传递日志 */
		newLogger.setAdditive(false);

		return newLogger;
	}

	/**
	 * Reads the component log level, Kafka broker address, ZooKeeper address and Kafka send switch
	 * from the advanced config map of the DC core data, then delegates to the ten-argument
	 * overload.
	 */
	public static Logger getComponentLogger(String flowId, String flowInsId,
			String taskId, String componentId, String componentName,Logger flowLogger) {

		// Defaults used when the config cannot be read. If reading fails part way, the values read
		// before the failure are kept.
		String level = "info";
		String logkafkaurl = "10.31.2.45:9094";
		String logkafka2Zkurl = null;
		String logKafkaSendFlag = "false";
		try {
			DCUtil dcUtil = DCFactory.getDcUtil();
			CoreDataVO coreDataVO = dcUtil.getCoreData();
			// 组件日志级别
			String levelStr = (String) coreDataVO.getCfgAdvanced().get(
					"component_log_level");
			// A missing or empty level keeps info, and a present value is trimmed.
			if (levelStr != null && !"".equals(levelStr)) {
				level = levelStr.trim();
			}
			// This value has no default, so a missing key leaves it null, and the overload then
			// skips the ZooKeeper lookup.
			logkafka2Zkurl = (String) coreDataVO.getCfgAdvanced().get(
					"logkafka2Zkurl");
			// This overwrites the default. A non-blank value becomes a producer property string,
			// for example h1:9092 turns into bootstrap.servers=h1:9092, while a missing key leaves
			// null for the overload to replace.
			logkafkaurl = (String) coreDataVO.getCfgAdvanced().get("logkafkaurl");
			if (logkafkaurl != null && !"".equals(logkafkaurl)) {
				logkafkaurl = "bootstrap.servers="+logkafkaurl.trim();
			}
			// 是否发送组件日志到kafka的开关
			logKafkaSendFlag = (String) coreDataVO.getCfgAdvanced().get(
					"logKafkaSend");
			// Trimmed so that " true " still enables Kafka. The overload compares
			// case-sensitively, so "TRUE" does not.
			if (logKafkaSendFlag != null && !"".equals(logKafkaSendFlag)) {
				logKafkaSendFlag = logKafkaSendFlag.trim();
			}
		} catch (Exception e) {
			// Any failure, including a config value that is not a String failing its cast, is
			// printed, and the logger is still built from whatever values were set.
			System.out.println("get kafka2log info from zk fail");
			e.printStackTrace();
		}
		return getComponentLogger(flowId, flowInsId, taskId, componentId,
				componentName, flowLogger, level, logkafkaurl, logKafkaSendFlag,logkafka2Zkurl);
	}

	/**
	 * Builds the component logger named componentId_taskId, writing to <task
	 * dir>/<componentId>_<componentName>_.log, optionally joined by the flow logger's appender and
	 * a Kafka appender.
	 */
	public static Logger getComponentLogger(String flowId, String flowInsId,
			String taskId, String componentId, String componentName,
			Logger flowLogger, String level, String logkafkaurl, String logKafkaSendFlag,String logkafka2Zkurl) {
		String comLogPath = getLogPath(flowId, flowInsId, taskId)
				+ componentId + "_"+componentName+"_" + ".log";
		String logKey = componentId + "_" + taskId;
		LoggerContext loggerContext = new LoggerContext();
		ch.qos.logback.classic.Logger newLogger = loggerContext
				.getLogger(logKey);
		newLogger.detachAndStopAllAppenders();
		RollingFileAppender<ILoggingEvent> appender = new RollingFileAppender<ILoggingEvent>();
		appender.setName(logKey);
		appender.setFile(comLogPath);
		appender.setAppend(true);
		appender.setContext(loggerContext);
		// With min and max index at 1 there is one backup file, the log name plus "1", overwritten
		// at each rollover past 100MB.
		FixedWindowRollingPolicy comPolicy = new FixedWindowRollingPolicy();
		//设置滚动策略
		comPolicy.setMinIndex(1);
		comPolicy.setMaxIndex(1);
		comPolicy.setContext(loggerContext);
		// 设置滚动日志命名格式
		comPolicy.setFileNamePattern(comLogPath + "%i");
		comPolicy.setParent(appender);
		//当任务的组件日志大小超过某个值之后就会滚动到一个日志文件
		SizeBasedTriggeringPolicy<ILoggingEvent> sizePolicy = new SizeBasedTriggeringPolicy<ILoggingEvent>();
		sizePolicy.setMaxFileSize("100MB");
		// 启动滚动策略
		comPolicy.start();

		PatternLayoutEncoder encoder = new PatternLayoutEncoder();
		encoder.setContext(loggerContext);
		// Second-precision timestamp, otherwise the same layout as getComponentSpecifiedLogger.
		encoder.setPattern("%d{yyyy-MM-dd HH:mm:ss} %n-------------------%n[%t]%m%n");
		encoder.start();

		appender.setRollingPolicy(comPolicy);//设置滚动策略
		appender.setTriggeringPolicy(sizePolicy);//设置滚动策略，到达任务组件日志大小之后开始滚动文件
		appender.setEncoder(encoder);//设置格式
		appender.start();

		if (StringUtils.isBlank(level)) {
			level = "info";
		}
		if (StringUtils.isBlank(logkafkaurl)) {
			logkafkaurl = "10.31.2.45:9094";
		}
		if (StringUtils.isBlank(logKafkaSendFlag)) {
			logKafkaSendFlag = "false";
		}
		
		KafkaAppender<ILoggingEvent> kafkaAppender = null;
		// Kafka is used only when the flag equals "true" exactly. A ZooKeeper address, when given,
		// replaces the configured broker address with the live broker list.
		if("true".equals(logKafkaSendFlag)){
			if(null != logkafka2Zkurl && !"".equals(logkafka2Zkurl)){
				// Brokers registered as h1:9092 and h2:9092 yield "h1:9092,h2:9092", and so
				// bootstrap.servers=h1:9092,h2:9092.
				String kafkaurl = getBrokers(logkafka2Zkurl);
				log.info("from zookeeper get brokerlist = " + kafkaurl);
				logkafkaurl = "bootstrap.servers="+kafkaurl.trim();
			}
			kafkaAppender = getKafkaAppender(loggerContext, logKey, logkafkaurl);
		}
		// The flow logger is cast to logback's Logger and its appender named flow_<taskId> is
		// attached here. That same instance, owned by the flow logger, then also receives every
		// component event.
		if(null != flowLogger){
			//flow appender name为 flow_ 加上taskId
			Appender<ILoggingEvent> flowAppender = ((ch.qos.logback.classic.Logger) flowLogger).getAppender("flow_"+taskId);
			newLogger.addAppender(flowAppender);
		}
		// Appenders run in the order added: the flow appender first, then the component file, then
		// Kafka.
		newLogger.addAppender(appender);
		if(kafkaAppender != null){
			newLogger.addAppender(kafkaAppender);
		}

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
		
		/** 不向父logger传递日志 */
		newLogger.setAdditive(false);
		return newLogger;
	}
    //从zookeeper读取kafka broker列表，格式为host:port,host:port
	public static String getBrokers(String zkServers) {
		// Collects host:port pairs. On any failure the error is logged and the pairs gathered so
		// far are returned, possibly none at all.
		StringBuffer buffer = new StringBuffer();
		ZkClient zkClient =null;
		try {
			// The 5000 passed here is the ZooKeeper connection timeout in milliseconds.
			zkClient = new ZkClient(zkServers, 5000);
			// Broker registration nodes are read as plain strings so they can be parsed as JSON,
			// each giving its host and port fields.
			zkClient.setZkSerializer(new ZkStringSerializer());
			String offsetPath = "/brokers/ids";
			List<String> brokerIds = zkClient.getChildren(offsetPath);
			for (int i = 0; i < brokerIds.size(); i++) {
				String brokerId = brokerIds.get(i);
				String brokerInfo = zkClient.readData(offsetPath + "/"
						+ brokerId);
				JSONObject jsonObject = JSON.parseObject(brokerInfo);
				String host = jsonObject.getString("host");
				String port = jsonObject.getString("port");
				// Only the last broker id gets no trailing comma.
				if (i == brokerIds.size() - 1) {
					buffer.append(host).append(":").append(port);
				} else {
					buffer.append(host).append(":").append(port).append(",");
				}
			}
		} catch (Exception e) {
			log.error("from zk get Brokerlist fail",e);
		} finally{
			// The client is closed after success and failure alike.
			if(null != zkClient){
				zkClient.close();
			}
		}
		return buffer.toString();
	}
	
	/**
	 * Builds and starts an appender named <logKey>_kafka in the given context. It sends messages
	 * formatted as timestamp--message to topic logTopic asynchronously, but only for events that
	 * pass KafkaLogbackSampleFilter. logkafkaurl must be a key=value producer property, which is
	 * why callers add the bootstrap.servers= prefix.
	 */
	private static KafkaAppender<ILoggingEvent> getKafkaAppender(LoggerContext loggerContext,String logKey,String logkafkaurl){
		KafkaAppender<ILoggingEvent> kafkaAppender = new KafkaAppender<ILoggingEvent>();
		kafkaAppender.setContext(loggerContext);
        //appender name为logKey加上_kafka
		kafkaAppender.setName(getkafkLogKey(logKey));
		kafkaAppender.setTopic("logTopic");//指定topic
		kafkaAppender.addProducerConfig(logkafkaurl);//设置bootstrap.servers即生产者broker的地址
		
		LayoutKafkaMessageEncoder<ILoggingEvent> kafkaEncoder = new LayoutKafkaMessageEncoder<ILoggingEvent>();
		kafkaEncoder.setContext(loggerContext);
		PatternLayout kafkaLayout = new PatternLayout();
		kafkaLayout.setContext(loggerContext);
		kafkaLayout.setPattern("%d{yyyy-MM-dd HH:mm:ss}--%m");
		// The layout is started before it is set on the encoder, and the encoder is started before
		// it is set on the appender.
		kafkaLayout.start();
		kafkaEncoder.setLayout(kafkaLayout);//设置格式
		kafkaEncoder.start();
		
		kafkaAppender.setEncoder(kafkaEncoder);
        //自定义filter 显示任务组件日志中包含sendLog2kafka的日志即会追加到kafka中
		KafkaLogbackSampleFilter<ILoggingEvent> kafkalogFilter = new KafkaLogbackSampleFilter<ILoggingEvent>();
		kafkalogFilter.setContext(loggerContext);
		kafkaAppender.addFilter(kafkalogFilter);
		
		AsynchronousDeliveryStrategy deliveryStrategy = new AsynchronousDeliveryStrategy();//异步发送到kafka
		kafkaAppender.setDeliveryStrategy(deliveryStrategy);
		RoundRobinKeyingStrategy keyStrategy = new RoundRobinKeyingStrategy();//消息是否发送带有key的
		kafkaAppender.setKeyingStrategy(keyStrategy);
		kafkaAppender.start();
		
		return kafkaAppender;
	}

	/**
	 * Builds a logger named logKey with one appender writing to logPath exactly as given. Past
	 * 1000MB it rolls into a single backup, logPath plus "1", at the requested level.
	 */
	public static Logger getLoggerUseSize(String logKey, String logPath,
			String level) {
		LoggerContext loggerContext = new LoggerContext();
		ch.qos.logback.classic.Logger newLogger = loggerContext
				.getLogger(logKey);
		newLogger.detachAndStopAllAppenders();
		RollingFileAppender<ILoggingEvent> appender = new RollingFileAppender<ILoggingEvent>();
		appender.setName(logKey);
		appender.setFile(logPath);
		appender.setAppend(true);
		appender.setContext(loggerContext);
		FixedWindowRollingPolicy comPolicy = new FixedWindowRollingPolicy();
		//设置滚动策略
		comPolicy.setMinIndex(1);
		comPolicy.setMaxIndex(1);
		comPolicy.setContext(loggerContext);
		// 设置滚动日志命名格式
		comPolicy.setFileNamePattern(logPath + "%i");
		comPolicy.setParent(appender);
		//当任务的组件日志大小超过某个值之后就会滚动到一个日志文件
		SizeBasedTriggeringPolicy<ILoggingEvent> sizePolicy = new SizeBasedTriggeringPolicy<ILoggingEvent>();
		sizePolicy.setMaxFileSize("1000MB");
		// 启动滚动策略
		comPolicy.start();

		PatternLayoutEncoder encoder = new PatternLayoutEncoder();
		encoder.setContext(loggerContext);
		encoder.setPattern("%d{yyyy-MM-dd HH:mm:ss} %n-------------------%n[%t]%m%n");
		encoder.start();

		appender.setRollingPolicy(comPolicy);//设置滚动策略
		appender.setTriggeringPolicy(sizePolicy);//设置滚动策略，到达任务组件日志大小之后开始滚动文件
		appender.setEncoder(encoder);//设置格式
		appender.start();
		
		// Same level rules as the component loggers: blank means info, and unknown names mean
		// INFO.
		if (StringUtils.isBlank(level)) {
			level = "info";
		}
		newLogger.addAppender(appender);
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

		/** 不向父logger传递日志 */
		newLogger.setAdditive(false);
		return newLogger;
	}
	
	/**
	 * Takes the level from component_log_level, keeping info when the key is missing or the config
	 * cannot be read, then delegates to the three-argument overload.
	 */
	public static Logger getLoggerUseSize(String logKey, String logPath) {

		String level = "info";
		try {
			DCUtil dcUtil=DCFactory.getDcUtil();
			CoreDataVO coreDataVO=dcUtil.getCoreData();
			//组件日志级别
			String levelStr= (String) coreDataVO.getCfgAdvanced().get("component_log_level");
			if(levelStr !=null && !"".equals(levelStr)){
				level = levelStr.trim();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return getLoggerUseSize(logKey, logPath,level);
	}
	
	/**
	 * Builds a logger named logKey whose appender rolls every hour to logPath plus
	 * yyyy-MM-dd_HH.log and keeps hourNum hourly files, 72 by default.
	 */
	public static Logger getLoggerUseTime(String logKey, String logPath,
			String level,String hourNumStr) {

		LoggerContext loggerContext = new LoggerContext();
		ch.qos.logback.classic.Logger newLogger = loggerContext
				.getLogger(logKey);
		newLogger.detachAndStopAllAppenders();// 会清空之前的appender

		if (StringUtils.isBlank(level)) {
			level = "info";
		}
		int hourNum = 72;
		if (StringUtils.isNotBlank(hourNumStr)) {
			// A value that is not a number, such as "3d", throws NumberFormatException out of this
			// method.
			hourNum = Integer.valueOf(hourNumStr);
		}
		RollingFileAppender<ILoggingEvent> appender = new RollingFileAppender<ILoggingEvent>();// 设置自定义的appender
		TimeBasedRollingPolicy<ILoggingEvent> policy = new TimeBasedRollingPolicy<ILoggingEvent>();
		policy.setContext(loggerContext);
		// 保留 hourNum 个小时的日志
		policy.setMaxHistory(hourNum);
		// No file is set on the appender, so the active file name comes from this pattern. With
		// logPath /x/f_ at 14:05, events go to /x/f_<date>_14.log, and a maxHistory of 72 hourly
		// periods keeps three days.
		policy.setFileNamePattern(logPath + "%d{yyyy-MM-dd_HH}.log");
		policy.setParent(appender);
		policy.start();

		PatternLayoutEncoder encoder = new PatternLayoutEncoder();
		encoder.setContext(loggerContext);
		encoder.setPattern("%d{yyyy-MM-dd HH:mm:ss} %n-------------------%n[%t]%m%n");
		encoder.start();

		appender.setName(logKey);
		appender.setAppend(true);
		appender.setContext(loggerContext);
		appender.setRollingPolicy(policy);
		appender.setEncoder(encoder);
		appender.start();

		newLogger.addAppender(appender);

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

		/** 不向父logger传递日志 */
		newLogger.setAdditive(false);
		return newLogger;
	}
	
	/**
	 * Reads the level and retention hours from config and delegates. The hour setting replaces the
	 * "72" default even when its key is missing, and that null then falls back to 72 in the
	 * overload.
	 */
	public static Logger getLoggerUseTime(String logKey, String logPath) {

		String level = "info";
		String hourNumStr = "72";
		try {
			DCUtil dcUtil=DCFactory.getDcUtil();
			CoreDataVO coreDataVO=dcUtil.getCoreData();
			//组件日志级别
			String levelStr= (String) coreDataVO.getCfgAdvanced().get("component_log_level");
			if(levelStr !=null && !"".equals(levelStr)){
				level = levelStr.trim();
			}
			//流程日志保存时长
			hourNumStr = (String) coreDataVO.getCfgAdvanced().get("active_flow_log_save_hour_num");
		} catch (Exception e) {
			// On failure the values set before it are kept.
			e.printStackTrace();
		}
		return getLoggerUseTime(logKey, logPath,level,hourNumStr);
	}

	/**
	 * Detaches and stops every appender of the logger, including any flow appender shared with a
	 * flow logger.
	 */
	public static void removeAppender(Logger logger) {
		((ch.qos.logback.classic.Logger) logger).detachAndStopAllAppenders();
		logger = null;
	}
	//停止组件的文件appender和kafka appender
	public static void removeComponentAppender(Logger logger,String logKey){
		//flow appender name是以_命名，如：jsfile_12，kafka  appender name为taskname_kafka,如：jsfile_12_kafka
		Appender<ILoggingEvent>	flowAppender = ((ch.qos.logback.classic.Logger) logger).getAppender(logKey);
		if (flowAppender != null && flowAppender.isStarted()) {
			// Logged before the stop, so if the logger's level allows debug this message still
			// reaches the appender being stopped.
			logger.debug("component ["+logKey+"]logger stop");
			flowAppender.stop();
		}
		
		Appender<ILoggingEvent>	kafkaAppender = ((ch.qos.logback.classic.Logger) logger).getAppender(getkafkLogKey(logKey));
		if (kafkaAppender != null && kafkaAppender.isStarted()) {
			logger.debug("component ["+getkafkLogKey(logKey)+"]logger stop");
			kafkaAppender.stop();
		}
		logger=null;
	}
	//给kafka的appender name做唯一性区分
	private static String getkafkLogKey(String logKey) {
		// For example, jsfile_12 becomes jsfile_12_kafka, the same name getKafkaAppender gives the
		// appender.
		return logKey+"_kafka";
	}
	
	/**
	 * Builds a DEBUG-level logger named componentId_taskId whose two appenders capture formatted
	 * text into comSb and flowSb instead of files.
	 */
	public static Logger getDebugComponentLogger(String componentId,String taskId, StringBuffer comSb,StringBuffer flowSb) {
		String logKey = componentId + "_" + taskId;
		LoggerContext loggerContext = new LoggerContext();
		ch.qos.logback.classic.Logger newLogger = loggerContext
				.getLogger(logKey);
		newLogger.detachAndStopAllAppenders();
		
		ConsoleAppender<ILoggingEvent> appender = new ConsoleAppender<ILoggingEvent>();
		// DebugEncoder overrides doEncode without calling the parent, so each formatted event is
		// appended to the buffer.
		DebugEncoder encoder = new DebugEncoder(comSb);
		encoder.setContext(loggerContext);
		encoder.setPattern("%d{yyyy-MM-dd HH:mm:ss} %n-------------------%n[%t]%m%n");
		encoder.start();
		appender.setContext(loggerContext);
		appender.setEncoder(encoder);
		appender.start();
		
		ConsoleAppender<ILoggingEvent> flowAppender = new ConsoleAppender<ILoggingEvent>();
		DebugEncoder flowEncoder = new DebugEncoder(flowSb);
		flowEncoder.setContext(loggerContext);
		// The component id after the dashes lets entries from several components sharing one flow
		// buffer be told apart.
		flowEncoder.setPattern("%d{yyyy-MM-dd HH:mm:ss} %n-------------------["+componentId+"]%n[%t]%m%n");
		flowEncoder.start();
		flowAppender.setContext(loggerContext);
		flowAppender.setEncoder(flowEncoder);
		flowAppender.start();
		
		
		
		// Each event reaches the flow buffer before the component buffer.
		newLogger.addAppender(flowAppender);
		newLogger.addAppender(appender);
		// The level is fixed at DEBUG, whatever the config says.
		newLogger.setLevel(Level.DEBUG);
		/** 不向父logger传递日志 */
		newLogger.setAdditive(false);
		return newLogger;
	}
	
	/**
	 * Builds a DEBUG-level logger named logKey that captures each formatted event into flowSb.
	 */
	public static Logger getDebugLogger(String logKey,StringBuffer flowSb) {
		LoggerContext loggerContext = new LoggerContext();
		ch.qos.logback.classic.Logger newLogger = loggerContext.getLogger(logKey);
		newLogger.detachAndStopAllAppenders();
		
		ConsoleAppender<ILoggingEvent> appender = new ConsoleAppender<ILoggingEvent>();
		DebugEncoder encoder = new DebugEncoder(flowSb);
		encoder.setContext(loggerContext);
		encoder.setPattern("%d{yyyy-MM-dd HH:mm:ss} %n-------------------%n[%t]%m%n");
		encoder.start();
		appender.setContext(loggerContext);
		appender.setEncoder(encoder);
		appender.start();
		
		newLogger.addAppender(appender);
		newLogger.setLevel(Level.DEBUG);
		/** 不向父logger传递日志 */
		newLogger.setAdditive(false);
		return newLogger;
	}
}

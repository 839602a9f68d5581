/*
 * Runs an interactive command-line debugger for a GFrame cluster in one of two modes. With no
 * arguments, it reads the ZooKeeper server list, loads core data to open a MySQL connection, then
 * fetches every controller and executor record and opens a SocketApi to each before starting a
 * console of cluster-wide commands. With an IP and port, it connects to that one node and offers
 * per-node commands instead. The static maps and the connection are shared state filled by
 * GFrameZkDbInit and then initNodeApi, so both must run before report, listGrp, listNodes or the
 * getters give useful results.
 */
package com.welrarix.gframe.common.debug;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;

import com.welrarix.gframe.common.config.ConfigUtil;
import com.welrarix.gframe.common.dc.DCUtil;
import com.welrarix.gframe.common.dc.util.IPConfigCache;
import com.welrarix.gframe.common.dc.vo.node.ControllerDataVO;
import com.welrarix.gframe.common.dc.vo.node.CoreDataVO;
import com.welrarix.gframe.common.dc.vo.node.ExecutorDataVO;
import com.welrarix.gframe.common.dc.zookeeper.ZKUtilImpl;
import com.welrarix.gframe.common.socketapi.client.SocketApi;
import com.welrarix.gframe.run.StartMain;
import com.welrarix.util.cmdLine.CmdAgent;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.PropertyConfigurator;
import org.slf4j.LoggerFactory;

/**
 * Debug tool , work for debug GFrame .
 *
 */
public class Debug {

	/** DC tool to read data from zk */
	private static DCUtil dcUtil;

	/**
	 * Controller records from ZooKeeper keyed by node name, filled by initNodeApi for every listed
	 * controller, including those whose socket later fails.
	 */
	private static Map<String, ControllerDataVO> controllerDatas = new HashMap<String, ControllerDataVO>();
	/**
	 * Controller sockets keyed by node name; only nodes whose SocketApi constructor succeeded are
	 * present, so it can hold fewer entries than controllerDatas.
	 */
	private static Map<String, SocketApi> conNodeNameApiMap = new HashMap<String, SocketApi>();

	/**
	 * Executor records from ZooKeeper keyed by node name; reports use each record's server name to
	 * match executors to groups.
	 */
	private static Map<String, ExecutorDataVO> execNodeNameDataMap = new HashMap<String, ExecutorDataVO>();
	/**
	 * Executor sockets keyed by node name, holding only executors whose connection succeeded.
	 */
	private static Map<String, SocketApi> exeNodeNameApiMap = new HashMap<String, SocketApi>();

	/**
	 * The single MySQL connection set by GFrameZkDbInit; report and listGrp create statements on
	 * it, and it stays null until that call.
	 */
	private static Connection conn = null;

	/**
	 * One argument prints usage and exits; two or more use args[0] as the host and args[1] as the
	 * port, and any further arguments are ignored.
	 */
	public static void main(String[] args) throws Exception {

		// Logging is turned down first so library output does not mix with the console text
		// printed below.
		shutdownLog();

		if (args.length == 0) {
			// 与GFrame整体工作
			System.out.print("\nConnecting zk and mysql ... ");

			// 连接数据库完成zk的初始化
			GFrameZkDbInit();
			System.out.println("ok ");

			// 初始化节点SocketApi
			initNodeApi();
			// After console returns, the database connection and every executor socket are closed
			// before the process exits.
			console();

			// 关闭数据库连接
			conn.close();

			// 关闭所有executor连接
			for (SocketApi api : exeNodeNameApiMap.values()) {
				api.close();
			}

			// Exiting here keeps the no-argument mode from falling through to oneNodeCmd.
			System.exit(1);
		} else if (args.length < 2) {
			System.out.println("usage: \n ./debug.sh <ip> <port>");
			System.exit(1);
		}

		// Reached only when at least two arguments were given.
		oneNodeCmd(args);

	}

	/**
	 * List all nodes .
	 */
	public static void listNodes() {

		// Controllers print in HashMap key order, while executors are copied into a list and
		// sorted so they print alphabetically.
		System.out.println("\nControllers : ");
		for (String conNodeName : controllerDatas.keySet()) {
			System.out.printf("  %s\n", conNodeName);
		}

		ArrayList<String> executors = new ArrayList<String>(
				execNodeNameDataMap.keySet());
		Collections.sort(executors);
		System.out.println("\nExecutors : ");
		for (String nodeName : executors) {
			System.out.printf("  %s\n", nodeName);
		}

	}

	/**
	 * 根据ZK上获取的信息连接所有节点
	 */
	private static void initNodeApi() {

		System.out.println("Connecting nodes: ");
		int n = 0;
		// All controller records are loaded before any connection is tried, so controllerDatas is
		// complete even when some connections fail.
		List<String> controllerNodes = dcUtil.getControllerList();
		for (String conNodeName : controllerNodes) {
			ControllerDataVO data = dcUtil.getControllerData(conNodeName);
			controllerDatas.put(conNodeName, data);
		}

		Integer port;
		String ip;

		for (String conNodeName : controllerNodes) {
			ControllerDataVO data = controllerDatas.get(conNodeName);
			try {
				long start = System.currentTimeMillis();
				System.out.printf("  %24s ...", conNodeName);
				port = data.getSocketServerPort();
				// The address dialed is whatever IPConfigCache returns for the registered IP, port
				// and node id.
				ip = IPConfigCache.getInstance().getIP(data.getIp(), port,
						data.getId());

				// If the constructor throws, the node is reported below and left out of
				// conNodeNameApiMap, so later reports and getters skip it.
				SocketApi api = new SocketApi(ip, port, 60000);
				conNodeNameApiMap.put(conNodeName, api);
				n++;
				System.out.printf("ok, time:%4d ms\n",
						System.currentTimeMillis() - start);
			} catch (Exception e) {
				String errorMsg = e.getMessage();
				// Messages that mention a SocketTimeoutException are replaced with a short fixed
				// text; a null message prints as null.
				if (errorMsg != null && errorMsg.contains("java.net.SocketTimeoutException")) {
					errorMsg = "Connection timeout!";
				}
				System.out.println("Error: Connected to <" + conNodeName
						+ "> Exception: " + errorMsg);
			}
		}

		List<String> ExecutorNodes = dcUtil.getExecutorList();
		for (String nodeName : ExecutorNodes) {
			ExecutorDataVO data = dcUtil.getExecutorData(nodeName);
			execNodeNameDataMap.put(nodeName, data);
		}

		// Sorting the list from dcUtil in place sets both the order of connection attempts and the
		// order of the progress lines.
		Collections.sort(ExecutorNodes);
		for (String nodeName : ExecutorNodes) {
			ExecutorDataVO data = execNodeNameDataMap.get(nodeName);

			try {
				long start = System.currentTimeMillis();
				System.out.printf("  %24s ...", nodeName);
				port = data.getSocketServerPort();
				ip = IPConfigCache.getInstance().getIP(data.getIp(), port,
						data.getId());

				SocketApi api = new SocketApi(ip, port, 60000);
				exeNodeNameApiMap.put(nodeName, api);
				n++;
				System.out.printf("ok, time:%4d ms\n",
						System.currentTimeMillis() - start);
			} catch (Exception e) {
				String errorMsg = e.getMessage();
				if (errorMsg != null && errorMsg.contains("java.net.SocketTimeoutException")) {
					errorMsg = "Connection timeout!";
				}
				System.out.println("Error: Connected to <" + nodeName
						+ "> Exception: " + errorMsg);
			}
		}

		// n counts successful sockets of both kinds, e.g. 2 controllers and 5 executors with one
		// failure prints Total 6/7 ok.
		System.out.printf("Total %d/%d ok \n\n", n, controllerNodes.size()
				+ ExecutorNodes.size());

	}

	/**
	 * 命令行输入界面
	 * 
	 * @throws IOException
	 */
	private static void console() throws IOException {

		System.out.println("Welcome to use GFrame Debug tool version 2.0  ");
		// 菜单项列表
		System.out
				.println("Type help to get all command ( case insensitive ) . \n");
		// Builds the cluster-wide console with prompt > and registers each command with its help
		// text; the farewell line prints once exec returns.
		Console<CmdAgent> cmdLine = new Console<CmdAgent>(">");
		cmdLine.addCmd("gcQueue", new ConsDropQueue(), "",
				"Drop garbage queues in all executors .");
		cmdLine.addCmd("gcStat", new ConsGcStat(), "",
				"Get Memory GC info for all nodes .");
		cmdLine.addCmd("gc", new ConsGC(), "", "Trigger JVM GC for a node ");
		cmdLine.addCmd("listNode", new ConsListNodes(), "",
				"List all node names .");
		cmdLine.addCmd("listGrp", new ConsListGrp(), "",
				"List all executor groups .");
		cmdLine.addCmd("report", new ConsReport(), "",
				"Output report for all nodes .");
		cmdLine.addCmd("repCon", new ConsRepController(), "",
				"Output report for controllers .");
		cmdLine.addCmd("disk", new ConsDisk(), "",
				"get disk rate for all nodes .");
		cmdLine.addCmd("iostat", new ConsIoStat(), "",
				"get cpu and io rate for all nodes .");
		cmdLine.addCmd("clock", new ConsClock(), "",
				"Check current time for all nodes .");
		cmdLine.addCmd("uptime", new ConsUptime(), "",
				"Host and Jvm startup time for all nodes .");
		cmdLine.addCmd("taskCheck", new ConsTaskCheck(), "",
				"Check abnormal tasks for entire system . ");
		cmdLine.addCmd("traceTask", new ConsTraceTask(), "",
				"Trace gframe.log according to task_id .");
		cmdLine.addCmd("traceLog", new ConsTraceLog(), "",
				"Trace gframe.log according to key word .");
		cmdLine.exec();

		System.out.println("\nGFrame Debug tool has teminated by user! \n");

	}

	/** 报告总体的节点运行状态 */
	public static void report() throws Exception {
		System.out.printf("\n\n");
		// One Statement serves the group query, the executor reports and the task counts, in that
		// order after the controller report, and is closed at the end.
		Statement stmt = conn.createStatement();

		reportController();

		Map<String, List<String>> groupExeListMap = parseExecGroup(stmt);
		reportExecutor(groupExeListMap, stmt);

		reportDBTask(stmt);

		System.out.printf("\n");

		stmt.close();
	}

	/**
	 * Counts rows in dal_taskstatus_info whose time_stamp lies within the last 5 minutes, 1 hour
	 * and 1 day, using MySQL DATE_SUB; the windows nest, so the later counts include the earlier
	 * ones for rows that exist across all three queries.
	 */
	private static void reportDBTask(Statement stmt) throws Exception {
		System.out.printf("\nTask load statistics: \n");
		ResultSet rs = stmt
				.executeQuery("select count(*) from dal_taskstatus_info where  time_stamp > DATE_SUB(now(), interval 5 minute)");
		// count(*) returns exactly one row, so a single unchecked next() is enough.
		rs.next();
		int num5min = rs.getInt(1);
		rs.close();

		rs = stmt
				.executeQuery("select count(*) from dal_taskstatus_info where  time_stamp > DATE_SUB(now(), interval 1 hour)");
		rs.next();
		int num1hour = rs.getInt(1);
		rs.close();

		rs = stmt
				.executeQuery("select count(*) from dal_taskstatus_info where  time_stamp > DATE_SUB(now(), interval 1 day)");
		rs.next();
		int num1day = rs.getInt(1);
		rs.close();

		System.out
				.printf("    Task Number within 5 minutes: %d , within 1 hour: %d , within 1 day: %d \n",
						num5min, num1hour, num1day);

	}

	/**
	 * Reads executor and group pairs from exe_group, where an executor row's p_id points at a
	 * group row whose own p_id is 0, and returns each group name with its executor names. An
	 * executor is kept only under the first group seen, and repeats are printed as errors and
	 * skipped.
	 */
	private static Map<String, List<String>> parseExecGroup(Statement stmt)
			throws Exception {
		Map<String, List<String>> groupExeListMap = new HashMap<String, List<String>>();

		Map<String, String> exeGrpMap = new HashMap<String, String>();
		Set<String> exeGrpNames = new HashSet<String>();
		String sql = "SELECT exe.name exe_name, grp.name grp_name FROM exe_group exe "
				+ "inner join exe_group grp on exe.p_id = grp.id " + "where grp.p_id = 0 ";
		ResultSet rs = stmt.executeQuery(sql);

		while (rs.next()) {
			String exeName = rs.getString("exe_name");
			String grpName = rs.getString("grp_name");

			// The joined name catches a repeated executor and group pair, e.g. exe1 listed twice
			// in groupA yields the key exe1groupA the second time and is skipped.
			String exeGrpName = exeName + grpName;
			if (exeGrpNames.contains(exeGrpName)) {
				// 同分组的同executor记录
				System.out.printf(
						"Error: Duplicated Recored in exe_group table, name=%s \n",
						exeName);
				continue;
			}
			exeGrpNames.add(exeGrpName);

			// An executor already mapped to another group is reported with both group names and
			// stays only in the first group.
			if (exeGrpMap.get(exeName) != null) {
				System.out
						.printf("Error: Group of Executor(%s) is not unique! ,include : %s , %s \n",
								exeName, exeGrpMap.get(exeName), grpName);
				continue;
			}
			exeGrpMap.put(exeName, grpName);
			List<String> exeList = groupExeListMap.get(grpName);
			if (exeList == null) {
				exeList = new ArrayList<String>();
				groupExeListMap.put(grpName, exeList);
			}
			exeList.add(exeName);
		}
		rs.close();
		return groupExeListMap;
	}

	/**
	 * Reports executors group by group, then every executor on ZooKeeper whose server name appears
	 * in no group.
	 */
	private static void reportExecutor(Map<String, List<String>> groupExeListMap,
			Statement stmt) {
		System.out.println();
		System.out.println("Total " + execNodeNameDataMap.size()
				+ " executors on zookeeper .");
		System.out.println("Total " + groupExeListMap.size()
				+ " executor-group .");

		// Records every server name listed in a group, even one missing from ZooKeeper, so the
		// second loop treats it as grouped.
		Map<String, String> exeGrpMap = new HashMap<String, String>();
		for (String grpName : groupExeListMap.keySet()) {
			System.out.println("\nExecutors with Group : " + grpName);
			List<String> exeList = groupExeListMap.get(grpName);
			for (String serverName : exeList) {
				exeGrpMap.put(serverName, grpName);
				// Group lists hold server names rather than node names, so the ZooKeeper node is
				// found by a linear search on server name.
				String nodeName = srchDataByName(serverName);
				if (nodeName == null) {
					System.out
							.printf("    Error: Executor(%s) is not found on zookeeper ! \n",
									serverName);
					continue;
				}

				reportOneExecutor(nodeName, stmt);
			}
		}

		System.out.println("\nExecutors with no Group : ");
		// Ungrouped executors print in HashMap order, unsorted.
		for (String nodeName : execNodeNameDataMap.keySet()) {
			ExecutorDataVO data = execNodeNameDataMap.get(nodeName);

			if (exeGrpMap.get(data.getServerName()) != null) {
				continue;
			}
			reportOneExecutor(nodeName, stmt);
		}
	}

	/**
	 * Fetches general node attributes, then task counts, over the same socket and prints them; any
	 * failure is caught so one executor cannot stop the whole report.
	 */
	private static void reportOneExecutor(String nodeName, Statement stmt) {
		try {
			System.out.printf("\n    Executor: %s    \n", nodeName);
			SocketApi api = exeNodeNameApiMap.get(nodeName);
			ReportNodeAttr nodeAttr = new ReportNodeAttr(nodeName);
			nodeAttr.getFromNode(api);
			ReportExecutorAttr repExe = new ReportExecutorAttr(nodeAttr);
			repExe.getFromNode(api);
			repExe.print();
		} catch (Exception e) {
			String errorMsg = e.getMessage();
			if (errorMsg != null && errorMsg.contains("java.net.SocketTimeoutException")) {
				errorMsg = "Connection timeout!";
			}
			System.out.println("        Error: Connected to <"
					+ nodeName + "> Exception: " + errorMsg);
		}
	}

	/**
	 * Returns the node name of the first record whose server name matches, or null; if several
	 * records share a server name, HashMap order decides which one wins.
	 */
	private static String srchDataByName(String serverName) {
		for (String nodeName : execNodeNameDataMap.keySet()) {
			ExecutorDataVO data = execNodeNameDataMap.get(nodeName);

			if (data.getServerName().equals(serverName)) {
				return nodeName;
			}
		}
		return null;
	}

	/** 查看所有Controller的信息 */
	public static void reportController() {
		// The total counts every controller on ZooKeeper, but only those with an open socket are
		// inspected below.
		System.out.println("Total " + controllerDatas.size() + " controllers :");
		for (String nodeName : conNodeNameApiMap.keySet()) {
			SocketApi api = conNodeNameApiMap.get(nodeName);

			try {
				ReportNodeAttr nodeAttr = new ReportNodeAttr(nodeName);
				nodeAttr.getFromNode(api);

				ReportControllerAttr repCon = new ReportControllerAttr(nodeAttr);
				repCon.getFromNode(api);

				repCon.print();
				System.out.println();

			} catch (Exception e) {
				// Controller errors print the exception's toString, without the timeout shortening
				// used for executors.
				System.out.println("    Error: Inspect Controller<" + nodeName
						+ "> Exception: : " + e);
			}
		}
	}

	/**
	 * 读取配置,初始化zk和db
	 */
	public static void GFrameZkDbInit() throws Exception {

		// Connects to ZooKeeper with the configured server list and the zkIsDigest flag (default
		// false), then reads core data that holds the database URL, user and password.
		String serverList = StartMain.readZkServerList();
		boolean zkIsDigest = ConfigUtil.getInstance().get("zkIsDigest", false);
		dcUtil = new ZKUtilImpl(serverList, zkIsDigest);
		CoreDataVO coreDataVO = dcUtil.getCoreData();

		String baseUrl = coreDataVO.getBaseUrl();
		if (baseUrl.contains("?")) {
			baseUrl = baseUrl + "&useSSL=false";
		} else {
			baseUrl = baseUrl + "?useSSL=false";
		}
		String user = coreDataVO.getBaseUser();
		String psw = coreDataVO.getBasePassword();
		// The MySQL driver class is loaded by name before DriverManager looks up a driver for the
		// URL.
		Class.forName("com.mysql.jdbc.Driver");
		conn = DriverManager.getConnection(baseUrl, user, psw);
	}

	private static void shutdownLog() throws Exception {
		// 以property的方式关闭log4j
		Properties props = new Properties();
		props.setProperty("log4j.rootLogger", "off");
		PropertyConfigurator.configure(props);

		// The cast assumes logback is the SLF4J binding and throws ClassCastException otherwise;
		// the context is reset and then reconfigured from an in-memory config that sets the root
		// level to error.
		LoggerContext loggerContext = (LoggerContext) LoggerFactory
				.getILoggerFactory();
		JoranConfigurator joranConfigurator = new JoranConfigurator();
		joranConfigurator.setContext(loggerContext);
		loggerContext.reset();

		String confContent = "<configuration> <root level=\"Error\"/></configuration>";
		ByteArrayInputStream bis = new ByteArrayInputStream(
				confContent.getBytes("UTF-8"));

		joranConfigurator.doConfigure(bis);
		bis.close();
	}

	private static void oneNodeCmd(String[] args) throws NumberFormatException,
			Exception {

		// args[1] must parse as an integer, or Integer.valueOf throws NumberFormatException before
		// any connection is tried.
		SocketApi api = new SocketApi(args[0], Integer.valueOf(args[1]));

		System.out
				.println("Welcome to use GFrame Debug tool version 1.0  ");
		// 菜单项列表
		System.out
				.println("Type help to get all command ( case insensitive ) . \n");
		// Every command shares the same api, which is closed once exec returns.
		Console<CmdAgent> cmdLine = new Console<CmdAgent>(">");
		cmdLine.addCmd("list", new CmdList(api), "",
				"List SocketAPI url in server .");
		cmdLine.addCmd("register", new CmdRegister(api), "",
				"Register ApiHandler ,only for developer !");
		cmdLine.addCmd("getMemory", new CmdMemory(api), "",
				"get jvm memory params .");
		cmdLine.addCmd("getThreadNum", new CmdThreadNum(api), "",
				"get jvm thread number .");
		cmdLine.addCmd("getThreadInfos", new CmdThreadInfo(api), "",
				"get jvm all thread info , optional param : keyword for match .");
		cmdLine.addCmd("getQueueInfos", new CmdQueue(api), "",
				"get queue info  .");
		cmdLine.addCmd("getHeadMsg", new CmdQueueHeadMsg(api), "",
				"get head message for input queue .");
		cmdLine.addCmd("getTailMsg", new CmdQueueTailMsg(api), "",
				"get tail message for input queue .  .");
		cmdLine.addCmd("getAllMsg", new CmdQueueAllMsg(api), "",
				"get all message for input queue .");
		cmdLine.addCmd("getAllTask", new CmdTask(api), "",
				"get all task in current executor");

		cmdLine.exec();
		api.close();

		System.out.println("\nGFrame Debug tool has teminated by user! \n");
	}

	public static List<String> getConNodeNames() {
		// Returns a copy of the connected controller names, so callers cannot change the map
		// through it.
		return new ArrayList<String>(conNodeNameApiMap.keySet());
	}

	public static SocketApi getConNodeApiByName(String nodeName) {
		// Returns null for a name that is unknown or whose connection failed.
		return conNodeNameApiMap.get(nodeName);
	}

	public static List<String> getExecNodeNames() {
		// Returns a copy holding only executors whose socket opened.
		return new ArrayList<String>(exeNodeNameApiMap.keySet());
	}

	public static SocketApi getExeNodeApiByName(String nodeName) {
		// Returns null for a name that is unknown or whose connection failed.
		return exeNodeNameApiMap.get(nodeName);
	}

	public static Connection getDBConnection() {
		// Null until GFrameZkDbInit has run.
		return conn;
	}

	/**
	 * List all executor groups .
	 */
	public static void listGrp() throws Exception {

		System.out.printf("\n");
		// Uses the same grouping as reportExecutor but prints only node names; each group's list
		// is sorted in place, while the groups themselves print in HashMap order.
		Statement stmt = conn.createStatement();
		Map<String, List<String>> groupExeListMap = parseExecGroup(stmt);

		System.out.println();
		System.out.println("Total " + execNodeNameDataMap.size()
				+ " executors on zookeeper .");
		System.out.println("Total " + groupExeListMap.size()
				+ " executor-group .");

		Map<String, String> exeGrpMap = new HashMap<String, String>();
		for (String grpName : groupExeListMap.keySet()) {
			System.out.println("\nGroup : " + grpName);
			List<String> exeList = groupExeListMap.get(grpName);
			Collections.sort(exeList);
			for (String serverName : exeList) {
				// Recorded before the ZooKeeper lookup so that a listed server name missing from
				// ZooKeeper still counts as grouped below.
				exeGrpMap.put(serverName, grpName);
				String nodeName = srchDataByName(serverName);
				if (nodeName == null) {
					System.out
							.printf("    Error: Executor(%s) is not found on zookeeper ! \n",
									serverName);
					continue;
				}

				System.out.printf("    %s\n", nodeName);
			}
		}

		System.out.println("\nGroup : None");
		ArrayList<String> nodes = new ArrayList<String>(
				execNodeNameDataMap.keySet());
		// Ungrouped node names are sorted before printing.
		Collections.sort(nodes);
		for (String nodeName : nodes) {
			ExecutorDataVO data = execNodeNameDataMap.get(nodeName);

			if (exeGrpMap.get(data.getServerName()) != null) {
				continue;
			}
			System.out.printf("    %s\n", nodeName);
		}

		System.out.println();

		stmt.close();
	}

}

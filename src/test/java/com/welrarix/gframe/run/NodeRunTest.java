/*
 * Runs a controller and an executor as two child JVMs against the ZooKeeper, database and FTP
 * settings of cfg/zkinit.properties, then drives them end to end. startNodes clears ZooKeeper's
 * /GFrame tree and the test rows, runs ZKInitMain, and seeds schedule, NDS and flow-instance rows.
 * It then starts the controller, the FTP server and the executor in that order, waiting for each
 * node to register. Each test sends policies to the controller's policy queue or writes rows
 * directly, then polls DAL_TASKSTATUS_INFO, where RESULT 2 is read as finished and -1 as failed.
 * stopNodes kills the JVMs and removes what startNodes made.
 */
package com.welrarix.gframe.run;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welrarix.gframe.common.socketmq.client.JsonQueueFactory;
import com.welrarix.gframe.common.debug.Debug;
import com.welrarix.gframe.controller.service.SQLCreateUtil;
import com.welrarix.gframe.common.socketapi.client.SocketApi;
import com.welrarix.gframe.executor.data.DataSourceLibraryTest;
import com.welrarix.gframe.executor.test.SendPolicyUtil;
import com.welrarix.gframe.vo.PolicyVO;
import com.welrarix.gframe.vo.TaskVO;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.ftpserver.FtpServer;
import org.apache.zookeeper.ZKUtil;
import org.apache.zookeeper.ZooKeeper;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A controller and an executor, each in a JVM of its own started as StartMain starts them once a
 * licence passes (NodeMain), run policies sent to the controller's policy queue: the flow
 * data/flow/echo of the executor with the component jar data/component/echo.
 */
public class NodeRunTest {
	/**
	 * The controller port takes the policy queue, probe uploads and console calls; the executor
	 * port takes NDS notices and probes.
	 */
	static final int CONTROLLER_PORT = 15601, EXECUTOR_PORT = 15602;
	static File controllerHome, executorHome;
	/**
	 * Set from the controller's ZooKeeper registration once it appears; the console test names it
	 * in commands and checks.
	 */
	static String controllerName;
	static FtpServer ftpServer;
	/**
	 * Loaded in startNodes. It gives the ZooKeeper server list, the database URL and login, and
	 * the FTP port and login.
	 */
	static Properties zkinit = new Properties();
	/**
	 * Every node JVM started, so that stopNodes can kill them all.
	 */
	static List<Process> nodes = new ArrayList<Process>();

	/**
	 * Each node JVM gets a temporary home with copies of cfg and version.cfg, so it has its own
	 * configuration and the repository's files stay unchanged.
	 */
	static File home(String name) throws Exception {
		File home = Files.createTempDirectory(name).toFile();
		FileUtils.copyDirectory(new File("cfg"), new File(home, "cfg"));
		FileUtils.copyFileToDirectory(new File("version.cfg"), home);
		return home;
	}

	@BeforeClass
	public static void startNodes() throws Exception {
		controllerHome = home("gframe-controller");
		executorHome = home("gframe-executor");
		// Only the executor gets the echo flow.
		FileUtils.copyDirectory(new File("src/test/resources/flow/echo"), new File(executorHome, "data/flow/echo"));
		installComponent(new File(executorHome, "data/flow/echo/node.xml"), new File(executorHome, "data/component/echo"));
		installModule();
		zkinit.load(new FileInputStream("cfg/zkinit.properties"));
		ZooKeeper zk = new ZooKeeper(zkinit.getProperty("serverList"), 30000, event -> { });
		// Registrations left from an earlier run would break the size() == 1 waits below.
		if (zk.exists("/GFrame", false) != null) {
			ZKUtil.deleteRecursive(zk, "/GFrame");
		}
		// ZKInitMain must exit with 0 before /GFrame/Core is read on the next line.
		assertEquals(0, RunMainTest.java(controllerHome, ZKInitMain.class, new String[0]).start().waitFor());
		// the operators' advanced setting that lets the executor forward its child JVMs' statuses
		JSONObject core = new JSONObject(new String(zk.getData("/GFrame/Core", false, null), "utf-8"));
		core.getJSONObject("cfgAdvanced").put("SubProcessTaskFlag", "true");
		// Version -1 overwrites the node whatever its current version is.
		zk.setData("/GFrame/Core", core.toString().getBytes("utf-8"), -1);
		try (Connection con = db()) {
			// Rows of an earlier run are removed first, so a stale RESULT cannot satisfy a wait.
			deleteTestRows(con);
			// a cycle policy every 3 s, as the controller's cycle thread reads them
			con.createStatement().executeUpdate("delete from DAL_SCHEDULE_INFO");
			con.createStatement().executeUpdate("insert into DAL_SCHEDULE_INFO (POLICY_ID, INSTANCEID, CYCLE_REGULAR, HANG, PARA_KEY, PARA_VALUE) "
					+ "values ('dbcycle', 'test-test', '1,,,3_sec,0', 0, 'STATUS', 'ok')");
			// Data IDs d1 and d2 map to consumers c1 and c2. Each consumer maps to connection k1
			// or k2 with host h1 or h2, and to protocol p1 or p2. The NDS test expects p1's
			// template filled with h1.
			con.createStatement().executeUpdate("insert into NDS_DATA_ID_CONSUMER values ('d1', 'c1'), ('d2', 'c2')");
			con.createStatement().executeUpdate("insert into NDS_CONSUMER values ('k1', 'c1'), ('k2', 'c2')");
			con.createStatement().executeUpdate("insert into NDS_CONNECT values ('k1', 'p1', 'host', 'h1'), ('k2', 'p2', 'host', 'h2')");
			con.createStatement().executeUpdate("insert into NDS_PROCOTOL values ('p1', 'String', 'a.P1', 'P1'), ('p2', 'String', 'a.P2', 'P2')");
			// The instance missing points at flow noSuchFlow, which is never installed, so its
			// tasks fail.
			con.createStatement().executeUpdate("insert into DAL_INSTANCE_INFO (INSTANCEID, INSTANCENAME, FLOW_ID, FLOW_TYPE, "
					+ "PARA_EN_NAME, PARA_VALUE) values ('test-test', 'echo', 'echoFlow', 'execute', 'STATUS', 'ok'), "
					+ "('missing', 'no flow', 'noSuchFlow', 'execute', 'STATUS', 'ok')");
		}
		nodes.add(RunMainTest.java(controllerHome, NodeMain.class, new String[] { "servername=ctl" }, "controller",
				"" + CONTROLLER_PORT).start());
		// Polls ZooKeeper for up to 90 s until exactly one controller is registered.
		waitFor(() -> zk.getChildren("/GFrame/Core/Controller", false).size() == 1, "controller registers");
		controllerName = zk.getChildren("/GFrame/Core/Controller", false).get(0);
		// Started before the executor; the NDS test expects the executor to have fetched p1.xml
		// from this server.
		startFtpServer();
		// The tests expect executor IDs that start with exe_, matching this servername.
		nodes.add(RunMainTest.java(executorHome, NodeMain.class, new String[] { "servername=exe" }, "executor",
				"" + EXECUTOR_PORT).start());
		waitFor(() -> zk.getChildren("/GFrame/Core/Executor", false).size() == 1, "executor registers");
		// This session serves only the setup; stopNodes opens its own.
		zk.close();
	}

	/** Moves the test flow's node.xml into a component folder with a jar of EchoComponent. */
	public static void installComponent(File nodeXml, File component) throws Exception {
		// The true argument creates the component folder; node.xml leaves the flow folder.
		FileUtils.moveFileToDirectory(nodeXml, component, true);
		// A path such as com/welrarix/gframe/run/EchoComponent.class, read below
		// target/test-classes, becomes the jar's only entry.
		jar(new File(component, "echo.jar"), new File("target/test-classes"), EchoComponent.class.getName().replace('.', '/') + ".class");
	}

	/**
	 * The module echoMod for a child JVM of the module kind, and the executor's lib/ folders that
	 * such a child's classpath is made of (lib/core holds a jar of the program's classes).
	 */
	static void installModule() throws Exception {
		File module = new File(executorHome, "data/module/echoMod/echoMod");
		FileUtils.copyDirectory(new File("src/test/resources/module/echoMod"), module);
		// The module jar holds EchoModule alone.
		jar(new File(module, "lib/echo.jar"), new File("target/test-classes"), EchoModule.class.getName().replace('.', '/') + ".class");
		File lib = new File(executorHome, "lib");
		// null takes every file below target/classes.
		jar(new File(lib, "core/gframe.jar"), new File("target/classes"), null);
		for (String dir : new String[] { "apache", "log", "json" }) {
			new File(lib, dir).mkdirs();
		}
		new File(executorHome, "temp").mkdirs();
		// Every jar on the test classpath is linked, not copied, into lib/apache. This needs a
		// file system with symbolic links, and createSymbolicLink throws if a link already exists,
		// which the fresh home rules out.
		for (String path : System.getProperty("java.class.path").split(File.pathSeparator)) {
			if (path.endsWith(".jar")) {
				Files.createSymbolicLink(new File(lib, "apache/" + new File(path).getName()).toPath(), new File(path).getAbsoluteFile().toPath());
			}
		}
	}

	/** A jar of the named class file below root, or of every file below it when name is null. */
	static void jar(File jarFile, File root, String name) throws Exception {
		jarFile.getParentFile().mkdirs();
		try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(jarFile))) {
			// FileUtils.listFiles with null extensions and true walks every file below root.
			for (File f : name != null ? Collections.singletonList(new File(root, name)) : FileUtils.listFiles(root, null, true)) {
				// The entry name is the file's path relative to root with '/' separators, so
				// test-classes/com/a/B.class gives com/a/B.class; no folder entries are written.
				jar.putNextEntry(new JarEntry(root.toURI().relativize(f.toURI()).getPath()));
				jar.write(Files.readAllBytes(f.toPath()));
			}
		}
	}

	/** The FTP server of cfg/zkinit.properties, holding the NDS protocol templates below its webPath. */
	static void startFtpServer() throws Exception {
		File home = new File(controllerHome, "ftp");
		for (String p : new String[] { "p1", "p2" }) {
			// Each template holds ${host}; the NDS test expects it filled from the connection, as
			// in <p1 host="h1"/>.
			FileUtils.writeStringToFile(new File(home, "web/protocalData/" + p + ".xml"), "<" + p + " host=\"${host}\"/>", "utf-8");
		}
		// The FTP login's home is controllerHome/ftp, so the templates sit at web/protocalData
		// below the login's root.
		ftpServer = DataSourceLibraryTest.startFtpServer(Integer.parseInt(zkinit.getProperty("gframe.core.ftpPort")),
				zkinit.getProperty("gframe.core.userName"), zkinit.getProperty("gframe.core.passWord"), home);
	}

	@AfterClass
	public static void stopNodes() throws Exception {
		ftpServer.stop();
		for (Process p : nodes) {
			// Waiting after destroyForcibly makes sure each JVM has exited before its home is
			// deleted below.
			p.destroyForcibly().waitFor();
		}
		ZooKeeper zk = new ZooKeeper(zkinit.getProperty("serverList"), 30000, event -> { });
		ZKUtil.deleteRecursive(zk, "/GFrame"); // the dead nodes' registrations, before their sessions expire
		zk.close();
		try (Connection con = db()) {
			deleteTestRows(con);
			// deleteTestRows does not touch DAL_SCHEDULE_INFO, so the dbcycle row is removed here.
			con.createStatement().executeUpdate("delete from DAL_SCHEDULE_INFO where POLICY_ID='dbcycle'");
		}
		FileUtils.deleteDirectory(controllerHome);
		FileUtils.deleteDirectory(executorHome);
	}

	/** The rows of this test and of the tasks its nodes ran, before it starts and when it ends. */
	static void deleteTestRows(Connection con) throws Exception {
		// The DAL_TASK_INFO delete finds its rows through DAL_TASKSTATUS_INFO, so it must run
		// before that table is emptied. All status rows and all NDS rows are deleted, not only
		// this test's.
		for (String sql : new String[] { "delete from DAL_TASK_INFO where TASKID in (select TASKID from DAL_TASKSTATUS_INFO)",
				"delete from DAL_TASKSTATUS_INFO", "delete from DAL_INSTANCE_INFO where INSTANCEID in ('test-test', 'missing')",
				"delete from NDS_DATA_ID_CONSUMER", "delete from NDS_CONSUMER", "delete from NDS_CONNECT", "delete from NDS_PROCOTOL" }) {
			con.createStatement().executeUpdate(sql);
		}
	}

	/**
	 * The check may throw, so lambdas can query the database or a socket directly.
	 */
	public interface Check {
		boolean ok() throws Exception;
	}

	public static void waitFor(Check check, String what) throws Exception {
		// Up to 180 checks 500 ms apart, 90 s in all. A check that passes at once returns without
		// sleeping, and an exception from a check ends the wait at once.
		for (int i = 0; i < 180; i++) {
			if (check.ok()) {
				return;
			}
			Thread.sleep(500);
		}
		throw new AssertionError(what + " did not happen in 90 s");
	}

	/**
	 * A new connection on each call; callers close it with try-with-resources.
	 */
	static Connection db() throws Exception {
		return DriverManager.getConnection(zkinit.getProperty("gframe.core.baseUrl"),
				zkinit.getProperty("gframe.core.baseUser"), zkinit.getProperty("gframe.core.basePassword"));
	}

	/** The RESULT of each task row of the policy, oldest first. */
	static List<Integer> results(String policyId) throws Exception {
		// Empty until the policy's first task row is written; the tests read 2 as finished, -1 as
		// failed and 1 as running.
		List<Integer> results = new ArrayList<Integer>();
		try (Connection con = db()) {
			PreparedStatement ps = con.prepareStatement("select RESULT from DAL_TASKSTATUS_INFO where POLICYID=? order by TIME_STAMP");
			ps.setString(1, policyId);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				results.add(rs.getInt(1));
			}
		}
		return results;
	}

	/** Sends a policy of the flow instance to the controller's policy queue, with parameters as name, value, ... */
	static void send(String policyId, String instance, String cycle, String... paras) throws Exception {
		PolicyVO policy = new PolicyVO();
		policy.setPolicy_id(policyId);
		policy.setPolicy_type("immdiate");
		policy.setFlow_ins_id(instance);
		policy.setCycle_regular(cycle);
		// Parameters come in name and value pairs, and an odd count fails on paras[i + 1]. For
		// example, STATUS, fail adds STATUS=fail, which EchoComponent turns into a thrown
		// exception.
		for (int i = 0; i < paras.length; i += 2) {
			policy.addPara(paras[i], paras[i + 1]);
		}
		JsonQueueFactory.getInstance().getQueueClient("127.0.0.1", CONTROLLER_PORT, "REMOTE://POLICY_Q").writeData(policy.toJson());
	}

	@Test
	public void policyOfSendPolicyUtilRunsToAFinishedTask() throws Exception {
		// SendPolicyUtil sends its own policy, whose ID the query finds by the prefix script_.
		SendPolicyUtil.main(new String[] { "127.0.0.1", "" + CONTROLLER_PORT, "REMOTE://POLICY_Q" });
		waitFor(() -> {
			try (Connection con = db()) {
				ResultSet rs = con.createStatement().executeQuery(
						"select RESULT, EXCUTOR_ID from DAL_TASKSTATUS_INFO where POLICYID like 'script_%'");
				// The task must be finished on a node whose executor ID starts with exe_.
				return rs.next() && rs.getInt(1) == 2 && rs.getString(2).startsWith("exe_");
			}
		}, "the task finishing on the executor");
	}

	/** The debug console's output for the given input, run in the controller's home with the given arguments. */
	static String console(String input, String... args) throws Exception {
		RunMainTest.run(controllerHome, Debug.class, input, new String[0], args);
		// The console's output is read back from Debug.log in the controller's home.
		return FileUtils.readFileToString(new File(controllerHome, "Debug.log"), "utf-8");
	}

	@Test
	public void debugConsoleShowsTheFiguresOfTheNodes() throws Exception {
		// One console session runs several commands and ends with quit; traceLog searches the
		// controller's log for PolicyProcThread.
		String out = console("report\ndisk\nclock\nuptime\ngcQueue\ntraceLog -n " + controllerName + " -k PolicyProcThread\nquit\n");
		assertTrue(out, out.contains("ControllerName: " + controllerName) && out.contains("Executor: exe_"));
		assertTrue(out, out.contains(controllerName + ": Total:") && out.contains(controllerName + "  Host: "));
		assertTrue(out, out.matches("(?s).*" + controllerName + ": \\d\\d:\\d\\d:\\d\\d.*"));
		assertTrue(out, out.contains("garbage queues droped") && out.contains("|PolicyProcThread|"));
		// traceTask needs a task that has run, so one is sent first and its TASKID is read back.
		send("traced", "test-test", "", "STATUS", "ok");
		waitFor(() -> results("traced").contains(2), "the traced task finishing");
		String taskId;
		try (Connection con = db()) {
			ResultSet rs = con.createStatement().executeQuery("select TASKID from DAL_TASKSTATUS_INFO where POLICYID='traced'");
			rs.next();
			taskId = rs.getString(1);
		}
		out = console("traceTask -t " + taskId + "\nquit\n");
		assertTrue(out, out.contains("result=2 ; desc="));
		// The extra arguments point the console at the executor's port.
		out = console("getMemory\nquit\n", "127.0.0.1", "" + EXECUTOR_PORT);
		assertTrue(out, out.contains("Max Memory : "));
	}

	/** The duplicate judge checks the running standing tasks of an instance; other tasks of one instance run side by side. */
	@Test
	public void duplicateJudgeTakesOnlyTheStandingTasks() throws Exception {
		// A minute back, so the rows inserted below fall after it.
		String since = "" + (System.currentTimeMillis() - 60000);
		try (Connection con = db()) {
			for (String id : new String[] { "immdiate1", "immdiate2", "standing1", "standing2" }) {
				PolicyVO policy = new PolicyVO();
				policy.setPolicy_id("judge");
				// substring(0, 8) gives the type: immdiate1 gives immdiate and standing1 gives
				// standing. Two tasks therefore share each of two instances.
				policy.setPolicy_type(id.substring(0, 8));
				policy.setFlow_ins_id("judge_" + policy.getPolicy_type());
				policy.setCycle_regular("");
				TaskVO task = new TaskVO();
				task.setTask_id("judge_" + id);
				task.setFlow_id("echoFlow");
				task.setFlow_ins_id(policy.getFlow_ins_id());
				task.setPolicyvo(policy);
				// the rows ExecutorDispatcher writes for a standing and for any other task
				con.createStatement().executeUpdate(SQLCreateUtil.createTaskStatusInsertSql(task, 1, "exe_gone", "",
						id.startsWith("standing") ? "active" : "execute", "immdiate"));
				PreparedStatement ps = con.prepareStatement("insert into DAL_TASK_INFO (TASKID, TASK_JSON) values (?, ?)");
				ps.setString(1, task.getTask_id());
				ps.setString(2, task.toJson());
				ps.executeUpdate();
			}
		}
		SocketApi api = new SocketApi("127.0.0.1", CONTROLLER_PORT);
		// NodeProbe's two public static methods are registered under /probe.
		assertEquals(2, api.remoteRegApiHandler("/probe", NodeProbe.class.getName()));
		String active = api.sendRequest("/probe/activeTasks", since);
		api.close();
		// The rows are removed before the assertion, so a failure leaves none behind.
		try (Connection con = db()) {
			con.createStatement().executeUpdate("delete from DAL_TASK_INFO where TASKID like 'judge_%'");
			con.createStatement().executeUpdate("delete from DAL_TASKSTATUS_INFO where POLICYID='judge'");
		}
		// Each ID is followed by a space, so these checks match whole IDs; no immdiate task may
		// appear.
		assertTrue(active, active.contains("judge_standing1 ") && active.contains("judge_standing2 ") && !active.contains("immdiate"));
	}

	@Test
	public void failingComponentReportsAFailedTask() throws Exception {
		send("failing", "test-test", "", "STATUS", "fail");
		// -1 appears once the thrown ComponentExecuteException has been reported.
		waitFor(() -> results("failing").contains(-1), "the failed status");
	}

	@Test
	public void flowTaskRunsInAChildJvmAndAMissingFlowFails() throws Exception {
		// process=process runs each flow task in a child JVM with startMemory 64. The missing
		// instance's child must fail, since its flow is not installed.
		send("child", "test-test", "", "process", "process", "startMemory", "64");
		send("childMissing", "missing", "", "process", "process", "startMemory", "64");
		waitFor(() -> results("child").contains(2), "the child's finished status");
		waitFor(() -> results("childMissing").contains(-1), "the child's failed status");
		// A non-empty subprocess.log below log/echoFlow shows that a child wrote its log.
		assertTrue(FileUtils.listFiles(new File(executorHome, "log/echoFlow"), null, true).stream()
				.anyMatch(f -> f.getName().equals("subprocess.log") && f.length() > 0));
	}

	@Test
	public void moduleRunsInAChildJvm() throws Exception {
		// These names match the folder data/module/echoMod/echoMod that installModule filled with
		// the EchoModule jar.
		send("module", "test-test", "", "process", "javaModuleProcess", "startMemory", "64", "moudleCatalog", "test",
				"moudleName", "echoMod", "moudleVersion", "1.0", "mainClass", EchoModule.class.getName());
		waitFor(() -> results("module").contains(2), "the module's finished status");
		// EchoModule leaves module.done in its working folder, so exactly one such file below log
		// places that folder there.
		assertEquals(1, FileUtils.listFiles(new File(executorHome, "log"), new String[] { "done" }, true).size());
	}

	@Test
	public void ndsCachesTheDataIdsAndAppliesAChangeNotice() throws Exception {
		SocketApi api = new SocketApi("127.0.0.1", EXECUTOR_PORT);
		assertEquals(2, api.remoteRegApiHandler("/nds", NodeProbe.class.getName()));
		// The cache is filled without any notice; d2's consumer must show p2's template filled
		// with h2.
		waitFor(() -> api.sendRequest("/nds/consumers", "d2").contains("<p2 host=\"h2\"/>"), "d2 in the cache");
		assertTrue(api.sendRequest("/nds/consumers", "d1").contains("<p1 host=\"h1\"/>"));
		// The executor must also have written the template under data/NDS.
		assertTrue(new File(executorHome, "data/NDS/p1.xml").exists());
		try (Connection con = db()) {
			// The row is written before the notice, so d3's consumer exists in the database when
			// the change arrives.
			con.createStatement().executeUpdate("insert into NDS_DATA_ID_CONSUMER values ('d3', 'c1')");
		}
		JsonQueueFactory.getInstance().getQueueClient("127.0.0.1", EXECUTOR_PORT, "REMOTE://EXT_NDS_CACHE")
				.writeData("[{\"changeType\":\"add\",\"consumerChange\":{\"c1\":\"add\"},\"dataIDName\":\"d3\"}]");
		waitFor(() -> api.sendRequest("/nds/consumers", "d3").contains("consumerName=c1"), "the change notice");
		api.close();
	}

	@Test
	public void taskPastItsHeartbeatTimeIsFailedByTheScan() throws Exception {
		try (Connection con = db()) {
			// A running row (RESULT 1) for an executor that does not exist, last updated an hour
			// ago.
			con.createStatement().executeUpdate("insert into DAL_TASKSTATUS_INFO (TASKID, POLICYID, RESULT, EXCUTOR_ID, UPDATE_TIME) "
					+ "values ('stale', 'stale', 1, 'exe_gone', now() - interval 1 hour)");
		}
		waitFor(() -> results("stale").contains(-1), "the timeout scan");
	}

	@Test
	public void cyclePolicyOfTheConfigDbRunsAgain() throws Exception {
		// Each check reads twice. The second row in TIME_STAMP order must be finished, which shows
		// the schedule ran more than once.
		waitFor(() -> results("dbcycle").size() >= 2 && results("dbcycle").get(1) == 2, "a second finished cycle task");
	}
}

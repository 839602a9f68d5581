package com.welrarix.gframe.run;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welrarix.gframe.common.socketmq.client.JsonQueueFactory;
import com.welrarix.gframe.common.debug.Debug;
import com.welrarix.gframe.executor.test.SendPolicyUtil;
import com.welrarix.gframe.vo.PolicyVO;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.zookeeper.ZKUtil;
import org.apache.zookeeper.ZooKeeper;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A controller and an executor, each in a JVM of its own started as StartMain starts them once a
 * licence passes (NodeMain), run policies sent to the controller's policy queue: the flow
 * data/flow/echo of the executor with the component jar data/component/echo.
 */
public class NodeRunTest {
	static final int CONTROLLER_PORT = 15601, EXECUTOR_PORT = 15602;
	static File controllerHome, executorHome;
	static String controllerName;
	static Properties zkinit = new Properties();
	static List<Process> nodes = new ArrayList<Process>();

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
		FileUtils.copyDirectory(new File("src/test/resources/flow/echo"), new File(executorHome, "data/flow/echo"));
		installComponent(new File(executorHome, "data/flow/echo/node.xml"), new File(executorHome, "data/component/echo"));
		zkinit.load(new FileInputStream("cfg/zkinit.properties"));
		ZooKeeper zk = new ZooKeeper(zkinit.getProperty("serverList"), 30000, event -> { });
		if (zk.exists("/GFrame", false) != null) {
			ZKUtil.deleteRecursive(zk, "/GFrame");
		}
		assertEquals(0, RunMainTest.java(controllerHome, ZKInitMain.class, new String[0]).start().waitFor());
		try (Connection con = db()) {
			con.createStatement().executeUpdate("delete from DAL_TASKSTATUS_INFO");
			con.createStatement().executeUpdate("delete from DAL_INSTANCE_INFO where INSTANCEID='test-test'");
			con.createStatement().executeUpdate("insert into DAL_INSTANCE_INFO (INSTANCEID, INSTANCENAME, FLOW_ID, FLOW_TYPE, "
					+ "PARA_EN_NAME, PARA_VALUE) values ('test-test', 'echo', 'echoFlow', 'execute', 'STATUS', 'ok')");
		}
		nodes.add(RunMainTest.java(controllerHome, NodeMain.class, new String[] { "servername=ctl" }, "controller",
				"" + CONTROLLER_PORT).start());
		waitFor(() -> zk.getChildren("/GFrame/Core/Controller", false).size() == 1, "controller registers");
		controllerName = zk.getChildren("/GFrame/Core/Controller", false).get(0);
		nodes.add(RunMainTest.java(executorHome, NodeMain.class, new String[] { "servername=exe" }, "executor",
				"" + EXECUTOR_PORT).start());
		waitFor(() -> zk.getChildren("/GFrame/Core/Executor", false).size() == 1, "executor registers");
		zk.close();
	}

	/** Moves the test flow's node.xml into a component folder with a jar of EchoComponent. */
	public static void installComponent(File nodeXml, File component) throws Exception {
		FileUtils.moveFileToDirectory(nodeXml, component, true);
		String cls = EchoComponent.class.getName().replace('.', '/') + ".class";
		try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(component, "echo.jar")))) {
			jar.putNextEntry(new JarEntry(cls));
			jar.write(Files.readAllBytes(new File("target/test-classes/" + cls).toPath()));
		}
	}

	@AfterClass
	public static void stopNodes() throws Exception {
		for (Process p : nodes) {
			p.destroyForcibly().waitFor();
		}
		ZooKeeper zk = new ZooKeeper(zkinit.getProperty("serverList"), 30000, event -> { });
		ZKUtil.deleteRecursive(zk, "/GFrame"); // the dead nodes' registrations, before their sessions expire
		zk.close();
		FileUtils.deleteDirectory(controllerHome);
		FileUtils.deleteDirectory(executorHome);
	}

	public interface Check {
		boolean ok() throws Exception;
	}

	public static void waitFor(Check check, String what) throws Exception {
		for (int i = 0; i < 180; i++) {
			if (check.ok()) {
				return;
			}
			Thread.sleep(500);
		}
		throw new AssertionError(what + " did not happen in 90 s");
	}

	static Connection db() throws Exception {
		return DriverManager.getConnection(zkinit.getProperty("gframe.core.baseUrl"),
				zkinit.getProperty("gframe.core.baseUser"), zkinit.getProperty("gframe.core.basePassword"));
	}

	/** The RESULT of each task row of the policy, oldest first. */
	static List<Integer> results(String policyId) throws Exception {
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

	static void send(String policyId, String cycle, String status) throws Exception {
		PolicyVO policy = new PolicyVO();
		policy.setPolicy_id(policyId);
		policy.setPolicy_type("immdiate");
		policy.setFlow_ins_id("test-test");
		policy.setCycle_regular(cycle);
		policy.addPara("STATUS", status);
		JsonQueueFactory.getInstance().getQueueClient("127.0.0.1", CONTROLLER_PORT, "REMOTE://POLICY_Q").writeData(policy.toJson());
	}

	@Test
	public void policyOfSendPolicyUtilRunsToAFinishedTask() throws Exception {
		SendPolicyUtil.main(new String[] { "127.0.0.1", "" + CONTROLLER_PORT, "REMOTE://POLICY_Q" });
		waitFor(() -> {
			try (Connection con = db()) {
				ResultSet rs = con.createStatement().executeQuery(
						"select RESULT, EXCUTOR_ID from DAL_TASKSTATUS_INFO where POLICYID like 'script_%'");
				return rs.next() && rs.getInt(1) == 2 && rs.getString(2).startsWith("exe_");
			}
		}, "the task finishing on the executor");
	}

	/** The debug console's output for the given input, run in the controller's home with the given arguments. */
	static String console(String input, String... args) throws Exception {
		File in = new File(controllerHome, "console.in");
		FileUtils.writeStringToFile(in, input, "utf-8");
		Process p = RunMainTest.java(controllerHome, Debug.class, new String[0], args).redirectInput(in).start();
		assertTrue("the console did not end", p.waitFor(120, TimeUnit.SECONDS));
		return FileUtils.readFileToString(new File(controllerHome, "Debug.log"), "utf-8");
	}

	@Test
	public void debugConsoleShowsTheFiguresOfTheNodes() throws Exception {
		String out = console("report\ndisk\nclock\nuptime\ngcQueue\ntraceLog -n " + controllerName + " -k PolicyProcThread\nquit\n");
		assertTrue(out, out.contains("ControllerName: " + controllerName) && out.contains("Executor: exe_"));
		assertTrue(out, out.contains(controllerName + ": Total:") && out.contains(controllerName + "  Host: "));
		assertTrue(out, out.matches("(?s).*" + controllerName + ": \\d\\d:\\d\\d:\\d\\d.*"));
		assertTrue(out, out.contains("garbage queues droped") && out.contains("|PolicyProcThread|"));
		out = console("getMemory\nquit\n", "127.0.0.1", "" + EXECUTOR_PORT);
		assertTrue(out, out.contains("Max Memory : "));
	}

	@Test
	public void failingComponentReportsAFailedTask() throws Exception {
		send("failing", "", "fail");
		waitFor(() -> results("failing").contains(-1), "the failed status");
	}

	@Test
	public void taskPastItsHeartbeatTimeIsFailedByTheScan() throws Exception {
		try (Connection con = db()) {
			con.createStatement().executeUpdate("insert into DAL_TASKSTATUS_INFO (TASKID, POLICYID, RESULT, EXCUTOR_ID, UPDATE_TIME) "
					+ "values ('stale', 'stale', 1, 'exe_gone', now() - interval 1 hour)");
		}
		waitFor(() -> results("stale").contains(-1), "the timeout scan");
	}

	@Test
	public void cyclePolicyRunsAgain() throws Exception {
		send("cycle", "1,,,3_sec,0", "ok");
		waitFor(() -> results("cycle").size() >= 2 && results("cycle").get(1) == 2, "a second finished cycle task");
	}
}

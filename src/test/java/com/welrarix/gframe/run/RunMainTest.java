/*
 * Runs each program main in a child JVM built by java() and run(), then checks what it left in
 * ZooKeeper and MariaDB. setUp copies cfg/ into a temporary home, reads ZooKeeper's server list
 * and the database login from the copied zkinit.properties, and opens one ZooKeeper client that
 * every test uses. Every test except the first calls initTree first, so the tree exists whatever
 * order JUnit picks. Rows a test adds are deleted in finally blocks, and tearDown removes the home
 * with every log and input file in it.
 */
package com.welrarix.gframe.run;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.ZKUtil;
import org.apache.zookeeper.ZooDefs.Ids;
import org.apache.zookeeper.ZooKeeper;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs the program's mains as the start scripts do, each in a JVM of its own with GFRAME_HOME at
 * a copy of the shipped cfg/, against the ZooKeeper and MariaDB of scripts/start-services.sh.
 */
public class RunMainTest {
	private static File home;
	private static Properties zkinit = new Properties();
	private static ZooKeeper zk;

	@BeforeClass
	public static void setUp() throws Exception {
		home = Files.createTempDirectory("gframe-home").toFile();
		FileUtils.copyDirectory(new File("cfg"), new File(home, "cfg"));
		// The values come from the copy below home, the same folder the children get as
		// GFRAME_HOME.
		zkinit.load(new FileInputStream(new File(home, "cfg/zkinit.properties")));
		// The session timeout is 30000 ms, and the watcher discards every session event.
		zk = new ZooKeeper(zkinit.getProperty("serverList"), 30000, event -> { });
	}

	@AfterClass
	public static void tearDown() throws Exception {
		zk.close();
		FileUtils.deleteDirectory(home);
	}

	/** The command that runs main in a JVM of its own, as the start scripts do, with GFRAME_HOME at home. */
	static ProcessBuilder java(File home, Class<?> main, String[] sysProps, String... args) {
		List<String> cmd = new ArrayList<String>();
		cmd.add(Paths.get(System.getProperty("java.home"), "bin", "java").toString());
		// Java 8 and older report versions such as "1.8", while Java 9 and later report "9" or
		// "11". So the flag is only passed to JVMs that accept --add-opens.
		if (!System.getProperty("java.specification.version").startsWith("1.")) {
			cmd.add("--add-opens=java.base/java.lang=ALL-UNNAMED"); // proxool's cglib
		}
		for (String p : sysProps) {
			cmd.add("-D" + p);
		}
		cmd.add("-cp");
		// The child gets this JVM's own classpath, so it runs the same classes under test and
		// their libraries.
		cmd.add(System.getProperty("java.class.path"));
		cmd.add(main.getName());
		cmd.addAll(Arrays.asList(args));
		// Output and errors go together into one file per main, such as Debug.log, which is
		// rewritten each time that main runs.
		ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true)
				.redirectOutput(new File(home, main.getSimpleName() + ".log"));
		pb.environment().put("GFRAME_HOME", home.getPath());
		return pb.directory(home); // a node writes log/gframe.log below the folder it runs in
	}

	/** Runs main with the given text as its standard input (null for none) and returns its exit code. */
	private static int run(Class<?> main, String input, String... sysProps) throws Exception {
		return run(home, main, input, sysProps);
	}

	/** The same, in the given home and with the given arguments. */
	static int run(File home, Class<?> main, String input, String[] sysProps, String... args) throws Exception {
		ProcessBuilder pb = java(home, main, sysProps, args);
		if (input != null) {
			// The text is written to a file such as Debug.in, and the child reads it as its
			// standard input. With null, no file is written and the child's standard input is left
			// as it was.
			File in = new File(home, main.getSimpleName() + ".in");
			Files.write(in.toPath(), input.getBytes("utf-8"));
			pb.redirectInput(in);
		}
		Process p = pb.start();
		// A child that hangs fails the test after 120 seconds, and exitValue is only read after
		// the child has ended.
		assertTrue(main.getSimpleName() + " did not end", p.waitFor(120, TimeUnit.SECONDS));
		return p.exitValue();
	}

	private static Connection db() throws Exception {
		return DriverManager.getConnection(zkinit.getProperty("gframe.core.baseUrl"),
				zkinit.getProperty("gframe.core.baseUser"), zkinit.getProperty("gframe.core.basePassword"));
	}

	private static void initTree() throws Exception {
		assertEquals(0, run(ZKInitMain.class, null));
	}

	@Test
	public void zkInitBuildsTheTreeWithTheCoreData() throws Exception {
		// The old tree is removed first, so the checks below see nodes that ZKInitMain created
		// itself.
		if (zk.exists("/GFrame", false) != null) {
			ZKUtil.deleteRecursive(zk, "/GFrame");
		}
		initTree();
		assertNotNull(zk.exists("/GFrame/Core/Controller", false));
		assertNotNull(zk.exists("/GFrame/Core/Executor", false));
		String core = new String(zk.getData("/GFrame/Core", false, null), "utf-8");
		// The data of /GFrame/Core is read as UTF-8 text and must contain the database URL from
		// zkinit.properties.
		assertTrue(core, core.contains(zkinit.getProperty("gframe.core.baseUrl")));
	}

	@Test
	public void startWithoutLicenceRecordsTheRefusalAndStops() throws Exception {
		initTree();
		// The random name keeps this row apart from any other, so the finally block deletes only
		// it.
		String serverName = "test_" + UUID.randomUUID();
		assertEquals(1, run(StartMain.class, null, "servername=" + serverName));
		Connection con = db();
		try {
			PreparedStatement ps = con.prepareStatement("select DESCINFO, STATUS from SERVERDEPLOYINFO where SERVERNAME=?");
			ps.setString(1, serverName);
			ResultSet rs = ps.executeQuery();
			assertTrue("no SERVERDEPLOYINFO row", rs.next());
			// The refusal is recorded in DESCINFO with this prefix, and STATUS is set to 1.
			assertTrue(rs.getString(1).startsWith("Server Num More Than Limit"));
			assertEquals(1, rs.getInt(2));
		} finally {
			PreparedStatement ps = con.prepareStatement("delete from SERVERDEPLOYINFO where SERVERNAME=?");
			ps.setString(1, serverName);
			ps.executeUpdate();
			con.close();
		}
		// A refused start must leave no node under Controller or Executor.
		assertTrue(zk.getChildren("/GFrame/Core/Controller", false).isEmpty());
		assertTrue(zk.getChildren("/GFrame/Core/Executor", false).isEmpty());
	}

	@Test
	public void stopRemovesTheNodeNamedByNodepath() throws Exception {
		initTree();
		String node = "/GFrame/Core/Executor/stop_" + UUID.randomUUID();
		zk.create(node, new byte[0], Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
		// StopMain gets the path through the nodepath system property and must exit 0 after
		// deleting the node.
		assertEquals(0, run(StopMain.class, null, "nodepath=" + node));
		assertFalse(zk.exists(node, false) != null);
	}

	@Test
	public void debugConsoleListsExecutorGroupsOfTheConfigDb() throws Exception {
		initTree();
		Connection con = db();
		try {
			// Rows left by a run that stopped before its cleanup are deleted first, so the insert
			// below doesn't hit duplicate ids.
			con.createStatement().executeUpdate("delete from exe_group where id in (900, 901)");
			// Executor 901 (exeT) sits below group 900 (grpT) through p_id.
			con.createStatement().executeUpdate("insert into exe_group (id, name, p_id) values (900, 'grpT', 0), (901, 'exeT', 900)");
			// Debug reads the listGrp command and then quit from standard input, and is expected
			// to exit with code 1.
			assertEquals(1, run(com.welrarix.gframe.common.debug.Debug.class, "listGrp\nquit\n"));
		} finally {
			con.createStatement().executeUpdate("delete from exe_group where id in (900, 901)");
			con.close();
		}
		String out = FileUtils.readFileToString(new File(home, "Debug.log"), "utf-8");
		assertTrue(out, out.contains("Group : grpT"));
		// exeT exists only in the database and has no node in ZooKeeper, so Debug reports it as
		// not found.
		assertTrue(out, out.contains("Executor(exeT) is not found on zookeeper"));
	}
}

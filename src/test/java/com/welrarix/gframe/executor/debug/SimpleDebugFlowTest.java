/*
 * Runs the echo flow through SimpleDebugFlow inside a temporary folder. The flow is copied from
 * the test resources, and its node.xml is moved into a component folder together with a jar of
 * EchoComponent. The debug flow is then started and polled for up to 90 s until node n1 has a
 * result. Its result, node log and flow log are checked, and the folder is deleted even when the
 * test fails.
 */
package com.welrarix.gframe.executor.debug;

import static org.junit.Assert.assertTrue;

import com.welrarix.gframe.run.NodeRunTest;

import java.io.File;
import java.nio.file.Files;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

/** A debug flow on a local flow folder runs its component to the end and gives back its logs. */
public class SimpleDebugFlowTest {
	@Test
	public void debugFlowRunsToItsEndAndReturnsTheLogs() throws Exception {
		File dir = Files.createTempDirectory("gframe-debug").toFile();
		try {
			File flow = new File(dir, "flow/echoFlow"), com = new File(dir, "com");
			FileUtils.copyDirectory(new File("src/test/resources/flow/echo"), flow);
			NodeRunTest.installComponent(new File(flow, "node.xml"), new File(com, "echo"));
			SimpleDebugFlow df = new SimpleDebugFlow("echoFlow", flow.getPath(), new File(dir, "flow/globalflow").getPath(),
					com.getPath(), new File(dir, "sup").getPath());
			df.start();
			NodeRunTest.waitFor(() -> !df.checkNodeResult("n1").isEmpty(), "the component's result");
			// The asserted text is also the failure message, so a failing check shows what the
			// node returned.
			assertTrue(df.checkNodeResult("n1"), df.checkNodeResult("n1").contains("description:echo debug_"));
			assertTrue(df.checkNodeLog("n1"), df.checkNodeLog("n1").contains("execute"));
			assertTrue(df.checkFlowLog(), df.checkFlowLog().contains("[Echo#n1]"));
			df.releaseDebugAll();
		} finally {
			FileUtils.deleteDirectory(dir);
		}
	}
}

/*
 * Starts a node's socket server once for the class on a fixed local port and calls its handlers
 * through one shared SocketApi client. The tests cover the root echo, list and handler upload,
 * then the jvm, channel, queue and cmd handlers. All tests share one server, so each test uses its
 * own channel and queue names.
 */
package com.welrarix.gframe.common.socketapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welrarix.gframe.common.channel.ChannelFactory;
import com.welrarix.gframe.common.constant.SysEnvVar;
import com.welrarix.gframe.common.debug.ConsDisk;
import com.welrarix.gframe.common.debug.ReportControllerAttr;
import com.welrarix.gframe.common.debug.ReportNodeAttr;
import com.welrarix.gframe.common.socketapi.client.SocketApi;
import com.welrarix.gframe.common.socketmq.client.JsonQueueFactory;
import com.welrarix.gframe.common.socketmq.server.QueueAcceptor;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/** Each handler URL of a node's socket server, called through SocketApi as the debug console calls it. */
public class SocketApiTest {
	static final int PORT = 15611;
	static SocketApi api;

	/** A handler class that the client uploads to the server. */
	public static class Uploaded {
		public static String hello(String name) {
			return "hello " + name;
		}
	}

	@BeforeClass
	public static void startServer() throws Exception {
		QueueAcceptor acp = QueueAcceptor.getInstance();
		acp.setPort(PORT, PORT);
		acp.bind();
		// The acceptor is a singleton and is never stopped here, so it serves every test until the
		// JVM ends.
		acp.start();
		api = new SocketApi("127.0.0.1", PORT);
	}

	@Test
	public void rootEchoesListsAndRegistersAnUploadedHandler() throws Exception {
		assertEquals("ping", api.sendRequest("echo", "ping"));
		assertTrue(api.sendRequest("list", "/jvm").contains("/jvm/getMemory"));
		// The expected count matches the handler's public static methods: Uploaded has one, hello,
		// which becomes reachable as /up/hello.
		assertEquals(1, api.remoteRegApiHandler("/up", Uploaded.class.getName()));
		assertEquals("hello gframe", api.sendRequest("/up/hello", "gframe"));
	}

	@Test
	public void jvmAndChannelFiguresParseAsTheReportsReadThem() throws Exception {
		// Writing one message creates the native channel, so the channel listing below counts 1
		// for it.
		ChannelFactory.connect("native://API_TEST").writeData("x");
		ReportNodeAttr node = new ReportNodeAttr("node");
		node.getFromNode(api);
		assertTrue(node.getMaxMem() > 0 && node.getTotalThreads() > 0);
		// The controller figures are built from the node object; this line checks only that
		// reading them throws nothing.
		new ReportControllerAttr(node).getFromNode(api);
		assertEquals(1, new JSONObject(api.sendRequest("/channel/getNativeChannels", "")).getInt("native://API_TEST"));
		assertTrue(api.sendRequest("/jvm/getThreadInfos", "main").contains("\"name\":\"main\""));
		assertTrue(new JSONObject(api.sendRequest("/cmd/getGcStat", "")).getLong("runTime") > 0);
	}

	@Test
	public void queuesAreShownWithoutTakingAndEmptyOnesDropped() throws Exception {
		// Two clients write to one remote queue. Head, tail and all-messages only look at the
		// queue, which is why readData(2) still gets both messages afterwards.
		JsonQueueFactory.getInstance().getQueueClient("127.0.0.1", PORT, "REMOTE://API_Q").writeData("first");
		JsonQueueFactory.getInstance().getQueueClient("127.0.0.1", PORT, "REMOTE://API_Q").writeData("second");
		JSONObject infos = new JSONObject(api.sendRequest("/queue/getQueueInfos", ""));
		assertEquals(2, new JSONObject(infos.getString("REMOTE://API_Q")).getInt("count"));
		assertEquals("first", api.sendRequest("/queue/getHeadMsg", "REMOTE://API_Q"));
		assertEquals("second", api.sendRequest("/queue/getTailMsg", "REMOTE://API_Q"));
		assertEquals("[\"first\",\"second\"]", api.sendRequest("/queue/getAllMsgs", "REMOTE://API_Q"));
		assertEquals(Arrays.asList("first", "second"),
				JsonQueueFactory.getInstance().getQueueClient("127.0.0.1", PORT, "REMOTE://API_Q").readData(2));
		// After readData the queue is empty, so the garbage drop removes at least that queue, and
		// the listing no longer shows it.
		assertTrue(Integer.parseInt(api.sendRequest("/queue/dropGarbageQueues", "")) >= 1);
		assertTrue(!api.sendRequest("/queue/getQueueInfos", "").contains("REMOTE://API_Q"));
	}

	@Test
	public void cmdReportsDiskRunsCommandsAndSearchesTheLog() throws Exception {
		// The disk answer must hold text that the console's disk pattern can find.
		assertTrue(ConsDisk.pDisk.matcher(api.sendRequest("/cmd/disk", "")).find());
		// The quotes do not reach the output, so the quoted words arrive as one argument.
		assertEquals("a b\n", api.sendRequest("/cmd/runCmd", "echo \"a b\""));
		// The log holds five entries. The first is older than startTime. The second matches T1 and
		// is followed by an indented stack line. Then come the excluded Noise entry, next and
		// later.
		FileUtils.writeStringToFile(new File(SysEnvVar.GFRAME_DIR_LOG, "gframe.log"),
				"[INFO] [2026-01-01 10:00:00,000] [t] [a.B] - [task T1 old]\n"
				+ "[INFO] [2026-01-02 10:00:00,000] [t] [a.B] - [task T1 got]\n"
				+ "\tat a.B.run\n"
				+ "[INFO] [2026-01-02 10:00:01,000] [t] [a.Noise] - [noise]\n"
				+ "[INFO] [2026-01-02 10:00:02,000] [t] [a.B] - [next]\n"
				+ "[INFO] [2026-01-02 10:00:03,000] [t] [a.B] - [later]\n", StandardCharsets.UTF_8);
		JSONObject srch = new JSONObject().put("includes", new JSONArray().put("T1"))
				.put("excludes", new JSONArray().put("Noise")).put("afterNum", 1).put("startTime", "2026-01-02 00:00:00");
		// Two results are expected: the T1 entry after startTime and, with afterNum 1, the single
		// non-excluded entry after it, [next]. The old T1 entry, the stack line, Noise and [later]
		// must not appear as entries of their own.
		JSONArray lines = new JSONArray(api.sendRequest("/cmd/srchAllLog", srch.toString()));
		assertEquals(2, lines.length());
		assertTrue(lines.getString(0).endsWith("[task T1 got]"));
		assertTrue(lines.getString(1).endsWith("[next]"));
	}
}

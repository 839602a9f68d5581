/*
 * Prints the host boot time and the JVM start time for every console node and then for every
 * execution node. For each node, process uses its SocketApi to fetch the JVM start time and the
 * output of the uptime command. parseHostTime turns the elapsed time in that output into an
 * absolute timestamp by subtracting it from the local clock. A node whose requests fail is
 * reported, and the loop moves on to the next one.
 */
package com.welrarix.gframe.common.debug;

import com.welrarix.gframe.common.socketapi.client.SocketApi;
import com.welrarix.util.cmdLine.CmdAgent;
import com.welrarix.util.cmdLine.CmdContext;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ConsUptime implements CmdAgent {

	// up 11 min,  1 user,  load average: 0.80, 0.91, 0.95
	public static Pattern pMinutes = Pattern.compile("up\\s+(\\d+)\\s*min", Pattern.CASE_INSENSITIVE);

	// up 10:45, 17 users, load average: 37.65, 29.96, 28.36
	public static Pattern pHourMins = Pattern.compile("up\\s+(\\d+):(\\d+)", Pattern.CASE_INSENSITIVE);

	// up 1 days, 53 min, 16 users, load average: 0.00, 0.04, 0.08
	// up 1 day,  53 min, 16 users, load average: 0.00, 0.04, 0.08
	// up 1 days, 1:12 min, 16 users, load average: 0.00, 0.04, 0.08
	// up 30 days, 30:45,  2 users,  load average: 0.04, 0.07, 0.13
	public static Pattern pDayHourMins = Pattern.compile("up\\s+(\\d+)\\s+days*\\s*,\\s*(\\d+):(\\d+)", Pattern.CASE_INSENSITIVE);
	/**
	 * Both day patterns accept "day" or "days", because days* allows any number of trailing s
	 * characters.
	 */
	public static Pattern pDayMins = Pattern.compile("up\\s+(\\d+)\\s+days*\\s*,\\s*(\\d+)\\s+min", Pattern.CASE_INSENSITIVE);

	/**
	 * Shared by every call of parseHostTime and formats in this JVM's default time zone.
	 */
	public static SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	@Override
	public void process(String CmdParamStr, CmdContext context) throws Exception {

		// The parameter string still starts with the command name, so the first token is read and
		// dropped; an empty string makes next() throw before any node is queried.
		Scanner scanner = new Scanner(CmdParamStr);
		scanner.next();
		scanner.close();

		System.out.println();

		List<String> nodeNames = Debug.getConNodeNames();

		for (String node : nodeNames) {
			SocketApi api = Debug.getConNodeApiByName(node);
			try {
				// Both requests go to the same node; an exception from either one skips the normal
				// line and reports the node as failed instead.
				String jvmStartDateTime = api.sendRequest("/jvm/getJvmStartTime", "");
				String ret = api.sendRequest("/cmd/runCmd", "uptime");
				System.out.printf("%24s  Host: %s  Jvm: %s\n", node, parseHostTime(ret), jvmStartDateTime);
			} catch (Exception e) {
				System.out.printf("Node: %s  -> uptime  failed! ,error: %s \n", node, e.toString());
			}

		}

		nodeNames = Debug.getExecNodeNames();

		// Console nodes keep the order Debug returns them in, while execution nodes are sorted by
		// name; the sort works on the list Debug returned.
		Collections.sort(nodeNames);

		for (String node : nodeNames) {
			SocketApi api = Debug.getExeNodeApiByName(node);
			try {
				String jvmStartDateTime = api.sendRequest("/jvm/getJvmStartTime", "");
				String ret = api.sendRequest("/cmd/runCmd", "uptime");
				System.out.printf("%24s  Host: %s  Jvm: %s\n", node, parseHostTime(ret), jvmStartDateTime);
			} catch (Exception e) {
				System.out.printf("Node: %s  -> uptime  failed! ,error: %s \n", node, e.toString());
			}
		}
	}

	/**
	 * 提取 uptime 输出的时间格式
	 * 
	 * @param ret uptime 命令执行后的输出
	 * @return 系统启动时间
	 */
	private String parseHostTime(String ret) {

		int days = 0;
		int hours = 0;
		int minutes = 0;

		// The forms with days are tried first, and each branch converts the matched fields to
		// milliseconds before now; for example, "up 1 days, 1:12 min" gives (86400 + 3600 + 720) s
		// = 90,720,000 ms.
		Matcher m = pDayHourMins.matcher(ret);
		if (m.find()) {
			days = Integer.valueOf(m.group(1));
			hours = Integer.valueOf(m.group(2));
			minutes = Integer.valueOf(m.group(3));
			// The L suffixes make the arithmetic long, so large day counts don't overflow int.
			long interval = (days * 3600L * 24 + hours * 3600L + minutes * 60L) * 1000L;
			return df.format(new Date(new Date().getTime() - interval));
		}

		m = pDayMins.matcher(ret);
		if (m.find()) {
			days = Integer.valueOf(m.group(1));
			minutes = Integer.valueOf(m.group(2));
			long interval = (days * 3600L * 24 + minutes * 60L) * 1000L;
			return df.format(new Date(new Date().getTime() - interval));
		}

		m = pHourMins.matcher(ret);
		if (m.find()) {
			hours = Integer.valueOf(m.group(1));
			minutes = Integer.valueOf(m.group(2));
			long interval = (hours * 3600L + minutes * 60L) * 1000L;
			return df.format(new Date(new Date().getTime() - interval));
		}

		m = pMinutes.matcher(ret);
		if (m.find()) {
			minutes = Integer.valueOf(m.group(1));
			// hours is still 0 here, so only the minutes count.
			long interval = (hours * 3600L + minutes * 60L) * 1000L;
			return df.format(new Date(new Date().getTime() - interval));
		}

		// Output that matches none of the four forms yields the current time.
		return df.format(new Date());

	}

}

/*
 * Runs "uptime" on every node through "/cmd/runCmd" and prints one line per node with the first
 * token of the output. Nodes come from Debug: the con nodes in the order returned, then the exec
 * nodes sorted by name. A failure on one node is printed and the loop moves on to the next.
 */
package com.welrarix.gframe.common.debug;

import com.welrarix.gframe.common.socketapi.client.SocketApi;
import com.welrarix.util.cmdLine.CmdAgent;
import com.welrarix.util.cmdLine.CmdContext;

import java.util.Collections;
import java.util.List;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ConsClock implements CmdAgent{

	@Override
	public void process(String CmdParamStr, CmdContext context)
			throws Exception {
		Scanner scanner = new Scanner(CmdParamStr);
		scanner.next();
		scanner.close();
		
		System.out.println();
		List<String> nodeNames= Debug.getConNodeNames();
		for(String node : nodeNames){
			SocketApi api = Debug.getConNodeApiByName(node);
			try{
				String ret = api.sendRequest("/cmd/runCmd", "uptime");
				System.out.printf("%24s: %s\n", node, parseClock(ret));
			} catch (Exception e) {
				System.out.printf("Node: %s  -> clock  failed! ,error: %s \n", node, e.toString());
			}
		}
		
		nodeNames= Debug.getExecNodeNames();
		Collections.sort(nodeNames);
		for(String node : nodeNames){
			SocketApi api = Debug.getExeNodeApiByName(node );
			try{
				String ret = api.sendRequest("/cmd/runCmd", "uptime");
				System.out.printf("%24s: %s\n", node, parseClock(ret));
			} catch (Exception e) {
				System.out.printf("Node: %s  -> clock  failed! ,error: %s \n", node, e.toString());
			}
		}
	}
	
	/**
	 * Captures the first non-space token before "up", so " 10:15:02 up 3 days" yields "10:15:02".
	 * Without a match, the whole reply is returned after a notice.
	 */
	public static Pattern pClock = Pattern.compile("^\\s*(\\S+)\\s+up",Pattern.CASE_INSENSITIVE);
	private String parseClock(String ret) {
		String clock ;
		Matcher m = pClock.matcher(ret);
		if(m.find()) {
			clock = m.group(1);
		} else {
			clock = "Not match from " + ret;
		}
		return clock;
	}

}

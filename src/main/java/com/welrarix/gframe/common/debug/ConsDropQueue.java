/*
 * Calls "/queue/dropGarbageQueues" on every exec node and prints the count each node reports. A
 * failing node is reported and the rest are still tried. Con nodes are not contacted, and
 * arguments are ignored.
 */
package com.welrarix.gframe.common.debug;

import com.welrarix.gframe.common.socketapi.client.SocketApi;
import com.welrarix.util.cmdLine.CmdAgent;
import com.welrarix.util.cmdLine.CmdContext;

import java.util.List;
import java.util.Scanner;

public class ConsDropQueue implements CmdAgent{

	@Override
	public void process(String CmdParamStr, CmdContext context)
			throws Exception {
		Scanner scanner = new Scanner(CmdParamStr);
		scanner.next();
		List<String> nodeNames= Debug.getExecNodeNames();
		for(String node : nodeNames){
			SocketApi api = Debug.getExeNodeApiByName(node);
			try{
				String numStr = api.sendRequest("/queue/dropGarbageQueues", "");
				System.out.printf("Node: %s  ->  %s garbage queues droped . \n", node, numStr);
			} catch (Exception e) {
				System.out.printf("Node: %s  ->  drop garbage queue failed! ,error: %s \n", node, e.toString());
			}
		}
		scanner.close();
	}
}

/*
 * Requests "/queue/getHeadMsg" for the queue named by the first argument and prints the raw reply.
 * With no name it only prints a notice, and extra arguments are ignored.
 */
package com.welrarix.gframe.common.debug;

import com.welrarix.gframe.common.socketapi.client.SocketApi;
import com.welrarix.util.cmdLine.CmdAgent;
import com.welrarix.util.cmdLine.CmdContext;

import java.util.Scanner;

public class CmdQueueHeadMsg implements CmdAgent {
	private SocketApi api;
	
	public CmdQueueHeadMsg(SocketApi api){
		this.api = api;
	}
	
	@Override
	public void process(String CmdParamStr, CmdContext context) throws Exception {
		Scanner scanner = new Scanner(CmdParamStr);
		scanner.next();
		if(scanner.hasNext()){
			String queue = scanner.next();
			String ret = api.sendRequest("/queue/getHeadMsg", queue);
			System.out.println(ret);
		}else {
			System.out.println("Queue name is empty !");
		}
		
		scanner.close();
	}

}

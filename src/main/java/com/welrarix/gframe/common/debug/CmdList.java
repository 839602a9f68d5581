/*
 * Sends a "list" request through the SocketApi and prints the raw reply. The first argument after
 * the command word is passed along, or an empty string when there is none.
 */
package com.welrarix.gframe.common.debug;

import com.welrarix.gframe.common.socketapi.client.SocketApi;
import com.welrarix.util.cmdLine.CmdAgent;
import com.welrarix.util.cmdLine.CmdContext;

import java.util.Scanner;

public class CmdList implements CmdAgent {
	private SocketApi api;
	
	public CmdList(SocketApi api){
		this.api = api;
	}
	
	@Override
	public void process(String CmdParamStr, CmdContext context) throws Exception {
		Scanner scanner = new Scanner(CmdParamStr);
		// Skips the command word itself.
		scanner.next();
		String ret;
		if(scanner.hasNext()){
			String param = scanner.next();
			ret = api.sendRequest("list", param);
		}else {
			ret = api.sendRequest("list", "");
		}
		System.out.println(ret);
		scanner.close();
	}

}

/*
 * Takes a queue name as the first argument, requests "/queue/getAllMsgs" for it and prints each
 * element of the returned JSON array on its own line. Without a name it prints a notice and sends
 * nothing.
 */
package com.welrarix.gframe.common.debug;

import com.welrarix.gframe.common.socketapi.client.SocketApi;
import com.welrarix.util.cmdLine.CmdAgent;
import com.welrarix.util.cmdLine.CmdContext;

import java.util.Scanner;

import org.json.JSONArray;

public class CmdQueueAllMsg implements CmdAgent {
	private SocketApi api;
	
	public CmdQueueAllMsg(SocketApi api){
		this.api = api;
	}
	
	@Override
	public void process(String CmdParamStr, CmdContext context) throws Exception {
		Scanner scanner = new Scanner(CmdParamStr);
		scanner.next();
		if(scanner.hasNext() ){
			String queue = scanner.next();
			String ret = api.sendRequest("/queue/getAllMsgs", queue);
			JSONArray jsonArr= new JSONArray(ret);
	        for(int i=0; i<jsonArr.length(); i++){
	        	System.out.println(jsonArr.getString(i));
	        }
		}else {
			System.out.println("Queue name is empty !");
		}
		
		scanner.close();
	}

}

/*
 * Asks the remote side for its JVM memory figures via "/jvm/getMemory", parses the reply as a JSON
 * object and prints maxMemory, totalMemory and freeMemory. Arguments are ignored.
 */
package com.welrarix.gframe.common.debug;

import com.welrarix.gframe.common.socketapi.client.SocketApi;
import com.welrarix.util.cmdLine.CmdAgent;
import com.welrarix.util.cmdLine.CmdContext;

import org.json.JSONObject;

public class CmdMemory implements CmdAgent {
	private SocketApi api;
	
	public CmdMemory(SocketApi api){
		this.api = api;
	}
	
	@Override
	public void process(String CmdParamStr, CmdContext context) throws Exception {
		String ret = api.sendRequest("/jvm/getMemory", "");
		JSONObject json = new JSONObject(ret);
		System.out.println("Max Memory : " + json.get("maxMemory"));
		System.out.println("Total Memory : " + json.get("totalMemory"));
		System.out.println("Free Memory : " + json.get("freeMemory"));
	}

}

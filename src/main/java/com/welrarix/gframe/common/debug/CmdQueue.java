/*
 * Fetches queue information from "/queue/getQueueInfos" and prints each top-level key of the JSON
 * reply with its value.
 */
package com.welrarix.gframe.common.debug;

import com.welrarix.gframe.common.socketapi.client.SocketApi;
import com.welrarix.util.cmdLine.CmdAgent;
import com.welrarix.util.cmdLine.CmdContext;

import org.json.JSONObject;

public class CmdQueue implements CmdAgent {
	private SocketApi api;
	
	public CmdQueue(SocketApi api){
		this.api = api;
	}
	
	@Override
	public void process(String CmdParamStr, CmdContext context) throws Exception {
		String ret = api.sendRequest("/queue/getQueueInfos", "");
		JSONObject json = new JSONObject(ret);
		String[] names= JSONObject.getNames(json);
		
        // getNames returns null for an object with no keys, so an empty reply prints a notice
        // instead of looping.
        if(names==null){
        	System.out.println("Nothing  for current condition !");
        	return;
        }
        
        for(String name : names){
        	System.out.println(name + " : " + json.get(name));
        }

	}

}

/*
 * Requests thread details from "/jvm/getThreadInfos", optionally filtered by one argument, and
 * prints each thread's id, name, state and stack frames. The reply is a JSON object keyed by
 * thread id, and each value holds name, state and a stackTrace string.
 */
package com.welrarix.gframe.common.debug;

import com.welrarix.gframe.common.socketapi.client.SocketApi;
import com.welrarix.util.cmdLine.CmdAgent;
import com.welrarix.util.cmdLine.CmdContext;

import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;

public class CmdThreadInfo implements CmdAgent {
	private SocketApi api;
	
	public CmdThreadInfo(SocketApi api){
		this.api = api;
	}
	
	@Override
	public void process(String CmdParamStr, CmdContext context) throws Exception {
		Scanner scanner = new Scanner(CmdParamStr);
		scanner.next();
		String ret;
		if(scanner.hasNext()){
			String param = scanner.next();
			// Surrounding quotes are stripped only when the argument is longer than two
			// characters, so "ab" in quotes becomes ab, while a bare pair of quotes is sent as is.
			if(param.length()>2){
				if(param.startsWith("\"") && param.endsWith("\""))
					param = param.substring(1, param.length()-1);
			}
			ret = api.sendRequest("/jvm/getThreadInfos", param);
		}else {
			ret = api.sendRequest("/jvm/getThreadInfos", "");
		}
		scanner.close();
		
		JSONObject json = new JSONObject(ret);
		String[] ids= JSONObject.getNames(json);
		
        if(ids==null){
        	System.out.println("Nothing  for current condition !");
        	return;
        }
        
        for(String id : ids){
        	JSONObject threadJson = json.getJSONObject(id);
        	System.out.println("id= " + id + " , name= " + threadJson.get("name") 
        			+ " , state: " + threadJson.get("state") );
        	String str = threadJson.getString("stackTrace");
        	// stackTrace is itself JSON text. Only when it starts with '[' is it parsed as an
        	// array and printed one tab-indented frame per line.
        	if(str.startsWith("[")){
        		JSONArray stackTraceArr = new JSONArray(str);
                for(int j=0; j<stackTraceArr.length(); j++){
                	System.out.println("\t" + stackTraceArr.getString(j));
                }        		
        	}

        }

	}

}

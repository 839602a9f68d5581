/*
 * Requests "/jvm/getThreadNum" and prints the reply after a label. Arguments are ignored.
 */
package com.welrarix.gframe.common.debug;

import com.welrarix.gframe.common.socketapi.client.SocketApi;
import com.welrarix.util.cmdLine.CmdAgent;
import com.welrarix.util.cmdLine.CmdContext;

public class CmdThreadNum implements CmdAgent {
	private SocketApi api;
	
	public CmdThreadNum(SocketApi api){
		this.api = api;
	}
	
	@Override
	public void process(String CmdParamStr, CmdContext context) throws Exception {
		String ret = api.sendRequest("/jvm/getThreadNum", "");
		System.out.println("Thread Number : " + ret);
	}

}

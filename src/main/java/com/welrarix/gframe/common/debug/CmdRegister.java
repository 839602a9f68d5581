/*
 * Reads two arguments, a URL home and a full class name, and passes them to
 * SocketApi.remoteRegApiHandler. It then prints the handler count that call returns.
 */
package com.welrarix.gframe.common.debug;

import com.welrarix.gframe.common.socketapi.client.SocketApi;
import com.welrarix.util.cmdLine.CmdAgent;
import com.welrarix.util.cmdLine.CmdContext;

import java.util.Scanner;

public class CmdRegister implements CmdAgent {
	private SocketApi api;
	
	public CmdRegister(SocketApi api){
		this.api = api;
	}
	
	@Override
	public void process(String CmdParamStr, CmdContext context) throws Exception {
		Scanner scanner = new Scanner(CmdParamStr);
		scanner.next();
		String urlHome = null;
		if(scanner.hasNext()){
			urlHome = scanner.next();
		}
		String classFullName = null;
		if(scanner.hasNext()){
			classFullName = scanner.next();
		}
		
		// Both arguments must be present; with one or none, nothing is sent.
		if(urlHome==null || classFullName==null){
			System.out.println("not enough params(urlHome fullClassName)! ");
		}else {
			int num = api.remoteRegApiHandler(urlHome,classFullName);
			System.out.println("register Handler number: "+ num);
		}
		
		scanner.close();
	}

}

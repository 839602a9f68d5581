/*
 * Sends two registration messages to the MD_RESPONSE_Q queue through a single client, in order.
 * The first is a RegisterVO of type component and the second of type flow. Each has a zip package
 * path and passive set to the string "true", and each is written as JSON.
 */
package com.welrarix.gframe.test;

import com.welrarix.gframe.common.socketmq.client.JsonQueueClient;
import com.welrarix.gframe.common.socketmq.client.JsonQueueFactory;
import com.welrarix.gframe.vo.RegisterVO;

public class TestRegister {
	public static void main(String[] args) throws Exception {
        RegisterVO rvo = new RegisterVO();
        // The package path is given as a file path string; setPakcage_path is the setter name as
        // declared in RegisterVO.
        rvo.setPakcage_path("/opt/Gcp/user01/aaa.txt.zip");
        rvo.setPassive("true");
        rvo.setType("component");
        String json = rvo.toJson();
        
        
        RegisterVO rvo2 = new RegisterVO();
        rvo2.setPakcage_path("/home/gcpserver/user01/ericsson_ne.zip");
        rvo2.setPassive("true");
        rvo2.setType("flow");
        String json2 = rvo2.toJson();
        
        JsonQueueFactory qf = JsonQueueFactory.getInstance();	
		JsonQueueClient client;
		client = qf.getQueueClient("10.0.7.142", 5555, "REMOTE://MD_RESPONSE_Q");
		client.writeData(json);
		client.writeData(json2);
		
	}
}

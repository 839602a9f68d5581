/*
 * Builds one HeartBeatVO with a fixed module id, name, IP and description plus the current time,
 * turns it into JSON and writes it once to the heartbeat queue. The write goes through a client
 * obtained from the JsonQueueFactory singleton.
 */
package com.welrarix.gframe.test;

import com.welrarix.gframe.common.socketmq.client.JsonQueueClient;
import com.welrarix.gframe.common.socketmq.client.JsonQueueFactory;
import com.welrarix.gframe.vo.HeartBeatVO;

public class TestHeartBeat {
	public static void main(String[] args) throws Exception {
        HeartBeatVO rvo = new HeartBeatVO();
        rvo.setMd_id("11111");
        rvo.setMd_name("ccccc");
        rvo.setIp("10.32.2.123");
        rvo.setDescription("心跳消息");
        // The report time is stored as epoch milliseconds.
        rvo.setReporttime(System.currentTimeMillis());
        String json = rvo.toJson();
        
        JsonQueueFactory qf = JsonQueueFactory.getInstance();	
		JsonQueueClient client;
		client = qf.getQueueClient("10.0.7.142", 5555, "REMOTE://HEARTBEAT_Q");
		client.writeData(json);
        
	}
}

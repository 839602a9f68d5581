/*
 * Sends one task-status message. A TaskStatusVO with a fixed task id, flow instance id and result
 * is turned into JSON and written to the MD_RESPONSE_Q queue through a client from the
 * JsonQueueFactory singleton.
 */
package com.welrarix.gframe.test;

import com.welrarix.gframe.common.socketmq.client.JsonQueueClient;
import com.welrarix.gframe.common.socketmq.client.JsonQueueFactory;
import com.welrarix.gframe.vo.TaskStatusVO;

public class TestMdResponse {
	public static void main(String[] args) throws Exception {

        TaskStatusVO rvo = new TaskStatusVO();
        rvo.setDescription("任务成功消息");
        rvo.setTaskid("11111");
        rvo.setFlow_ins_id("omc101");
        // Result 0 goes with the description that marks the task as successful.
        rvo.setResult(0);
        String json = rvo.toJson();
        
        JsonQueueFactory qf = JsonQueueFactory.getInstance();	
		JsonQueueClient client;
		client = qf.getQueueClient("10.0.7.142", 5555, "REMOTE://MD_RESPONSE_Q");
		client.writeData(json);
		
	}
}

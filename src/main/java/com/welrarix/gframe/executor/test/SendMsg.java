package com.welrarix.gframe.executor.test;

import com.welrarix.gframe.common.socketmq.client.JsonQueueClient;
import com.welrarix.gframe.common.socketmq.client.JsonQueueFactory;

public class SendMsg {

	public static void main(String[] args) {

		sendTask(args);
				
	}
	
	
	
	public static void sendTask(String... args){
		try {
			 
			 // Only taskStr is sent; componentStr and flowStr are registration payloads kept for
			 // manual testing.
			 String componentStr = "{\"msgtype\":\"RegisterVO\",\"type\":\"component\",\"ip\":\"10.0.7.142\",\"port\":\"23\",\"user\":\"demo_user\",\"passwd\":\"<PASSWORD>\",\"passive\":\"false\",\"pakcage_path\":\"/opt/Gcp/gframe/test/pppp.zip\"}";
			 
			 String flowStr = "{\"msgtype\":\"RegisterVO\",\"type\":\"flow\",\"ip\":\"10.0.7.142\",\"port\":\"23\",\"user\":\"demo_user\",\"passwd\":\"<PASSWORD>\",\"passive\":\"false\",\"pakcage_path\":\"/opt/Gcp/gframe/test/bach.zip\"}";
					

			 // The nested policy_msg carries its own flow_ins_id, which differs from the outer
			 // task's flow_ins_id in this sample.
			 String taskStr = "{\"msgtype\":\"TaskVO\",\"flow_id\":\"Test01\",\"task_para\":{\"ttt\":\"444\",\"rrr\":\"555\"},\"flow_ins_id\":\"222\",\"task_id\":\"7777\",\"policy_msg\":{\"msgtype\":\"PolicyVO\",\"policy_id\":\"123\",\"policy_type\":\"immdiate\",\"flow_ins_id\":\"777\",\"action\":\"0\",\"cycle_regular\":\"123\",\"policy_para\":{\"ttt\":\"444\",\"rrr\":\"555\"}}}";
			 
           JsonQueueFactory qf = JsonQueueFactory.getInstance();
           // The last argument names the remote queue the client writes to; host and port must
           // point at the queue server that owns it. Host, port and queue may be given as arguments.
           JsonQueueClient client = args.length == 3 ? qf.getQueueClient(args[0], Integer.parseInt(args[1]), args[2])
                   : qf.getQueueClient("10.32.2.102", 5555,"REMOTE://MD_10010");
	       client.writeData(taskStr);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	

}

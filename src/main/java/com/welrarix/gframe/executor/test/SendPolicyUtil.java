/*
 * Sends one immediate policy message to a remote JSON queue. main fills a PolicyVO with a
 * time-based policy ID and the flowId-flowInsId instance key that ReadStatusUtil looks up, then
 * writes its toJson text through a JsonQueueFactory client. readParas copies properties-file
 * entries into a policy.
 */
package com.welrarix.gframe.executor.test;

import com.welrarix.gframe.common.socketmq.client.JsonQueueClient;
import com.welrarix.gframe.common.socketmq.client.JsonQueueFactory;
import com.welrarix.gframe.vo.PolicyVO;

import java.io.FileReader;
import java.io.Reader;
import java.sql.Timestamp;
import java.util.Properties;
import java.util.Set;

public class SendPolicyUtil {

	public static void main(String[] args) {
		try {
			String flowId = "test";
			String flowInsId = "test";

			 PolicyVO policy = new PolicyVO();
			 // The millisecond suffix separates runs that are at least a millisecond apart, and
			 // the printed ID is the one a status lookup can filter on.
			 String policyId = "script_"+System.currentTimeMillis();
			 
			 policy.setPolicy_type("immdiate");
			 policy.setUpdateTime(new Timestamp(System.currentTimeMillis()));
			 policy.setPolicy_id(policyId);
			 policy.setFlow_ins_id(flowId+"-"+flowInsId);
			 policy.setCycle_regular("");
			
			 policy.setAction(0);
           
           JsonQueueFactory qf = JsonQueueFactory.getInstance();
           // host, port and queue may be given as arguments, e.g. a controller's REMOTE://POLICY_Q
           JsonQueueClient client = args.length == 3 ? qf.getQueueClient(args[0], Integer.parseInt(args[1]), args[2])
                   : qf.getQueueClient("10.12.3.33", 5569,"REMOTE://MD_exe_10.12.3.178_.data.gframe.trunk_test.Gframe_Server.Gframe_Server2.Gframe_Server.");
           System.out.println("策略消息："+policy.toJson());
	       client.writeData(policy.toJson());
			 
	       System.out.println("策略下发成功,策略ID："+policyId);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	/**
	 * 读取参数
	 * @param policy
	 * @throws Exception
	 */
	public static void readParas(PolicyVO policy) throws Exception{
		Properties pro = new Properties(); 
		// The file is resolved against the working directory. Properties keys have no defined
		// order, so parameters are added in no fixed sequence.
		Reader reader = new FileReader("paras.properties"); 
		pro.load(reader); 
		//获得键的集合
		Set<Object> set = pro.keySet(); 
		
		for (Object key : set) {
			
		    String value = pro.getProperty(key.toString()); 
			System.out.println("读取参数：key="+key.toString()+",value="+value);
			//将参数放入参数列表当中
			policy.addPara(key.toString(), value);
		} 
	}

}

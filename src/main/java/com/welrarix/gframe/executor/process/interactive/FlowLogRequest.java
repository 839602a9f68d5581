/*
 * Returns the whole flow log of a task, read from the file inside the task's log directory named
 * after the task id with a ".log" suffix. The text is read through
 * ImmediateInteractive.getFileContent and sent as JSON on the request's reply channel.
 */
package com.welrarix.gframe.executor.process.interactive;

import com.welrarix.gframe.executor.log.FlowLoggerFactory;

import java.io.File;

import org.json.JSONObject;

/**
 * 流程号
 * 流程实例
 * 任务号
 * 返回响应消息
 * 
 */
public class FlowLogRequest extends Request {

	@Override
	public void process(JSONObject obj) throws Exception {
		
		final String receiveChannel = obj.getString("receiveChannel");
		String localDir = FlowLoggerFactory.getLogPath(flow_id, flow_ins_id, task_id);
		
		JSONObject msg = new JSONObject();
		msg.put("msgtype", "flowLogResponse");
		msg.put("flow_id", flow_id);
		msg.put("flow_ins_id", flow_ins_id);
		msg.put("task_id", task_id);
		// The directory string is joined to the file name without adding a separator.
		String filePath = localDir+task_id+".log";
		File file = new File(filePath);
		if (!file.exists()) {
			msg.put("result", -1);
			msg.put("detail", "流程日志尚未生成，或已被删除");
		} 
		else{
			String desc = "";
			try {
				desc = ImmediateInteractive.getFileContent(file);
			} catch (Exception e) {
				// A read failure still yields result 1, with the error message as the detail.
				desc = "查询日志出错:"+e.getMessage();
			}
			msg.put("result", 1);
			msg.put("detail", desc);
		}
		String result = msg.toString();

		ImmediateInteractive.immediateReturn(receiveChannel,result);
		
	}

	

}

/*
 * Returns the whole result file of one component for a task. process finds exactly one file in the
 * task's log directory whose name starts with the component id and ends in "result", reads all its
 * bytes and decodes them as GB2312. Unlike the log replies, the text goes under the key desc, and
 * a user_status key is always sent empty.
 */
package com.welrarix.gframe.executor.process.interactive;

import com.welrarix.gframe.executor.log.FlowLoggerFactory;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;

import org.json.JSONObject;

/**
 * 流程号
 * 流程实例
 * 任务号
 * 元件ID
 * 返回响应消息
 *
 */
public class ComponentsResultRequest extends Request {

	@Override
	public void process(JSONObject obj) throws Exception {
		
		final String component_id = obj.getString("component_id");
		final String receiveChannel = obj.getString("receiveChannel");
		String localDir = FlowLoggerFactory.getLogPath(flow_id, flow_ins_id, task_id);
		
		JSONObject msg = new JSONObject();
		msg.put("msgtype", "componentsResultResponse");
		msg.put("flow_id", flow_id);
		msg.put("flow_ins_id", flow_ins_id);
		msg.put("task_id", task_id);
		msg.put("component_id",component_id);
		File dir = new File(localDir);
		if (!dir.exists()) {
			msg.put("result", -1);
			msg.put("user_status", "");
			msg.put("desc", "结果文件尚未生成，或已被删除");
		} 
		else{
			//在目录localDir下，查找所有的备案文件
			File[] files = dir.listFiles(new FileFilter() {

				public boolean accept(File pathname) {
					String name = pathname.getName();
					if(name.startsWith(component_id) && name.endsWith("result")){
						return true;
					}
					return false;
				}
			});
			// Zero or several matches give result -1, with the count in desc.
			if (files.length != 1) {
				msg.put("result", -1);
				msg.put("user_status", "");
				msg.put("desc", "资源定位失败,结果数据文件有[" + files.length + "]个");
			}
			else{
				String desc = "";
				try {
					FileInputStream in = new FileInputStream(files[0]);
					int size = in.available();
					byte[] buffer = new byte[size];
					in.read(buffer);
					in.close();
					desc = new String(buffer,"GB2312");
				} catch (IOException ex) {
					throw ex;
				}
				msg.put("result", 1);
				msg.put("user_status", "");
				msg.put("desc", desc);
			} 
		}
		String result = msg.toString();

		ImmediateInteractive.immediateReturn(receiveChannel,result);
		
	}

}

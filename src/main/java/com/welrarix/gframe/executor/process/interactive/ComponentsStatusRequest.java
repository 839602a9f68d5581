/*
 * Reports the run state of every component of a task from the names of the result files in the
 * task's log directory, without opening them. Each name is expected to look like
 * componentId_startMillis_endMillis_status.result. process takes the id and status from the name
 * and, for status 2 or -1, turns the two millisecond stamps into readable times with
 * StringUtil.Date2String. One XML-like component element per file goes into the JSON reply on the
 * request's channel.
 */
package com.welrarix.gframe.executor.process.interactive;

import com.welrarix.gframe.executor.log.FlowLoggerFactory;
import com.welrarix.gframe.util.StringUtil;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONObject;

/**
 * 流程号
 * 流程实例
 * 任务号
 * 返回响应消息
 *  
 */
public class ComponentsStatusRequest extends Request {

	protected Log log = LogFactory.getFactory().getInstance(getClass());
	

	@Override
	public void process(JSONObject obj) throws Exception {
		
		final String receiveChannel = obj.getString("receiveChannel");
		
		JSONObject msg = new JSONObject();
		msg.put("msgtype", "componentsStatusResponse");
		msg.put("flow_id", flow_id);
		msg.put("flow_ins_id", flow_ins_id);
		msg.put("task_id", task_id);
		String localDir = FlowLoggerFactory.getLogPath(flow_id, flow_ins_id, task_id);
		File dir = new File(localDir);
		if (!dir.exists()) {
			msg.put("result", -1);
			msg.put("detail", "流程元件执行状态信息尚未生成，或已被删除");
		} else {
			String [] fileNames = dir.list(new FilenameFilter(){

				@Override
				public boolean accept(File dir, String name) {
					// Unlike the other lookups, this takes every result file, whatever component
					// it belongs to.
					if(name.endsWith("result")){
						return true;
					}
					return false;
				}
				
			});
			if (fileNames.length != 0) {
				String detail = "<status>";
				for(String fileName:fileNames)
				{
					// For "c7_1000_2000_2.result", begin is 2, so the id is "c7", and the text
					// between the last underscore and the first dot gives status "2".
					int begin = fileName.indexOf("_");
					int lastBegin = fileName.lastIndexOf("_");
					int end = fileName.indexOf(".");
					String componentId = fileName.substring(0,begin);
					String status = fileName.substring(lastBegin+1,end);
					String startTimeStr = "";
					String endTimeStr = "";
					// Start and end times are filled in only for status 2 or -1; other statuses
					// leave them empty.
					if(Integer.parseInt(status)==2 || Integer.parseInt(status)==-1)
					{
						try{
							String [] strs = fileName.split("_");
							// Names that do not split into exactly four parts keep empty times,
							// and a stamp of "0" also gives an empty time.
							if(strs.length==4)
							{
								startTimeStr="0".equals(strs[1])?"":StringUtil.Date2String(new Date(Long.parseLong(strs[1])));
								endTimeStr="0".equals(strs[2])?"":StringUtil.Date2String(new Date(Long.parseLong(strs[2])));
							}
						}catch(Exception e)
						{
							// A bad stamp is only logged, so the element is still written with
							// whatever times were already set.
							log.error("元件结果截取失败["+fileName+"]");
						}
					}
					
					detail += "<component " + 
							"id=\"" + componentId + "\" " +
									"sysStatus=\"" + status + "\" " +
											"startTime=\"" + startTimeStr + "\" " +
													"endTime=\"" + endTimeStr + "\" " +
																	"/>";
				}
				
				detail += "</status>";
				msg.put("result", 1);
				msg.put("detail", detail);
			}
			else {
				// An empty directory reports the same message as a missing one.
				msg.put("result", -1);
				msg.put("detail", "流程元件执行状态信息尚未生成，或已被删除");
			}
		}
		String result = msg.toString();
		ImmediateInteractive.immediateReturn(receiveChannel, result);
	}
	

}

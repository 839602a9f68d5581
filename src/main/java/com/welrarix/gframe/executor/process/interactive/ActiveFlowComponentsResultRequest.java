/*
 * Answers a request for the recent part of one component's result file, cut on whole-record
 * boundaries. process finds exactly one file in the task's log directory whose name starts with
 * the component id and ends in "result", then walks it backward line by line. Once a record
 * timestamp older than the window has been seen, it keeps walking until it reaches a line with a
 * row of dashes. The returned tail therefore begins at a record separator rather than inside a
 * record. The tail is decoded as GB2312 and sent on the request's reply channel as JSON.
 */
package com.welrarix.gframe.executor.process.interactive;

import com.welrarix.gframe.executor.log.FlowLoggerFactory;
import com.welrarix.gframe.util.StringUtil;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

/**
 * 流程号
 * 流程实例
 * 任务号
 * 元件ID
 * 日志获取时间
 * 返回响应消息
 * 
 */
public class ActiveFlowComponentsResultRequest extends Request {

	@Override
	public void process(JSONObject obj) throws Exception {
		
		final String component_id = obj.getString("component_id");
		final String receiveChannel = obj.getString("receiveChannel");
		String time_type = obj.getString("time_type");
		String localDir = FlowLoggerFactory.getLogPath(flow_id, flow_ins_id, task_id);
		
		JSONObject msg = new JSONObject();
		msg.put("msgtype", "activeFlowComponentsResultResponse");
		msg.put("flow_id", flow_id);
		msg.put("flow_ins_id", flow_ins_id);
		msg.put("task_id", task_id);
		msg.put("component_id",component_id);
		msg.put("time_type", time_type);
		File dir = new File(localDir);
		if (!dir.exists()) {
			msg.put("result", -1);
			msg.put("detail", "结果文件尚未生成，或已被删除");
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
			// Zero or several matching files both give result -1 with the count in the detail
			// text.
			if (files.length != 1) {
				msg.put("result", -1);
				msg.put("detail", "资源定位失败,结果数据文件有[" + files.length + "]个");
			}
			else{
				String detail = "";
				try {
					//在生成的padf文件中，每条记录的时间即是第一条数据,只要将此数据与基准时间比较，得出所需时段的结果记录
					//基准时间
					
					Date ago = null;
					SimpleDateFormat  df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					// Only the last character of time_type counts: 0 is five minutes, 1 one hour
					// and 2 one day back from now.
					if(time_type.endsWith("0")){
						ago =new Date(new Date().getTime()-300000l);
					}
					else if(time_type.endsWith("1")){
						ago =new Date(new Date().getTime()-3600000l);
					}
					else if(time_type.endsWith("2")){
						ago =new Date(new Date().getTime()-86400000l);
					}
					
					// Once set, isCut stays true, so the next dashed line reached ends the scan.
					boolean isCut = false;//是否已读到早于基准时间的记录
					RandomAccessFile rf = new RandomAccessFile(files[0],"r");
					long len = rf.length();
					long start = rf.getFilePointer();
					long nextend = start+len-1;
					String line;
					rf.seek(nextend - 1);
					int c = -1;
					while(nextend > start)
					{
						c = rf.read();
						if(c == '\n' || c == '\r')
						{
							line =new String(rf.readLine().getBytes(),"GB2312");
							if(line==null){
								nextend--;
								rf.seek(nextend);
								continue;
							}
							String temp = StringUtil.ParseDataInString(line);
							// Lines without a parsable timestamp, such as separators, skip the
							// date check but still reach the separator test below.
							if(!(temp==null || temp==""))
							{
								Date time = df.parse(temp);
								if(time.before(ago))
								{
									isCut = true;
								}
							}
							// For example, walking back over a record stamped before the cut-off
							// and then over the dashed line above it, the break leaves the pointer
							// just after that dashed line, so the reply starts with the line right
							// below it.
							if(line.contains("---------------") && isCut)
							{
								break;
							}
							
						}
						// Reaching nextend 0 without a break means the buffer is read from the
						// start and the whole file is returned.
						nextend--;
						rf.seek(nextend);	
					}
					byte [] buffer = new byte[(int)(len-nextend)];
					rf.read(buffer);
					rf.close();
					detail = new String(buffer,"GB2312");
					
				} catch (IOException ex) {
					throw ex;
				}
				msg.put("result", 1);
				msg.put("detail", detail);
			} 
		}
		String result = msg.toString();
		ImmediateInteractive.immediateReturn(receiveChannel,result);
		
	}

}

/*
 * Summarizes how many successes and errors a task recorded for each component within a recent time
 * window. process locates exactly one file in the task's log directory whose name starts with the
 * task id and ends in "result", and reads it backward from the end. Each line goes to processLine,
 * which splits it into a millisecond timestamp, a component id, a success count and an error
 * count. processLine adds the counts into a shared map keyed by component id and signals a stop at
 * the first record older than the cut-off. The totals are then written as an XML-like status
 * string into the JSON reply.
 */
package com.welrarix.gframe.executor.process.interactive;

import com.welrarix.gframe.executor.log.FlowLoggerFactory;
import com.welrarix.gframe.util.StringUtil;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONObject;

/**
 * 流程号
 * 流程实例
 * 任务号
 * 日志获取时间
 * 返回响应消息
 *  
 */
public class ActiveFlowComponentsStatusRequest extends Request {

	protected Log log = LogFactory.getFactory().getInstance(getClass());
	

	@Override
	public void process(JSONObject obj) throws Exception {
		
		final String receiveChannel = obj.getString("receiveChannel");
		String time_type = obj.getString("time_type");
		
		JSONObject msg = new JSONObject();
		msg.put("msgtype", "activeFlowComponentsStatusResponse");
		msg.put("flow_id", flow_id);
		msg.put("flow_ins_id", flow_ins_id);
		msg.put("task_id", task_id);
		msg.put("time_type", time_type);
		String localDir = FlowLoggerFactory.getLogPath(flow_id, flow_ins_id, task_id);
		File dir = new File(localDir);
		if (!dir.exists()) {
			msg.put("result", -1);
			msg.put("detail", "流程元件执行状态信息尚未生成，或已被删除");
		} else {
			File[] files = dir.listFiles(new FileFilter() {

				public boolean accept(File pathname) {
					String name = pathname.getName();
					if(name.startsWith(task_id)&& name.endsWith("result")){
						return true;
					}
					return false;
				}
			});
			if (files.length == 1) {
				String detail = "<status>";
				// Each value holds two running totals: index 0 for successes and index 1 for
				// errors.
				Map<String, int[]> statuMap = new HashMap<String, int[]>();
				try {
					// 在生成的padf文件中，每条记录的时间即是第一条数据,只要将此数据与基准时间比较，得出所需时段的记录
					// 基准时间
					Date ago = null;
					if (time_type.endsWith("0")) {
						//五分钟
						ago = new Date(new Date().getTime() - 300000l);
					} else if (time_type.endsWith("1")) {
						//一小时
						ago = new Date(new Date().getTime() - 3600000l);
					} else if (time_type.endsWith("2")) {
						//一天
						ago = new Date(new Date().getTime() - 86400000l);
					}
					RandomAccessFile rf = new RandomAccessFile(files[0], "r");
					long len = rf.length();
					long start = rf.getFilePointer();
					// The first byte read is the one before the last; after that, each read is at
					// nextend.
					long nextend = start + len -1;
					rf.seek(nextend - 1);
					int c = -1;
					while (nextend > start) {
						c = rf.read();
						// A line break here means readLine inside processLine returns the line
						// after it, so the newest lines are handled first.
						if (c == '\n' || c == '\r') {
							boolean isBreak = processLine( rf,  statuMap,
										 nextend,  ago);
							if(isBreak){
								break;
							}
								
						}
						nextend--;
						rf.seek(nextend);
						// The first line of the file has no line break before it, so once nextend
						// reaches 0 it is read from position 0 here.
						if(nextend==0)
						{
							boolean isBreak = processLine( rf,  statuMap,
										 nextend,  ago);
							if(isBreak){
								break;
							}
						}
				    }
				} catch (IOException ex) {
					throw ex;
				}
				
				// HashMap keeps no fixed order, so component elements may come out in any order.
				for(String id:statuMap.keySet()){
					// For example, two lines for the same component with counts 3 and 1, then 2
					// and 0, give sucessNum="5" errorNum="1".
					detail += "<component " + 
							"id=\"" + id + "\" " +
									"sucessNum=\"" + statuMap.get(id)[0] + "\" " +
									"errorNum=\"" + statuMap.get(id)[1] + "\" " +
											"/>";
				}
				detail += "</status>";
				msg.put("result", 1);
				msg.put("detail", detail);
			}
			else {
				// Zero or several matching files give result -1 with the count in the detail text.
				msg.put("result", -1);
				msg.put("detail", "资源定位失败,结果数据文件有[" + files.length + "]个");
			}
		}
		String result = msg.toString();
		ImmediateInteractive.immediateReturn(receiveChannel, result);
	}
	/**
	 * Returns true only when the line holds a record older than ago, and the caller then stops
	 * reading. It shares rf's file pointer with process, so each call moves the pointer past the
	 * line it reads.
	 */
	private boolean processLine(RandomAccessFile rf, Map<String, int[]> statuMap,
			long nextend, Date ago) throws Exception {
		String line;
		line = new String(rf.readLine().getBytes(), "GB2312").trim();
		List<String> list = null;
		if(line==null && nextend!=0){
			nextend--;
			rf.seek(nextend);
			return false;
		}
		list =StringUtil.parseString(line);
		// Lines that do not split into exactly four fields are skipped and leave the totals
		// unchanged.
		if (list.size() == 4) {
			long time = Long.parseLong(list.get(0));
			Date datetime = new Date(time);
			if (datetime.before(ago)) {
				//目的地已经到了就停止继续取
				return true;
			}
			String componentId = list.get(1);
			int sucessNum = Integer.parseInt(list.get(2));
			int failNum = Integer.parseInt(list.get(3));
			// A component seen for the first time gets a fresh pair of zero totals.
			if (!statuMap.containsKey(componentId)) {
				statuMap.put(componentId, new int[2]);
			}
			int[] nums = statuMap.get(componentId);
			nums[0] += sucessNum;
			nums[1] += failNum;
		}
		return false;
	}
	

}

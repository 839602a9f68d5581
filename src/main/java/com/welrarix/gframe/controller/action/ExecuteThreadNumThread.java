/*
 * Reads JSON arrays of thread-count records from this thread's data channel in a loop and queues
 * one insert statement per record on the shared SqlExecuteCacheFactory instance. dispose checks
 * that a receive channel is configured for the class's simple name and returns if not. While the
 * thread is started, it polls readData with the node name and waits a second when nothing arrives.
 * updateList2Db turns each parsed ThreadNumMsg into its own statement.
 */
package com.welrarix.gframe.controller.action;

import com.alibaba.fastjson.JSON;
import com.welrarix.gframe.common.DataProcessThread;
import com.welrarix.gframe.common.dc.DCFactory;
import com.welrarix.gframe.common.dispatch.DataDispatcher;
import com.welrarix.gframe.controller.service.SQLCreateUtil;
import com.welrarix.gframe.controller.service.SqlExecuteCacheFactory;
import com.welrarix.gframe.util.StringUtil;
import com.welrarix.gframe.util.helper.SysHelper;
import com.welrarix.gframe.vo.ThreadNumMsg;

import java.util.List;

/**
 * 执行器中线程数量监控线程
 *
 */
public class ExecuteThreadNumThread extends DataProcessThread {
	/**
	 * 循环读取线程数量消息并入库
	 */
	public void dispose() {	
		log.debug(this.getClass()+"线程启动!");
		// 获取数据处理线程类名
		String className = this.getClass().getSimpleName();
		// 获取消息接收通道名
		String channelName = DataDispatcher.getReceiveChannelName(className);
		if (channelName == null) {
			log.error("线程[" + className + "]对应的通道在cfg/dev/datachannel.xml中未定义，线程数量的监控线程启动失败!");
			return;
		}		
		while(this.isStart()){
			try {
				Object obj = super.readData(DCFactory.getNodeName());
				if (obj == null) {					
					// Nothing was read, so wait about one second before the next poll.
					SysHelper.waitIt(this, 1000);
				}else {
					String json = (String) obj;	
					log.info("收到线程数量json消息"+json);						
						
					// The message must be a JSON array; anything else throws here and is logged
					// below without stopping the loop.
					List<ThreadNumMsg> threadNumList = JSON.parseArray(json, ThreadNumMsg.class);					
					updateList2Db(threadNumList);
				}							
			} catch (Exception e) {
				log.error("统计的线程数量入库失败" + StringUtil.createExeptionStr(e));									
			} 
		}
	}
	
	/**
	 * 统计出来的线程数量入库
	 *
	 * @param threadNumList
	 * @throws Exception
	 */
	private void updateList2Db(List<ThreadNumMsg> threadNumList)	throws Exception {	
		// A null or empty list queues nothing.
		if (threadNumList != null && threadNumList.size() > 0) {
			for (ThreadNumMsg msg : threadNumList) {
			
				String sql = SQLCreateUtil.insertDalThreadnumInfo(msg);
				// Each element always becomes an insert, never an update, so every message adds
				// new rows.
				SqlExecuteCacheFactory.getInstance().addBatch(sql,true);
			}
		}
	}
}

/*
 * Reads JSON heartbeat-timeout messages from this thread's data channel in a loop, parses each
 * into a ThreadHeartTimeoutMsg and queues one SQL statement for it. dispose first checks that a
 * receive channel is configured for the class's simple name. While the thread is started, it polls
 * readData with the node name. updateMsg2Db picks insert or update from a count of existing
 * records and hands the statement to the shared SqlExecuteCacheFactory instance.
 */
package com.welrarix.gframe.controller.action;

import com.alibaba.fastjson.JSON;
import com.welrarix.gframe.common.DataProcessThread;
import com.welrarix.gframe.common.dc.DCFactory;
import com.welrarix.gframe.common.dispatch.DataDispatcher;
import com.welrarix.gframe.controller.service.SQLCreateUtil;
import com.welrarix.gframe.controller.service.SqlDaoUtil;
import com.welrarix.gframe.controller.service.SqlExecuteCacheFactory;
import com.welrarix.gframe.util.StringUtil;
import com.welrarix.gframe.util.helper.SysHelper;
import com.welrarix.gframe.vo.ThreadHeartTimeoutMsg;

/**
 * 执行器中线程心跳统计线程
 *
 */
public class ExecuteThreadHeartBeatThread extends DataProcessThread {
	/**
	 * 循环读取心跳消息并入库
	 */
	public void dispose() {	
		log.debug(this.getClass()+"线程启动!");
		// 获取数据处理线程类名
		String className = this.getClass().getSimpleName();
		// 获取消息接收通道名
		String channelName = DataDispatcher.getReceiveChannelName(className);
		// A null channel name means no channel is configured for this class name, so the loop is
		// never entered and the thread ends here.
		if (channelName == null) {
			log.error("线程[" + className + "]对应的通道在cfg/dev/datachannel.xml中未定义，关键线程心跳的控线程启动失败!");
			return;
		}		
		while(this.isStart()){
			try {
				Object obj = super.readData(DCFactory.getNodeName());
				if (obj == null) {					
					// Nothing was read, so wait about one second before polling again instead of
					// spinning.
					SysHelper.waitIt(this, 1000);
				}else {
					String json = (String) obj;
					log.info("收到线程数量json消息"+json);						
					ThreadHeartTimeoutMsg msg = JSON.parseObject (json, ThreadHeartTimeoutMsg.class);					
					updateMsg2Db(msg);
				}							
			} catch (Exception e) {
				// Any failure, such as invalid JSON or a non-String payload failing the cast, is
				// logged and the loop goes on, so one bad message does not stop the thread.
				log.error("统计的线程数量入库失败" + StringUtil.createExeptionStr(e));									
			} 
		}
	}
	/**
	 * 线程心跳入库
	 *
	 * @param msg
	 * @throws Exception
	 */
	private void updateMsg2Db(ThreadHeartTimeoutMsg msg) throws Exception{	
		if(msg != null){
			int count = SqlDaoUtil.getHeartbeatByExe(msg);//是否已存在该心跳记录
			String sql = "";
			// A count of 0 means no record exists yet, so insert; any other count means update.
			// Example: first heartbeat gives 0 and inserts, and a later one gives 1 and updates.
			if(count  == 0){
			    sql = SQLCreateUtil.insertThreadHeart(msg);//获取插入心跳记录的SQL语句
			}
			else{
			    sql = SQLCreateUtil.updateThreadHeart(msg);//获取更新心跳记录的SQL语句
			}
			SqlExecuteCacheFactory.getInstance().addBatch(sql,true);
		}
	}
}

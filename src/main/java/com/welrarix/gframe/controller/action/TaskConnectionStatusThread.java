/*
 * Consumes task connection-status messages from this thread's local queue and records each one in
 * the dal_task_conn_status table. dispose loops while the thread is started, reads one item,
 * parses its string form as JSON and passes it to save2DB. An empty read or any exception makes it
 * wait one second before reading again.
 */
package com.welrarix.gframe.controller.action;

import com.alibaba.fastjson.JSONObject;
import com.welrarix.gframe.common.DataProcessThread;
import com.welrarix.gframe.util.db.SqlUtil;
import com.welrarix.gframe.util.helper.SysHelper;

import java.sql.Connection;
import java.sql.PreparedStatement;

public class TaskConnectionStatusThread extends DataProcessThread {

	/**
	 * Upsert: on a duplicate key, every column except flow_instance_id is overwritten with the new
	 * values.
	 */
	private static final String SQL_INSERT_OR_UPDATE_DAL_TASK_CONN_STATUS =
		"INSERT INTO dal_task_conn_status(flow_instance_id,task_id,flow_id,conn_status,extra_param,update_time) "
			+ "VALUES (?,?,?,?,?,?) ON DUPLICATE KEY UPDATE task_id=VALUES(task_id),flow_id=VALUES(flow_id),conn_status=VALUES(conn_status),extra_param=VALUES(extra_param),update_time=VALUES(update_time)";
	
	@Override
	public void dispose() {
		log.debug(this.getClass() + "线程启动!");
		while (this.isStart()) {
			try { // read local queue
				Object obj = readData();
				if (obj != null) {
					log.info("receive task conn status msg: "+obj.toString());
					// Text that is not valid JSON throws here and is caught below, so that message
					// is logged and dropped.
					save2DB(JSONObject.parseObject(obj.toString()));
				} else {
					SysHelper.waitIt(this, 1000);
				}
			} catch (Exception e) {
				log.error("task conn status handle thread error", e);
				SysHelper.waitIt(this, 1000);
			}
		}
	}

	private void save2DB(JSONObject json){
		// Each message opens and closes its own connection from the config_db source. Any error is
		// logged and swallowed so the read loop keeps running.
		try (Connection conn = SqlUtil.getInstance().getCon("config_db");
			 PreparedStatement pstmt = conn.prepareStatement(SQL_INSERT_OR_UPDATE_DAL_TASK_CONN_STATUS);) {
			pstmt.setString(1,json.getString("flowInstanceId"));
			pstmt.setString(2,json.getString("taskId"));
			pstmt.setString(3,json.getString("flowId"));
			// The boolean connStatus is stored as 1 for true and 0 for false.
			pstmt.setInt(4, json.getBoolean("connStatus")?1:0);
			pstmt.setString(5,json.getString("extraParam"));
			pstmt.setString(6,json.getString("updateTime"));
			pstmt.executeUpdate();
		} catch (Exception e) {
			log.error("task conn status save to db failed",e);
		}
	}
}

package com.welrarix.gframe.run;

import com.welrarix.gframe.controller.service.SqlDaoUtil;
import com.welrarix.gframe.extend.ExtendAPIPool;
import com.welrarix.gframe.extend.nds.cache.vo.DataIDInfo;
import com.welrarix.gframe.vo.TaskVO;

/** Socket API handler that a test uploads to a node, to read what the node holds. */
public class NodeProbe {
	/** The consumers that an executor's NDS cache holds for a data ID. */
	public static String consumers(String dataID) {
		DataIDInfo info = ExtendAPIPool.getExtendAPIPool().getNdsCache().getDataByID(dataID);
		return info == null ? "" : info.getConsumers().toString();
	}

	/** The ids of the tasks that a controller's duplicate judge checks, active since the given time. */
	public static String activeTasks(String since) throws Exception {
		StringBuilder ids = new StringBuilder();
		for (TaskVO task : SqlDaoUtil.getActiveTaskList(Long.parseLong(since))) {
			ids.append(task.getTask_id()).append(' ');
		}
		return ids.toString();
	}
}

/*
 * Purges old task records. While started, the controller with the smallest id queues two deletes
 * into SqlExecuteCacheFactory. One targets DAL_TASKSTATUS_INFO rows with RESULT 2 or -1, and the
 * other targets DAL_TASK_INFO; both take only rows with TIME_STAMP before the cutoff. Other
 * controllers skip the work, and every controller waits 30 minutes between passes.
 */
package com.welrarix.gframe.controller.action;

import com.welrarix.gframe.common.DataProcessThread;
import com.welrarix.gframe.common.dc.DCFactory;
import com.welrarix.gframe.common.dc.DCUtil;
import com.welrarix.gframe.common.dc.vo.node.ControllerDataVO;
import com.welrarix.gframe.common.dc.vo.node.CoreDataVO;
import com.welrarix.gframe.controller.service.SqlExecuteCacheFactory;
import com.welrarix.gframe.util.StringUtil;
import com.welrarix.gframe.util.helper.SysHelper;

import java.util.List;

public class DeleteRunTableProcesser extends DataProcessThread {

	@Override
	public void dispose() {
		log.info("自动清理历史数据线程启动");
		while(isStart()){
			try {
				DCUtil dcUtil = DCFactory.getDcUtil();
				String nodeName = DCFactory.getNodeName();
				// Defaults to 7 days, or 604,800,000 ms, unless deleteRunTableTime is set. A
				// non-numeric value throws NumberFormatException, which the outer catch logs.
				String dayStr = "7";
				CoreDataVO coreDataVO = dcUtil.getCoreData();
				String  levelStr = (String) coreDataVO.getCfgAdvanced().get("deleteRunTableTime");
				if(levelStr!=null && !"".equals(levelStr)){
					dayStr=levelStr.trim();
				}
				int deleteDay = Integer.parseInt(dayStr);
				long outTime = deleteDay * 24L * 60 * 60 * 1000;
				String minIDName = "";
				// Uses the same lowest-id choice as DeleteDatabaseProcesser, so a single
				// controller issues the deletes.
				Long minID = Long.MAX_VALUE;
				List<String> controllerNames = dcUtil.getControllerList();
				for (String controllerName : controllerNames) {
					ControllerDataVO controllerData = dcUtil
							.getControllerData(controllerName);
					Long tmpID = controllerData.getId();
					if (tmpID < minID) {
						minID = tmpID;
						minIDName = controllerName;
					}
				}
				if (nodeName.equals(minIDName)) {
					String timestamp = StringUtil.getTime(System
							.currentTimeMillis()
							- outTime);
					String sql = "delete from DAL_TASKSTATUS_INFO where "
							+ "(RESULT=2 or RESULT=-1) and "
							+ "TIME_STAMP<'" + timestamp
							+ "' ";
					
					
					
					log.debug("准备运行sql["+sql+"]删除["+timestamp+"]之前的历史数据");
					SqlExecuteCacheFactory.getInstance().addBatch(sql, true);
					
					sql = "delete from DAL_TASK_INFO where TIME_STAMP<'"
					+ timestamp + "' ";
					log.debug("准备运行sql["+sql+"]删除["+timestamp+"]之前的历史数据");
					SqlExecuteCacheFactory.getInstance().addBatch(sql, true);
				}else{
					log.debug("此controller不负删除运行库历史数据");
				}
				SysHelper.waitIt(this, 30*60*1000);
			} catch (Exception e) {
				log.error("删除历史数据出现错误",e);
			}
		}
	}

}

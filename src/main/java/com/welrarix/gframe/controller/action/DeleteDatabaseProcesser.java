/*
 * Periodically deletes old rows from tables listed in the core config entry table_delete_config.
 * Only the controller with the smallest id does the work. It queues one delete per configured
 * table into SqlExecuteCacheFactory, then waits 38 minutes.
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

import java.util.ArrayList;
import java.util.List;

public class DeleteDatabaseProcesser extends DataProcessThread {

	@Override
	public void dispose() {
		log.info("自动清理历史数据线程启动");
		while(isStart()){
			try {
				DCUtil dcUtil = DCFactory.getDcUtil();
				String nodeName = DCFactory.getNodeName();
				String minIDName = "";
				// Picks the controller with the lowest id. Strict < keeps the first in list order
				// on a tie. An empty list leaves the name empty, so no node matches.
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
					List<String[]> tableConfs = getTableConf();
					if(tableConfs!=null){
						for (String[] tableConf : tableConfs) {
							log.debug("准备删除表["+tableConf[0]+"]条件字段["+tableConf[1]+"]["+tableConf[2]+"]天前的历史数据");
							// Converts days to milliseconds in long arithmetic: 30 days is
							// 2,592,000,000 ms, beyond the int range. A non-numeric day count, or
							// an entry with fewer than three fields, throws, and the outer catch
							// skips the rest of this pass.
							long outTime = Integer.parseInt(tableConf[2]) * 24L * 60 * 60 * 1000;
							String timestamp = StringUtil.getTime(System
									.currentTimeMillis()
									- outTime);
							String sql = "delete from "+tableConf[0]+" where "+tableConf[1]+"<'" + timestamp
									+ "' ";
							// The measured time covers only the addBatch call.
							long start = System.currentTimeMillis();
							SqlExecuteCacheFactory.getInstance().addBatch(sql, true);
							long end = System.currentTimeMillis();
							log.debug("删除完毕,sql["+sql+"]耗时["+(end-start)+"]毫秒");
						}
						
					}
				}else{
					log.debug("此controller不负删除运行库历史数据");
				}
				SysHelper.waitIt(this, 38*60*1000);
			} catch (Exception e) {
				log.error("删除历史数据出现错误",e);
			}
		}
	}
	/**
	 * Parses entries of the form table,column,days separated by ';', e.g. T_LOG,CREATE_TIME,30.
	 * Returns null when the entry is missing, empty, or fails to parse. Only the whole string is
	 * trimmed, not each field.
	 */
	private List<String[]> getTableConf(){
		try {
			DCUtil dcUtil = DCFactory.getDcUtil();
			CoreDataVO coreDataVO = dcUtil.getCoreData();
			String confStr = (String) coreDataVO.getCfgAdvanced().get("table_delete_config");
			if(confStr!=null && !"".equals(confStr)){
				confStr=confStr.trim();
				List<String[]> tableConfs = new ArrayList<String[]>();
				String[] confs = confStr.split(";");
				for (String tc : confs) {
					String[] conf = tc.split(",");
					tableConfs.add(conf);
				}
				return tableConfs;
			}else
				return null;
		} catch (Exception e) {
			log.error("获取删表配置或解析配置出错",e);
			return null;
		}
	}

}

/*
 * Caches flow instance data from DAL_INSTANCE_INFO in the config_db database, one InstanceInfoVO
 * per instanceId. The table holds one row per instance parameter. refreshInstanceInfos groups the
 * rows by instanceId, takes the name, flow id and flow type from the first row, and adds every
 * row's para_en_name and Para_Value. The rebuilt map replaces the cached one under the instance
 * lock, which the synchronized lookups also hold; a failed refresh is logged and the old contents
 * stay.
 */
package com.welrarix.gframe.controller.service.cache;

import com.welrarix.gframe.util.StringUtil;
import com.welrarix.gframe.util.db.SqlUtil;
import com.welrarix.gframe.vo.InstanceInfoVO;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/*
 * 流程实例相关缓存
 * 
 * */

public class InstanceInfoCache {
	private static Log log = LogFactory.getFactory().getInstance(
			com.welrarix.gframe.controller.service.cache.InstanceInfoCache.class);

	private HashMap<String, InstanceInfoVO> map = new HashMap<String, InstanceInfoVO>();
	private static com.welrarix.gframe.controller.service.cache.InstanceInfoCache instanceInfoCache = new com.welrarix.gframe.controller.service.cache.InstanceInfoCache();
	
	private InstanceInfoCache() {

	}

	public static com.welrarix.gframe.controller.service.cache.InstanceInfoCache getInstance() {
		return instanceInfoCache;
	}
	

	public void refreshInstanceInfos() {
		Connection conn = null;
		String instanceid;
		String para_en_name;
		String Para_Value;
		HashMap<String, InstanceInfoVO> cols = new HashMap<String, InstanceInfoVO>();
		String sql = "SELECT * FROM DAL_INSTANCE_INFO";
		StringBuffer retValue = new StringBuffer();
		InstanceInfoVO iiv;
		String instancename;
		String ou = null;
		String flow_id;
		String flowType;
		Statement stmt = null;
		ResultSet rs = null;
		try {
			conn = SqlUtil.getInstance().getCon(
                    "config_db");

			stmt = conn.createStatement();
			rs = stmt.executeQuery(sql);

			while (rs.next()) {
				ou = null;
				instanceid = rs.getString("instanceId");
				// Linear search for an exact match; when one is found, ou holds the existing key
				// and only the parameter is added below.
				for (String col : cols.keySet()) {
					if (col.equals(instanceid)) {
						ou = col;
						break;
					}
				}
				if (ou == null) {
					ou = instanceid;
					iiv = new InstanceInfoVO();
					iiv.setInstanceid(instanceid);
					instancename = rs.getString("instancename");
					iiv.setInstancename(instancename);
					flow_id = rs.getString("flow_id");
					iiv.setFlow_id(flow_id);
					flowType=rs.getString("FLOW_TYPE");
					// Left unset when the column is null or empty, so the VO keeps whatever
					// default it has.
					if(flowType!=null && !"".equals(flowType)){
						iiv.setFlowType(flowType);
					}

					cols.put(ou, iiv);
				}
				para_en_name = rs.getString("para_en_name");
				Para_Value = rs.getString("Para_Value");
				cols.get(ou).addPara(para_en_name, Para_Value);
			}

			synchronized (this) {
				map.clear();
				if (cols != null) {
					map.putAll(cols);
				}
			}
			log.debug("缓存[" + map.size() + "]条流程实例数据");
		} catch (Exception e) {
			log.error(
					"更新流程实例信息失败:conn=" + conn + "," + StringUtil.createExeptionStr(e),
					e);
		} finally {
			SqlUtil.getInstance().close(conn, stmt, rs);
		}

	}

	/**
	 * Scans every cached instance and returns those whose name equals the argument exactly; null
	 * gives an empty list. The list is new but holds the cached VO objects themselves.
	 */
	public synchronized List<InstanceInfoVO> getInstanceInfos(String InstanceName) {
		List<InstanceInfoVO> result = new ArrayList<InstanceInfoVO>();
		if(InstanceName==null){
			return result;
		}
		

		for (String col : map.keySet()) {
			if (map.get(col).getInstancename().equals(InstanceName)) {
				result.add(map.get(col));
			}
		}

		return result;
	}

    /**
     * Looks up by id directly; a null or unknown id returns null.
     */
    public synchronized InstanceInfoVO getInstanceInfo(String instanceId) {
        InstanceInfoVO vo = null;
        if(instanceId==null){
            return vo;
        }
        return map.get(instanceId);
    }

	/**
	 * A new list over the cached objects, so adding or removing entries leaves the cache alone,
	 * but changes made to a VO are seen by all readers.
	 */
	public synchronized List<InstanceInfoVO> getAllInstanceInfos() {
		List<InstanceInfoVO> result = new ArrayList<InstanceInfoVO>();
		
		result.addAll(map.values());
		
		return result;
	}
}

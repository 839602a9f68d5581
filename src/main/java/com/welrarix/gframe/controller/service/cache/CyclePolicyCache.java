/*
 * Caches cycle-type schedule policies read from DAL_SCHEDULE_INFO in the config_db database,
 * keeping only rows with hang=0. Each policy spans several rows, one per parameter, which
 * refreshCyclePolicyInfos folds into one PolicyVO per policy_id. The policy filter is a
 * comma-separated, optionally quoted id list set through setControlPolicyIds and split by splitIds
 * into bind parameters. A refresh builds a new map and swaps it in under the lock, so a failed
 * query keeps the previous policies.
 */
package com.welrarix.gframe.controller.service.cache;

import com.welrarix.gframe.util.StringUtil;
import com.welrarix.gframe.util.db.SqlUtil;
import com.welrarix.gframe.vo.PolicyVO;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CyclePolicyCache {
	private static Log log = LogFactory.getFactory().getInstance(
			com.welrarix.gframe.controller.service.cache.CyclePolicyCache.class);

	private HashMap<String, PolicyVO> map = new HashMap<String, PolicyVO>();
	private static com.welrarix.gframe.controller.service.cache.CyclePolicyCache cyclePolicyCache = new com.welrarix.gframe.controller.service.cache.CyclePolicyCache();

	
	/**
	 * Default filter used when no ids are given.
	 */
	private String controlPolicyIds="''";
	private CyclePolicyCache() {

	}

	public static com.welrarix.gframe.controller.service.cache.CyclePolicyCache getInstance() {
		return cyclePolicyCache;
	}


	public void refreshCyclePolicyInfos() {
		Connection conn = null;
		String policy_id;
		String Para_Key;
		String Para_Value;
		PolicyVO policyvo;
		boolean isContain;
		HashMap<String, PolicyVO> cols = new HashMap<String, PolicyVO>();
		String sql = null;
		List<String> ids = null;
		// Read once into a local so the SQL text and the bound values come from the same filter
		// string.
		String policyIds = controlPolicyIds;
		if (policyIds == null) {
			sql = "SELECT * FROM DAL_SCHEDULE_INFO where hang=0";
		} else {
			ids = splitIds(policyIds);
			// One placeholder per id; for example, three ids give "?,?,?".
			StringBuilder marks = new StringBuilder();
			for (int i = 0; i < ids.size(); i++) {
				if (i > 0) {
					marks.append(",");
				}
				marks.append("?");
			}
			sql = "SELECT * FROM DAL_SCHEDULE_INFO where hang=0 and policy_id in ("
					+ marks + ")";

		}
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = SqlUtil.getInstance().getCon(
					"config_db");

			stmt = conn.prepareStatement(sql);
			if (ids != null) {
				for (int i = 0; i < ids.size(); i++) {
					stmt.setString(i + 1, ids.get(i));
				}
			}
			rs = stmt.executeQuery();

			while (rs.next()) {
				policy_id = rs.getString("policy_id");
				// A row whose policy_id was already seen, compared ignoring case, only adds its
				// parameter to the existing PolicyVO; the first row also supplies the instance id,
				// cycle rule and update time.
				isContain = false;

				for (String col : cols.keySet()) {
					if (col.equalsIgnoreCase(policy_id)) {
						isContain = true;
						break;
					}
				}
				if (!isContain) {
					policyvo = new PolicyVO();
					policyvo.setPolicy_id(policy_id);
					policyvo.setFlow_ins_id(rs.getString("instanceid"));
					policyvo.setCycle_regular(rs
							.getString("cycle_regular"));
					policyvo.setUpdateTime(rs.getTimestamp("UPDATE_TIME"));
					policyvo.setPolicy_type("cycle");

					cols.put(policy_id, policyvo);
				}
				Para_Key = rs.getString("Para_Key");
				Para_Value = rs.getString("Para_Value");
				cols.get(policy_id).addPara(Para_Key, Para_Value);
			}

			synchronized (this) {
				map.clear();
				if (cols != null) {
					map.putAll(cols);
				}
			}
			log.debug("缓存[" + map.size() + "]条周期策略信息");
		} catch (Exception e) {
			log.error(
					"更新周期策略信息失败:conn=" + conn + "," + StringUtil.createExeptionStr(e),
					e);
		} finally {
			SqlUtil.getInstance().close(conn, stmt, rs);
		}

	}

	/**
	 * Splits on commas outside single quotes, drops unquoted whitespace and removes the quotes,
	 * keeping a doubled quote inside quotes as one quote; for example 'a','b''c', d gives a, b'c
	 * and d.
	 */
	private static List<String> splitIds(String ids) {
		List<String> result = new ArrayList<String>();
		StringBuilder cur = new StringBuilder();
		boolean quoted = false;
		for (int i = 0; i < ids.length(); i++) {
			char c = ids.charAt(i);
			if (c == '\'') {
				if (quoted && i + 1 < ids.length() && ids.charAt(i + 1) == '\'') {
					cur.append(c);
					i++;
				} else {
					quoted = !quoted;
				}
			} else if (c == ',' && !quoted) {
				result.add(cur.toString());
				cur.setLength(0);
			} else if (quoted || !Character.isWhitespace(c)) {
				cur.append(c);
			}
		}
		// The last piece is always added, so input without commas yields one id.
		result.add(cur.toString());
		return result;
	}

	public synchronized List<PolicyVO> getAllCyclePolicyInfos() {
		List<PolicyVO> result = new ArrayList<PolicyVO>();

		result.addAll(map.values());
		return result;
	}

	/**
	 * Null or empty input falls back to the default filter.
	 */
	public synchronized void setControlPolicyIds(String controlPolicyIds) {
		if(controlPolicyIds==null||controlPolicyIds.equals("")){
			this.controlPolicyIds="''";
		}else{
			this.controlPolicyIds=controlPolicyIds;
		}
		
	}
}

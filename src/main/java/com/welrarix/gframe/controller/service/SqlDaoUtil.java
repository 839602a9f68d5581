package com.welrarix.gframe.controller.service;

import com.welrarix.gframe.util.db.SqlUtil;
import com.welrarix.gframe.vo.TaskStatusVO;
import com.welrarix.gframe.vo.TaskVO;
import com.welrarix.gframe.vo.ThreadHeartTimeoutMsg;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 控制器读写运行库(run_db)的任务、心跳、负载及分组数据
 */
public class SqlDaoUtil {
	private static final Log log = LogFactory.getFactory().getInstance(SqlDaoUtil.class);

	/** Running tasks: result 0 (waiting) or 1 (running). */
	private static final String ACTIVE = " (RESULT=0 or RESULT=1) ";

	/** Each row as column name (upper case) to text. */
	private static List<Map<String, String>> query(String sql, Object... params) throws Exception {
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		Connection con = SqlUtil.getInstance().getCon();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = con.prepareStatement(sql);
			for (int i = 0; i < params.length; i++) {
				ps.setObject(i + 1, params[i]);
			}
			rs = ps.executeQuery();
			ResultSetMetaData md = rs.getMetaData();
			while (rs.next()) {
				Map<String, String> row = new LinkedHashMap<String, String>();
				for (int i = 1; i <= md.getColumnCount(); i++) {
					row.put(md.getColumnLabel(i).toUpperCase(), rs.getString(i));
				}
				rows.add(row);
			}
		} finally {
			SqlUtil.getInstance().close(con, ps, rs);
		}
		return rows;
	}

	private static int update(String sql, Object... params) throws Exception {
		Connection con = SqlUtil.getInstance().getCon();
		PreparedStatement ps = null;
		try {
			ps = con.prepareStatement(sql);
			for (int i = 0; i < params.length; i++) {
				ps.setObject(i + 1, params[i]);
			}
			return ps.executeUpdate();
		} finally {
			SqlUtil.getInstance().close(con, ps, null);
		}
	}

	private static List<String> column(String name, List<Map<String, String>> rows) {
		List<String> values = new ArrayList<String>();
		for (Map<String, String> row : rows) {
			values.add(row.get(name));
		}
		return values;
	}

	private static long time(String text) {
		return text == null ? 0 : Timestamp.valueOf(text).getTime();
	}

	public static List<String> getTaskIdList(String executorName) throws Exception {
		return column("TASKID", query("select TASKID from DAL_TASKSTATUS_INFO where EXCUTOR_ID=? and" + ACTIVE, executorName));
	}

	public static TaskStatusVO getTaskStatusInfo(String taskId) throws Exception {
		List<Map<String, String>> rows = query("select * from DAL_TASKSTATUS_INFO where TASKID=?", taskId);
		if (rows.isEmpty()) {
			return null;
		}
		Map<String, String> row = rows.get(0);
		TaskStatusVO status = new TaskStatusVO();
		status.setTaskid(row.get("TASKID"));
		status.setFlow_ins_id(row.get("FLOW_INS_ID"));
		status.setResult(Integer.parseInt(row.get("RESULT")));
		status.setDescription(row.get("DESCRIPTION"));
		status.setExcutor_id(row.get("EXCUTOR_ID"));
		status.setPolicy_id(row.get("POLICYID"));
		status.setFlowType(row.get("FLOW_TYPE"));
		status.setUpdate_time(time(row.get("UPDATE_TIME")));
		return status;
	}

	public static String getTaskJson(String taskId) throws Exception {
		List<String> json = column("TASK_JSON", query("select TASK_JSON from DAL_TASK_INFO where TASKID=?", taskId));
		return json.isEmpty() ? null : json.get(0);
	}

	public static void insertTaskInfo(String taskId, String json) throws Exception {
		update("insert into DAL_TASK_INFO (TASKID,TASK_JSON) values (?,?)", taskId, json);
	}

	/** Executor group name to its executors; a group row has p_id 0 and its executors point at it. */
	public static Map<String, List<String>> getExecutorGroupInfo() throws Exception {
		Map<String, List<String>> groups = new HashMap<String, List<String>>();
		for (Map<String, String> row : query("SELECT exe.name exe_name, grp.name grp_name FROM exe_group exe "
				+ "inner join exe_group grp on exe.p_id = grp.id where grp.p_id = 0")) {
			List<String> exes = groups.get(row.get("GRP_NAME"));
			if (exes == null) {
				exes = new ArrayList<String>();
				groups.put(row.get("GRP_NAME"), exes);
			}
			exes.add(row.get("EXE_NAME"));
		}
		return groups;
	}

	/** The executors of the group the executor belongs to; empty when it is in none. */
	public static List<String> getExecutorNameList(String executorName) throws Exception {
		return column("NAME", query("select exe.name from exe_group exe where exe.p_id in "
				+ "(select p_id from exe_group where name=? and p_id<>0)", executorName));
	}

	/** Executor to (task id to last update) of its running tasks. */
	public static Map<String, Map<String, Timestamp>> getTaskUpdateTimeMapWithExeName() throws Exception {
		Map<String, Map<String, Timestamp>> result = new HashMap<String, Map<String, Timestamp>>();
		for (Map<String, String> row : query("select EXCUTOR_ID,TASKID,UPDATE_TIME from DAL_TASKSTATUS_INFO where" + ACTIVE)) {
			Map<String, Timestamp> tasks = result.get(row.get("EXCUTOR_ID"));
			if (tasks == null) {
				tasks = new HashMap<String, Timestamp>();
				result.put(row.get("EXCUTOR_ID"), tasks);
			}
			tasks.put(row.get("TASKID"), new Timestamp(time(row.get("UPDATE_TIME"))));
		}
		return result;
	}

	/** The flow instance's orientation row (TYPE, DESTNAME); empty when it has none. */
	public static Map<String, String> getTaskOrientInfo(String flowId, String flowInsId) throws Exception {
		List<Map<String, String>> rows = query("select * from task_orient where instanceid=?", flowInsId);
		return rows.isEmpty() ? new HashMap<String, String>() : rows.get(0);
	}

	/** The flow group of a flow instance, or "" when it belongs to none. */
	public static String getFlowGroupName(String flowId, String flowInsId) throws Exception {
		List<String> names = column("GROUP_NAME", query("select GROUP_NAME from flow_group where instanceid=?", flowInsId));
		return names.isEmpty() ? "" : names.get(0);
	}

	/** The flows of a group as [group name, flow instance id]. */
	public static List<String[]> getGroupFlows(String groupName) throws Exception {
		List<String[]> flows = new ArrayList<String[]>();
		for (Map<String, String> row : query("select GROUP_NAME,INSTANCEID from flow_group where GROUP_NAME=?", groupName)) {
			flows.add(new String[] { row.get("GROUP_NAME"), row.get("INSTANCEID") });
		}
		return flows;
	}

	/**
	 * The executor running a task of the given flow instances, written as a quoted list such as
	 * 'f1','f2'; null when none runs.
	 */
	public static String getFlowGroupExecutor(String condition) throws Exception {
		List<String> ids = new ArrayList<String>();
		for (String id : condition.substring(1, condition.length() - 1).split("','")) {
			ids.add(id.replace("''", "'"));
		}
		StringBuilder marks = new StringBuilder();
		for (int i = 0; i < ids.size(); i++) {
			marks.append(i == 0 ? "?" : ",?");
		}
		List<String> exes = column("EXCUTOR_ID", query("select EXCUTOR_ID from DAL_TASKSTATUS_INFO where FLOW_INS_ID in ("
				+ marks + ") and" + ACTIVE, ids.toArray()));
		return exes.isEmpty() ? null : exes.get(0);
	}

	/** Executor id to the time of its last heartbeat. */
	public static Map<String, Long> getHeatbeatMap() throws Exception {
		Map<String, Long> beats = new HashMap<String, Long>();
		for (Map<String, String> row : query("select MD_ID,REPORTTIME from DAL_HEARTBEAT_INFO")) {
			beats.put(row.get("MD_ID"), time(row.get("REPORTTIME")));
		}
		return beats;
	}

	public static void insertLoadConf(String executorId) throws Exception {
		if (query("select EXCUTOR_ID from DAL_EXECUTOR_LOAD_CONF where EXCUTOR_ID=?", executorId).isEmpty()) {
			update("insert into DAL_EXECUTOR_LOAD_CONF (EXCUTOR_ID) values (?)", executorId);
		}
	}

	public static void deleteLoadConf(String executorId) throws Exception {
		update("delete from DAL_EXECUTOR_LOAD_CONF where EXCUTOR_ID=?", executorId);
	}

	/** Executor id to the most tasks it may run. */
	public static Map<String, Integer> getLoadConf() throws Exception {
		Map<String, Integer> conf = new HashMap<String, Integer>();
		for (Map<String, String> row : query("select EXCUTOR_ID,MAX_TASK_NUM from DAL_EXECUTOR_LOAD_CONF")) {
			if (row.get("MAX_TASK_NUM") != null) {
				conf.put(row.get("EXCUTOR_ID"), Integer.valueOf(row.get("MAX_TASK_NUM")));
			}
		}
		return conf;
	}

	/** How many heartbeat records the thread of that executor already has. */
	public static int getHeartbeatByExe(ThreadHeartTimeoutMsg msg) throws Exception {
		return query("select threadName from dal_threadheartmonitor_info where threadName=? and exeName=?",
				msg.getThreadName(), msg.getExeName()).size();
	}

	/** The running standing tasks (flow type active or TempDaemon) updated since the given time. */
	public static List<TaskVO> getActiveTaskList(long since) throws Exception {
		List<TaskVO> tasks = new ArrayList<TaskVO>();
		for (Map<String, String> row : query("select i.TASK_JSON from DAL_TASK_INFO i inner join DAL_TASKSTATUS_INFO s "
				+ "on i.TASKID=s.TASKID where s.UPDATE_TIME>=? and (s.RESULT=0 or s.RESULT=1) and (s.FLOW_TYPE=? or s.FLOW_TYPE=?)",
				new Timestamp(since), TaskStatusVO.active_flow_type, "TempDaemon")) {
			TaskVO task = new TaskVO();
			try {
				task.fromJson(row.get("TASK_JSON"));
				tasks.add(task);
			} catch (Exception e) {
				log.error("任务json解析失败[" + row.get("TASK_JSON") + "]", e);
			}
		}
		return tasks;
	}
}

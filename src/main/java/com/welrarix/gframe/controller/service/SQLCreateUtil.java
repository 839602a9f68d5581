/*
 * Builds plain SQL text for the heartbeat, task-status, task-info, task-monitor, thread-pool and
 * thread-heartbeat tables by string concatenation, and returns each statement for a caller to run.
 * String values pass through escape, which doubles single quotes and, when the configured driver
 * is the MySQL one, also doubles backslashes. Numbers such as result codes and counts are appended
 * without quotes. Timestamps are formatted by DateHelper.dateToString, either from a millisecond
 * value in a VO or from the current clock. The driver name read from SqlUtil also selects HSQLDB
 * or MySQL syntax for the statements that target a task's newest row; for any other driver those
 * statements come back as an empty string.
 */
package com.welrarix.gframe.controller.service;

import com.welrarix.gframe.util.db.SqlUtil;
import com.welrarix.gframe.util.helper.DateHelper;
import com.welrarix.gframe.vo.HeartBeatVO;
import com.welrarix.gframe.vo.TaskStatusVO;
import com.welrarix.gframe.vo.TaskVO;
import com.welrarix.gframe.vo.ThreadHeartTimeoutMsg;
import com.welrarix.gframe.vo.ThreadNumMsg;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;

/**
 * 项目名称：GFrame<br>
 * 类名称：SQLCreateUtil<br>
 * 类描述：数据库N库格式支持，通过Util统一生成SQL语句<br>
 */
public class SQLCreateUtil {

    /**
     * 转义字符串常量中的特殊字符
     * 
     * @param value
     * @return
     */
    private static String escape(Object value) {
        // String.valueOf turns a null value into the four letters null, so a null field ends up as
        // the literal 'null'; SqlExecuteCacheFactory.addBatch later rewrites such literals to ''.
        String s = String.valueOf(value);
        // MySQL's default string syntax treats a backslash as the start of an escape sequence, so
        // each backslash is doubled: a\b becomes a\\b before quotes are handled.
        if ("com.mysql.jdbc.Driver".equalsIgnoreCase(SqlUtil.getInstance().getConfDBDriver())) {
            s = s.replace("\\", "\\\\");
        }
        // A quote inside a SQL literal is written twice, so it's becomes it''s and cannot end the
        // surrounding literal.
        return s.replace("'", "''");
    }

    /**
     * 生成心跳信息插入语句
     * @param heartbeat
     * @return
     */
    public static String createHeartBeatInsertSql(HeartBeatVO heartbeat) {
        StringBuffer sb = new StringBuffer();
        sb.append("insert into dal_heartbeat_info (md_id,md_name,ip,reporttime,description) values (");
        sb.append("'" + escape(heartbeat.getMd_id()) + "',");
        sb.append("'" + escape(heartbeat.getMd_name()) + "',");
        sb.append("'" + escape(heartbeat.getIp()) + "','");
        // getReporttime goes through Date's millisecond constructor, so the VO holds epoch
        // milliseconds; the opening quote of this value was appended together with the IP.
        sb.append(DateHelper.dateToString(new Date(heartbeat.getReporttime())) + "'");
        sb.append(",");
        sb.append("'" + escape(heartbeat.getDescription()) + "')");

        return sb.toString();
    }

    /**
     * 生成心跳历史表插入语句
     * 
     * @param heartbeat
     * @return
     */
    public static String createHeartBeatHisInsertSql(HeartBeatVO heartbeat) {
        StringBuffer sb = new StringBuffer();
        // Unlike the insert into dal_heartbeat_info, this statement writes no reporttime column.
        sb.append("insert into DAL_HEARTBEAT_INFO_HIS (md_id,md_name,ip,description) values (");
        sb.append("'" + escape(heartbeat.getMd_id()) + "',");
        sb.append("'" + escape(heartbeat.getMd_name()) + "',");
        sb.append("'" + escape(heartbeat.getIp()) + "',");
        sb.append("'" + escape(heartbeat.getDescription()) + "')");

        return sb.toString();
    }

    /**
     * 生成更新心跳语句
     * 
     * @param heartbeat
     * @return
     */
    public static String createHeartBeatUpdateSql(HeartBeatVO heartbeat) {
        StringBuffer sb = new StringBuffer();
        // Updates the existing row for this MD_ID in place; md_name is left unchanged.
        sb.append("update dal_heartbeat_info set reporttime='");
        sb.append(DateHelper.dateToString(new Date(heartbeat.getReporttime())) + "'");
        sb.append(",ip='" + escape(heartbeat.getIp()) + "',");
        sb.append("description='" + escape(heartbeat.getDescription()) + "'");
        sb.append(" where MD_ID=");
        sb.append("'" + escape(heartbeat.getMd_id()) + "'");
        return sb.toString();
    }

    /**
     * 生成任务执行状态语句
     * 
     * @param taskstatus
     * @return
     */
    public static String createTaskStatusInsertSql(TaskStatusVO taskstatus) {
        StringBuffer sb = new StringBuffer();
        // TIME_STAMP is taken from the current clock, not from any time held in the VO.
        sb.append("insert into dal_taskstatus_info (taskid,flow_ins_id,result,description,TIME_STAMP) values (");
        sb.append("'" + escape(taskstatus.getTaskid()) + "',");
        sb.append("'" + escape(taskstatus.getFlow_ins_id()) + "',");
        // The result code is appended without quotes, so the database receives it as a number.
        sb.append(taskstatus.getResult() + ",");
        sb.append("'" + escape(taskstatus.getDescription()) + "',");
        sb.append("'" + DateHelper.dateToString(new Date()) + "')");

        return sb.toString();
    }

    /**
     * 生成任务执行状态语句(result为0)
     * 
     * @param taskvo
     * @param MD_ID
     * @param desc
     * @param flowType
     * @param policyType
     * @return
     */
    public static String createTaskStatusInsertSql(TaskVO taskvo, String MD_ID, String desc, String flowType,
            String policyType) {
        // Delegates with result 0 and passes the flow and policy types through unchanged.
        return createTaskStatusInsertSql(taskvo, 0, MD_ID, desc, flowType, policyType);
    }

    /**
     * 生成任务执行状态语句
     * 
     * @param taskvo
     * @param result
     * @param MD_ID
     * @param desc
     * @param flowType
     * @param policyType
     * @return
     */
    public static String createTaskStatusInsertSql(TaskVO taskvo, int result, String MD_ID, String desc, String flowType,
            String policyType) {
        // Replacing null with "" stores an empty excutor_id instead of the text 'null' that escape
        // would produce.
        if (MD_ID == null) {
            MD_ID = "";
        }
        StringBuffer sb = new StringBuffer();
        sb.append(
                "insert into dal_taskstatus_info (taskid,flow_ins_id,result,excutor_id,description,policyid,FLOW_TYPE,POLICY_TYPE,TIME_STAMP) values (");
        sb.append("'" + escape(taskvo.getTask_id()) + "',");
        sb.append("'" + escape(taskvo.getFlow_ins_id()) + "',");
        sb.append(result + ",");
        sb.append("'" + escape(MD_ID) + "',");
        sb.append("'" + escape(desc) + "',");
        // getPolicyvo() must be non-null here, otherwise the call throws a NullPointerException.
        sb.append("'" + escape(taskvo.getPolicyvo().getPolicy_id()) + "',");
        sb.append("'" + escape(flowType) + "',");
        sb.append("'" + escape(policyType) + "',");
        sb.append("'" + DateHelper.dateToString(new Date()) + "')");

        return sb.toString();
    }

    /**
     * 生成任务执行状态语句(流程类型和策略类型由任务策略推出)
     * 
     * @param taskvo
     * @param result
     * @param MD_ID
     * @param desc
     * @return
     */
    public static String createTaskStatusInsertSql(TaskVO taskvo, int result, String MD_ID, String desc) {
        if (MD_ID == null) {
            MD_ID = "";
        }
        String policyType = "";
        // A cycle_regular that is neither null nor "" yields "cycle"; otherwise the value is
        // "immdiate", exactly as written below.
        if (taskvo.getPolicyvo().getCycle_regular() != null && !"".equals(taskvo.getPolicyvo().getCycle_regular())) {
            policyType = "cycle";
        } else {
            policyType = "immdiate";
        }
        String flowType = "";

        // The literal comes first in equals, so a null policy_type is allowed and falls to
        // "execute"; only "standing" yields "active".
        if ("standing".equals(taskvo.getPolicyvo().getPolicy_type())) {
            flowType = "active";
        } else {
            flowType = "execute";
        }

        StringBuffer sb = new StringBuffer();
        sb.append(
                "insert into dal_taskstatus_info (taskid,flow_ins_id,result,excutor_id,description,policyid,FLOW_TYPE,POLICY_TYPE,TIME_STAMP) values (");
        sb.append("'" + escape(taskvo.getTask_id()) + "',");
        sb.append("'" + escape(taskvo.getFlow_ins_id()) + "',");
        sb.append(result + ",");
        sb.append("'" + escape(MD_ID) + "',");
        sb.append("'" + escape(desc) + "',");
        sb.append("'" + escape(taskvo.getPolicyvo().getPolicy_id()) + "',");
        // flowType and policyType can only be the fixed literals chosen above, so they are
        // appended without escape.
        sb.append("'" + flowType + "',");
        sb.append("'" + policyType + "',");
        sb.append("'" + DateHelper.dateToString(new Date()) + "')");

        return sb.toString();
    }

    /**
     * 生成任务停止中状态更新语句(只针对RESULT为0或1的记录)
     * 
     * @param taskvo
     * @return
     */
    public static String createTaskStatusUpdateSql(TaskVO taskvo) {
        StringBuffer sb = new StringBuffer();
        // Only rows whose RESULT is 0 or 1 receive the stopping description; rows with any other
        // RESULT keep their current one.
        sb.append(
                "update dal_taskstatus_info set description='停止中' where FLOW_INS_ID='" + escape(taskvo.getFlow_ins_id()) + "'"
                        + " and (RESULT=0 or RESULT=1)");
        return sb.toString();
    }

    /**
     * 生成任务停止语句(容器不在线)，按数据库驱动生成对应语法，未知驱动返回空串
     * 
     * @param taskvo
     * @param MD_ID
     * @return
     */
    public static String createTaskStatusStopSql(TaskVO taskvo, String MD_ID) {
        StringBuffer sb = new StringBuffer();
        // In the HSQLDB form, select top 1 picks the taskid of this flow instance's newest row by
        // TIME_STAMP, and every row with that taskid is set to RESULT=-1.
        if ("org.hsqldb.jdbc.JDBCDriver".equalsIgnoreCase(SqlUtil.getInstance().getConfDBDriver())) {
            sb.append(
                    "update dal_taskstatus_info set RESULT=-1,description='容器不在线,任务停止'"
                    + " where taskid=(select top 1 taskid from DAL_TASKSTATUS_INFO where FLOW_INS_ID='" + escape(taskvo.getFlow_ins_id())
                    + "' order by TIME_STAMP desc)");
        } else if ("com.mysql.jdbc.Driver".equalsIgnoreCase(SqlUtil.getInstance().getConfDBDriver())) {
            // MySQL rejects a subquery that reads the table being updated, so the LIMIT 1 query is
            // wrapped in the derived table a to make the statement acceptable.
            sb.append(
                    "update dal_taskstatus_info set RESULT=-1,description='容器不在线,任务停止'"
                    + " where taskid=(select a.taskid from (select taskid from DAL_TASKSTATUS_INFO where FLOW_INS_ID='" + escape(taskvo.getFlow_ins_id())
                    + "' order by TIME_STAMP desc limit 1) a)");
        }
        // For any driver other than the two above, nothing was appended and the result is "".
        return sb.toString();
    }

    /**
     * 生成任务存储情况更新语句
     * 
     * @param task
     * @param result
     * @param desc
     * @param executeName
     * @return
     */
    public static String createTaskStatusUpdateSql(TaskVO task, int result, String desc, String executeName) {
        StringBuffer sb = new StringBuffer();
        sb.append("update dal_taskstatus_info set flow_ins_id='");
        sb.append(escape(task.getFlow_ins_id()) + "'");
        sb.append(",result=" + result + ",");
        sb.append("description='" + escape(desc) + "',");
        sb.append("update_time='" + DateHelper.dateToString(new Date()) + "'");

        // A null or empty executeName leaves the stored excutor_id as it is.
        if (executeName != null && !"".equals(executeName)) {
            sb.append(",excutor_id='" + escape(executeName) + "'");
        }

        // Rows are matched by taskid, and flow_ins_id is overwritten with the task's current
        // value.
        sb.append(" where taskid=");
        sb.append("'" + escape(task.getTask_id()) + "'");
        String sql = sb.toString();
        return sql;
    }

    /**
     * 生成任务存储情况更新语句
     * 
     * @param taskstatus
     * @return
     */
    public static String createTaskStatusUpdateSql(TaskStatusVO taskstatus) {
        StringBuffer sb = new StringBuffer();
        sb.append("update dal_taskstatus_info set flow_ins_id='");
        sb.append(escape(taskstatus.getFlow_ins_id()) + "'");
        sb.append(",result=" + taskstatus.getResult() + ",");
        sb.append("description='" + escape(taskstatus.getDescription()) + "',");
        // update_time comes from the VO's millisecond value, whereas the TaskVO overload stamps
        // the current time.
        sb.append("update_time='" + DateHelper.dateToString(new Date(taskstatus.getUpdate_time())) + "'");

        if (taskstatus.getExcutor_id() != null && !"".equals(taskstatus.getExcutor_id())) {
            sb.append(",excutor_id='" + escape(taskstatus.getExcutor_id()) + "'");
        }

        sb.append(" where taskid=");
        sb.append("'" + escape(taskstatus.getTaskid()) + "'");
        String sql = sb.toString();
        // A negative result only overwrites rows whose result is greater. For example, -1 adds
        // "and result>-1", so rows already at -1 or lower keep their values.
        if (taskstatus.getResult() < 0) {
            sql += " and result>" + taskstatus.getResult();
        }
        return sql;
    }

    /**
     * 生成任务重试时更新状态语句
     * 
     * @param taskId
     * @param exeName
     * @return
     */
    public static String createTaskStatusRetryUpdateSql(String taskId, String exeName) {
        // The time is computed once so that TIME_STAMP and UPDATE_TIME get the same value.
        String time = DateHelper.dateToString(new Date());
        // Resets the task to RESULT=0 with the waiting-for-container description and assigns it to
        // exeName.
        String sql = "update dal_taskstatus_info set excutor_id='" + escape(exeName) + "',RESULT=0,"
                + "description='等待容器接收任务',"
                + "TIME_STAMP='" + time + "',"
                + "UPDATE_TIME='" + time + "'"
                + " where TASKID='" + escape(taskId) + "' ";
        return sql;
    }

    /**
     * 生成任务超时更新任务状态语句
     * 
     * @param taskId
     * @return
     */
    public static String createTimeoutTaskStatusUpdateSql(String taskId) {
        // Only the description changes here and RESULT is kept;
        // createTimeoutTaskFailStatusUpdateSql also sets RESULT=-1.
        String sql = "update dal_taskstatus_info set description='心跳超时,任务失效'" + " where TASKID='" + escape(taskId) + "'"
                + " and (RESULT=0 or RESULT=1)";
        return sql;
    }

    /**
     * 生成任务超时更新任务失败状态语句
     * 
     * @param taskId
     * @return
     */
    public static String createTimeoutTaskFailStatusUpdateSql(String taskId) {
        String sql = "update dal_taskstatus_info set RESULT=-1,description='心跳超时,任务失败'" + " where TASKID='" + escape(taskId)
                + "' and (RESULT=0 or RESULT=1)";
        return sql;
    }

    /**
     * 生成任务执行失败更新语句
     * 
     * @param taskId
     * @return
     */
    public static String createTaskStatusFailUpdateSql(String taskId) {
        String sql = "update dal_taskstatus_info set RESULT=-1"
                + " where TASKID='" + escape(taskId) + "' and (RESULT=0 or RESULT=1)";
        return sql;
    }

    /**
     * 生成任务状态数据更新语句(容器挂死)
     * 
     * @param taskId
     * @return
     */
    public static String createExeDownTaskStatusUpdateSql(String taskId) {
        String sql = "update dal_taskstatus_info set description='容器挂死,任务失效'" + " where TASKID='" + escape(taskId) + "'"
                + " and (RESULT=0 or RESULT=1)";
        return sql;
    }

    /**
     * 生成任务状态数据更新语句(容器挂死)
     * 
     * @param taskId
     * @param desc
     * @return
     */
    public static String createExeDownTaskFailStatusUpdateSql(String taskId, String desc) {
        // The description is supplied by the caller and escaped; the one-argument overload below
        // uses a fixed text instead.
        String sql = "update dal_taskstatus_info set RESULT=-1,description='" + escape(desc) + "'" + " where TASKID='" + escape(taskId) + "'"
                + " and (RESULT=0 or RESULT=1)";
        return sql;
    }

    /**
     * 生成任务状态数据更新语句(容器挂死)
     * 
     * @param taskId
     * @return
     */
    public static String createExeDownTaskFailStatusUpdateSql(String taskId) {
        String sql = "update dal_taskstatus_info set RESULT=-1,description='容器挂死,任务失效'" + " where TASKID='"
                + escape(taskId) + "' and (RESULT=0 or RESULT=1)";
        return sql;
    }

    /**
     * 生成执行控制挂死时的任务状态更新语句(只针对RESULT为0的记录)
     * 
     * @param mdId
     * @return
     */
    public static String createUpdateTaskStatusComSql(String mdId) {
        // Only RESULT=0 rows match, so this executor's rows at RESULT=1 stay untouched, unlike
        // createTaskStatusUpdateSql(String), which also covers 1.
        String sql = "update dal_taskstatus_info set RESULT=-1,description='执行控制挂死,任务失效'" + " where EXCUTOR_ID='"
                + escape(mdId) + "'" + " and RESULT=0";
        return sql;
    }

    /**
     * 生成容器挂死时的任务状态更新语句
     * 
     * @param mdId
     * @return
     */
    public static String createTaskStatusUpdateSql(String mdId) {
        String sql = "update dal_taskstatus_info set RESULT=-1,description='容器挂死，任务失败'"
                + " where EXCUTOR_ID='" + escape(mdId) + "' and (RESULT=0 or RESULT=1)";
        return sql;
    }

    /**
     * 生成任务状态删除语句
     * 
     * @param taskId
     * @return
     */
    public static String createTaskStatusDeleteSqlforTaskId(String taskId) {
        String sql = "delete from dal_taskstatus_info where TASKID='" + escape(taskId) + "'";
        return sql;
    }

    /**
     * 生成心跳删除语句
     * 
     * @param mdId
     * @return
     */
    public static String createDeleteHeartBeatSql(String mdId) {
        String sql = "delete from dal_heartbeat_info where MD_ID='" + escape(mdId) + "'";
        return sql;
    }

    /**
     * 生成任务信息存储语句
     * 
     * @param taskId
     * @param taskJson
     * @return
     */
    public static String createTaskInfoInsertSql(String taskId, String taskJson) {
        // The whole task JSON becomes one quoted literal, and escape doubles any single quotes
        // inside it.
        String sql = "insert into DAL_TASK_INFO (TASKID,TASK_JSON) values ('"
                + escape(taskId) + "', '" + escape(taskJson) + "')";
        return sql;
    }

    /**
     * 生成任务监控信息插入语句
     * 
     * @param taskId
     * @param flowName
     * @param flowInsName
     * @param flowType
     * @param sourceExe
     * @param sourceStartTime
     * @param destExe
     * @param changeTime
     * @param changeResult
     * @return
     */
    public static String createTaskMonitorInsertSql(String taskId, String flowName, String flowInsName, String flowType,
            String sourceExe,
            String sourceStartTime, String destExe, String changeTime, int changeResult) {
        // Every value except changeResult is quoted, including the two time parameters, which
        // arrive as already formatted strings.
        String sql = "insert into DAL_TASK_MONITOR(TASK_ID, FLOW_NAME,"
                + "FLOW_INS_NAME,FLOW_TYPE,SOURCE_EXECUTOR,"
                + "SOURCE_STARTTIME,DEST_EXECUTOR,CHANGE_TIME,"
                + "CHANGE_RESULT) values('"
                + escape(taskId) + "','" + escape(flowName) + "','" + escape(flowInsName) + "','"
                + escape(flowType) + "','" + escape(sourceExe) + "','" + escape(sourceStartTime)
                + "','" + escape(destExe) + "','" + escape(changeTime) + "',"
                + changeResult + ") ";
        return sql;
    }

    /**
     * 生成任务监控失败更新语句(源容器下CHANGE_RESULT为0的记录)
     * 
     * @param executorName
     * @return
     */
    public static String createTaskMonitorUpdateSql(String executorName) {
        String sql = "update DAL_TASK_MONITOR set CHANGE_RESULT=-1 " +
                "where SOURCE_EXECUTOR='" + escape(executorName) + "' and CHANGE_RESULT=0";
        return sql;
    }

    /**
     * 生成任务监控最新记录的目标容器及结果更新语句，未知驱动返回空串
     * 
     * @param taskId
     * @param executorName
     * @param changeResult
     * @return
     */
    public static String createTaskMonitorUpdateSql(String taskId, String executorName, int changeResult) {
        // The result stays empty unless the driver is HSQLDB or MySQL.
        String sql = "";
        if ("org.hsqldb.jdbc.JDBCDriver".equalsIgnoreCase(SqlUtil.getInstance().getConfDBDriver())) {
            // The filter matches every row of the task whose DEST_EXECUTOR equals that of its
            // newest row by TIME_STAMP, so all rows sharing that destination are updated together.
            sql = "update DAL_TASK_MONITOR set DEST_EXECUTOR='" + escape(executorName)
                    + "', CHANGE_RESULT=" + changeResult + " "
                    + "where TASK_ID='" + escape(taskId)
                    + "' and DEST_EXECUTOR=(select top 1 DEST_EXECUTOR FROM DAL_TASK_MONITOR where TASK_ID='" + escape(taskId) + "' order by TIME_STAMP desc)";
        } else if ("com.mysql.jdbc.Driver".equalsIgnoreCase(SqlUtil.getInstance().getConfDBDriver())) {
            // Uses the same derived-table wrapping as createTaskStatusStopSql so that MySQL
            // accepts a subquery on the table being updated.
            sql = "update DAL_TASK_MONITOR set DEST_EXECUTOR='" + escape(executorName)
                    + "', CHANGE_RESULT=" + changeResult + " "
                    + "where TASK_ID='" + escape(taskId)
                    + "' and DEST_EXECUTOR=(select a.DEST_EXECUTOR from (select DEST_EXECUTOR FROM DAL_TASK_MONITOR where TASK_ID='" + escape(taskId) + "' order by TIME_STAMP desc limit 1) a)";
        }
        return sql;
    }

    /**
     * 查询指定容器下TASKSTATUS表中正在执行的任务数量
     * 
     * @param executorId
     * @return
     */
    public static String querySpecifiedExecutorTaskNumberSql(String executorId) {
        StringBuffer sb = new StringBuffer();
        // Counts this executor's rows with RESULT=1 and returns the count in a column named
        // RECORD; the leading tab is part of the statement text.
        sb.append("\tSELECT COUNT(*) AS RECORD" +
                " FROM DAL_TASKSTATUS_INFO " +
                "WHERE EXCUTOR_ID = '" + escape(executorId) + "' AND RESULT = 1");
        return sb.toString();
    }

    /**
     * 查询指定容器配置的最大任务数量
     * 
     * @param executorId
     * @return
     */
    public static String querySpecifiedExecutorMaxTaskNumberSql(String executorId) {
        StringBuffer sb = new StringBuffer();
        // Returns the configured MAX_TASK_NUM under the alias MAXTASKNUMBER; an executor with no
        // configuration row gives an empty result set.
        sb.append("\tSELECT MAX_TASK_NUM AS MAXTASKNUMBER" +
                " FROM DAL_EXECUTOR_LOAD_CONF " +
                "WHERE EXCUTOR_ID = '" + escape(executorId) + "'");
        return sb.toString();
    }

    /**
     * 投递线程池监控信息
     */
    public static String insertDalThreadnumInfo(ThreadNumMsg msg) {
        StringBuffer sb = new StringBuffer();
        sb.append("insert into dal_threadnum_info(className,count,exeName,createMsgTime) values(");
        sb.append("'" + escape(msg.getClassName()) + "'" + ",");
        // count is appended without quotes, as a number.
        sb.append(msg.getCount() + ",");
        sb.append("'" + escape(msg.getExeName()) + "',");
        sb.append("'" + escape(msg.getCreateMsgTime()) + "'");
        sb.append(")");
        return sb.toString();
    }

    /**
     * 投递线程池监控信息（更新）
     */
    public static String updateDalThreadnumInfo(ThreadNumMsg msg) {
        StringBuffer sb = new StringBuffer();
        // A row is identified by className and exeName together, and only count and createMsgTime
        // change.
        sb.append("update dal_threadnum_info set count=");
        sb.append(msg.getCount() + ",createMsgTime=");
        sb.append("'" + escape(msg.getCreateMsgTime()) + "'");
        sb.append(" where className='" + escape(msg.getClassName()) + "' and ");
        sb.append("exeName='" + escape(msg.getExeName()) + "'");
        return sb.toString();
    }

    /**
     * 插入线程心跳监控信息
     */
    public static String insertThreadHeart(ThreadHeartTimeoutMsg msg) {
        StringBuffer sb = new StringBuffer();
        sb.append(
                "insert into dal_threadheartmonitor_info(threadName,exeName,lastHeartTime,createMsgTime) values(");
        sb.append("'" + escape(msg.getThreadName()) + "'" + ",");
        sb.append("'" + escape(msg.getExeName()) + "',");
        sb.append("'" + escape(msg.getLastHeartTime()) + "',");
        // A createMsgTime with visible content is quoted. A null is appended as the bare word
        // null, so the column receives SQL NULL rather than a string.
        if (StringUtils.isNotBlank(msg.getCreateMsgTime())) {
            sb.append("'" + escape(msg.getCreateMsgTime()) + "'");
        } else {
            sb.append(msg.getCreateMsgTime());
        }
        sb.append(")");
        return sb.toString();
    }

    /**
     * 更新线程心跳监控信息
     */
    public static String updateThreadHeart(ThreadHeartTimeoutMsg msg) {
        StringBuffer sb = new StringBuffer();
        // Only lastHeartTime changes; the row is identified by threadName together with exeName.
        sb.append("update dal_threadheartmonitor_info set lastHeartTime = ");
        sb.append("'" + escape(msg.getLastHeartTime()) + "' ");
        sb.append("where threadName='" + escape(msg.getThreadName()) + "' ");
        sb.append("and exeName='" + escape(msg.getExeName()) + "' ");
        return sb.toString();
    }

}

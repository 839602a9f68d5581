/*
 * Tracks subprocess JVMs on this node in two static maps keyed by task id: a JSON record holding
 * pid, taskID, workPath, flow_ins_id and lastStatusUpdateTime, and the TaskVO that started it.
 * Tasks are registered by addNewSubProcess and refreshed by updateSubProcessStatusTime. While
 * SubProStatusProcesser's flag is on, dispose runs a jps scan every cycle, parses matching lines
 * into a temporary map, and setTaskID2PidMap reconciles: tracked tasks absent from the scan are
 * reported with result -3 and dropped from both maps, and remaining tasks with no update for 8
 * minutes are reported with result -1. Reports are TaskStatusVO JSON put on StrDataStore's
 * SubProcessMonitorChannel, and every static method that touches the maps is synchronized on the
 * class.
 */
package com.welrarix.gframe.monitor;

import com.alibaba.fastjson.JSONObject;
import com.welrarix.gframe.common.DataProcessThread;
import com.welrarix.gframe.common.constant.SysEnvVar;
import com.welrarix.gframe.common.socketmq.data.StrDataStore;
import com.welrarix.gframe.executor.process.SubProStatusProcesser;
import com.welrarix.gframe.executor.process.zk.ZKUtil;
import com.welrarix.gframe.subprocess.api.LinuxCmdProcessStartInputParams;
import com.welrarix.gframe.subprocess.api.ProcessApi;
import com.welrarix.gframe.util.helper.SysHelper;
import com.welrarix.gframe.vo.TaskStatusVO;
import com.welrarix.gframe.vo.TaskVO;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SubProcessMonitor extends DataProcessThread {

    /**
     * Field names shared by every JSON record in taskID2PidMap and by the scan records built in
     * addTaskID2PidMap.
     */
    public static String pid_ = "pid";

    public static String taskID_ = "taskID";

    public static String workPath_ = "workPath";

    public static String lastStatusUpdateTime_ = "lastStatusUpdateTime";

    public static String flowInsID_ = "flow_ins_id";

    private static Log log = LogFactory.getFactory().getInstance(SubProcessMonitor.class);

    /**
     * Milliseconds that must pass after a successful scan before the next one.
     */
    private int cycle = 30000;

    /**
     * Records are stored as JSON strings, so every update parses the record, changes one field and
     * writes the string back.
     */
    private static Map<String, String> taskID2PidMap =
            new ConcurrentHashMap<String, String>();

    private static Map<String, TaskVO> taskID2TaskVOMap =
            new ConcurrentHashMap<String, TaskVO>();

    /**
     * Returns a copy, so callers can iterate it while other threads register or remove tasks.
     */
    public synchronized static List<TaskVO> getProcessTasks() {
        return new ArrayList<TaskVO>(taskID2TaskVOMap.values());
    }

    @Override
    public void dispose() {
        // -1 lets the first pass with the flag on scan at once.
        long lastTime = -1;
        while (isStart()) {
            // While the flag is off the loop only polls every 5 s; lastTime is kept, so a scan
            // runs as soon as the flag is on and the cycle has passed.
            if (!SubProStatusProcesser.getSubProcessTaskFlag()) {
                SysHelper.waitIt(this, 5000);
                continue;
            }
            try {
                // Between scans the loop wakes every 100 ms; because lastTime is set only after a
                // successful scan, a failed scan is retried after the 2 s wait below.
                if (lastTime >= 0
                        && (System.currentTimeMillis() - lastTime) <= cycle) {
                    SysHelper.waitIt(this, 100);
                    continue;
                }
                getSubTaskProcessPids();
                lastTime = System.currentTimeMillis();
            } catch (Exception e) {
                log.error("SubProcessMonitor get subProcess pid fail", e);
                SysHelper.waitIt(this, 2000);
            }
        }
    }

    /**
     * Writes a scanned process into the caller's temporary map; a later line with the same task id
     * replaces the earlier one, and only the presence of each key is used in reconciliation.
     */
    public static void addTaskID2PidMap(Map<String, String> taskID2PidMap_Temp,
            String pid, String taskID, String workPath, String flowInsID) {
        JSONObject json = new JSONObject();
        json.put(pid_, pid);
        json.put(taskID_, taskID);
        json.put(workPath_, workPath);
        json.put(lastStatusUpdateTime_, System.currentTimeMillis());
        json.put(flowInsID_, flowInsID);
        taskID2PidMap_Temp.put(taskID, json.toString());
    }

    /**
     * Registers only when no record exists, so a repeated call for the same task keeps the first
     * pid, timestamp and TaskVO; the timestamp is set to now so the heartbeat timeout counts from
     * registration.
     */
    public synchronized static void addNewSubProcess(TaskVO task,
            String subProcessPid, String workPath, String flowInsID) {
        String taskID = task.getTask_id();
        String jsonStr = taskID2PidMap.get(taskID);
        JSONObject jsonTemp = null;
        if (StringUtils.isBlank(jsonStr)) {
            jsonTemp = new JSONObject();
            jsonTemp.put(pid_, subProcessPid);
            jsonTemp.put(taskID_, taskID);
            jsonTemp.put(workPath_, workPath);
            jsonTemp.put(flowInsID_, flowInsID);
            jsonTemp.put(lastStatusUpdateTime_, System.currentTimeMillis());
            jsonStr = jsonTemp.toString();

            taskID2PidMap.put(taskID, jsonStr);
            taskID2TaskVOMap.put(taskID, task);
        }
    }

    /**
     * Removes from the record map only; the TaskVO map keeps its entry unless
     * removeTaskID2TaskVOMap is called too.
     */
    public synchronized static String removeTaskID2PidMap(String taskID) {
        return taskID2PidMap.remove(taskID);
    }

    public synchronized static TaskVO removeTaskID2TaskVOMap(String taskID) {
        return taskID2TaskVOMap.remove(taskID);
    }

    public synchronized static String getTaskID2PidMap(String taskID) {
        return taskID2PidMap.get(taskID);
    }

    /**
     * Parses every record and returns those whose flow_ins_id equals the argument; records with a
     * blank flow id never match, and the list is empty when none do.
     */
    public synchronized static List<String> getFlowInsID2PidMap(
            String flowInsID) {
        List<String> list = new ArrayList<String>();
        for (String jsonStr : taskID2PidMap.values()) {
            JSONObject json = JSONObject.parseObject(jsonStr);
            String jsonFlowInsID_ = json.getString(flowInsID_);
            if (StringUtils.isNotBlank(jsonFlowInsID_)
                    && jsonFlowInsID_.equals(flowInsID)) {
                list.add(jsonStr);
            }
        }
        return list;
    }


    /**
     * Replacing the timestamp restarts the timeout clock, so a task must then go 8 minutes without
     * another update to be reported; unknown task ids are ignored and parse errors are only
     * logged.
     */
    public synchronized static void updateSubProcessStatusTime(
            String taskID, long updateTime) {
        try {
            String jsonStr = taskID2PidMap.get(taskID);
            if (jsonStr != null) {
                JSONObject json = JSONObject.parseObject(jsonStr);
                json.put(lastStatusUpdateTime_, updateTime);
                taskID2PidMap.put(taskID, json.toString());
            }
        } catch (Exception e) {
            log.error("updateSubProcessStatusTime error ", e);
        }
    }

    // 8分钟没心跳就停掉子进程
    private static long subProcessTimeout = 1000l * 60 * 8;

    public synchronized static void setTaskID2PidMap(
            Map<String, String> taskID2PidMap_Temp) {
        // A tracked task counts as ended when the scan holds no non-blank record for it, so an
        // empty scan ends every tracked task.
        List<String> deleteList = new ArrayList<String>();
        for (String taskID : taskID2PidMap.keySet()) {
            String jsonStr = taskID2PidMap_Temp.get(taskID);
            if (StringUtils.isBlank(jsonStr)) {
                deleteList.add(taskID);
            }
        }
        for (String taskID : deleteList) {
            try {
                // The record is still present here, so the report carries its task and flow ids;
                // if sending fails the task is removed anyway and its report is not retried.
                sendSubProcessStatusVo(taskID2PidMap.get(taskID), "子进程异常结束",
                        -3);
                log.info("send subProcess status[" + taskID2PidMap.get(taskID)
                        + "] taskVo succ");
            } catch (Throwable e) {
                log.error(
                        "send subProcess status [" + taskID2PidMap.get(taskID)
                                + "] fail",
                        e);
            }
            taskID2PidMap.remove(taskID);
            taskID2TaskVOMap.remove(taskID);
        }

        deleteList.clear();
        // Callers pass a fresh map per scan and it is emptied once used.
        taskID2PidMap_Temp.clear();

        for (String taskID : taskID2PidMap.keySet()) {
            String jsonStr = null;
            try {
                jsonStr = taskID2PidMap.get(taskID);
                JSONObject json = JSONObject.parseObject(jsonStr);
                long lastStatusUpdateTime =
                        json.getLong(lastStatusUpdateTime_);
                // Example: last update at 10:00:00 and a check at 10:08:01 gives 481 000 ms, over
                // the 480 000 ms limit, so result -1 is sent; the record stays in the maps, so the
                // report repeats on each later scan until an update arrives or the process
                // disappears.
                if ((System.currentTimeMillis()
                        - lastStatusUpdateTime) > subProcessTimeout) {
                    sendSubProcessStatusVo(jsonStr, "子进程心跳超时,强制kill", -1);
                    log.info("send timeout subProcess[" + jsonStr
                            + "] taskVo succ");
                }
            } catch (Exception e) {
                log.error(
                        "kill timeout subProcess[" + jsonStr + "] fail", e);
            }
        }
    }

    /**
     * Builds a status for the recorded task and flow with the given result, this node's name as
     * executor and the current time; a blank record sends nothing.
     */
    private static void sendSubProcessStatusVo(String jsonStr,
            String description, int result) throws Exception {
        if (StringUtils.isBlank(jsonStr)) {
            return;
        }
        JSONObject json = JSONObject.parseObject(jsonStr);
        TaskStatusVO tv = new TaskStatusVO();
        tv.setTaskid(json.getString(taskID_));
        tv.setFlow_ins_id(json.getString(flowInsID_));
        tv.setResult(result);
        tv.setDescription(description);
        tv.setExcutor_id(ZKUtil.getCurrentNodeName());
        tv.setUpdate_time(System.currentTimeMillis());
        StrDataStore.getInstance().put(
                SubProStatusProcesser.SubProcessMonitorChannel, tv.toJson());
    }

    /**
     * Lists running JVMs with their arguments through bash, keeping only lines naming
     * SubProcessStartMain, then parses the captured output and reconciles the tracked maps with
     * it.
     */
    private void getSubTaskProcessPids() throws Exception {
        List<String> commandList = new ArrayList<String>();
        commandList.add("/bin/bash");
        commandList.add("-c");
        commandList.add("jps -v|grep 'SubProcessStartMain'");

        LinuxCmdProcessStartInputParams inputParams =
                new LinuxCmdProcessStartInputParams();
        inputParams.setCmdList(commandList);
        inputParams.setWorkPath(SysEnvVar.GFRAME_DIR_TEMP);

        ProcessApi processApi = new ProcessApi();
        processApi.startLinuxCmdLineProcess(inputParams);
        Map<String, String> taskID2PidMap_Temp =
                new HashMap<String, String>();
        parserJpsCmdResult(inputParams.getCmdResult(), taskID2PidMap_Temp);
        setTaskID2PidMap(taskID2PidMap_Temp);
        log.info(
                "Up to now,all SubProcessStartMain subProcess["
                        + taskID2PidMap.toString() + "]");
    }

    /**
     * A line matches only if it starts with a pid and then holds -DtaskID=, -DworkPath=,
     * -Dprogram.name= and a -Dnet option in that order; each group runs up to the last whitespace
     * before the next named option, so any options between them fall inside the group.
     */
    private Pattern pattern = Pattern.compile(
            "^(\\d+)\\s+.*-DtaskID=(.*)\\s+.*-DworkPath=(.*)\\s+.*-Dprogram.name=(.*)\\s+.*-Dnet.*");

    /**
     * A blank result returns with nothing parsed, which leaves the temporary map empty and makes
     * reconciliation end every tracked task.
     */
    private void parserJpsCmdResult(String cmdResult,
            Map<String, String> taskID2PidMap_Temp) {
        if (StringUtils.isBlank(cmdResult)) {
            return;
        }
        log.info("********\n" + cmdResult);
        BufferedReader br1 = null;
        StringReader sr = null;
        sr = new StringReader(cmdResult);
        br1 = new BufferedReader(sr);
        String line1 = null;
        try {
            while ((line1 = br1.readLine()) != null) {
            	if( line1 != null ) {
	                Matcher matcher = pattern.matcher(line1);
	                if (matcher.matches()) {
	                    String pid = matcher.group(1);
	                    String taskID = matcher.group(2);
	                    String workPath = matcher.group(3);
	                    String programName = matcher.group(4);
	                    // A blank field is only logged; the line is still recorded below.
	                    if (StringUtils.isBlank(pid) ||
	                            StringUtils.isBlank(taskID) ||
	                            StringUtils.isBlank(workPath) ||
	                            StringUtils.isBlank(programName)) {
	                        log.warn("parser [" + line1
	                                + "] fail,get pid/taskID/workPath/programName null");
	                    }
	                    // The flow id is the text after "<taskID>_" in the program name: taskID
	                    // 1517967292997AA43 in
	                    // "gframe_subprocess_1517967292997AA43_gcache3.0-1099" gives
	                    // "gcache3.0-1099". When "<taskID>_" is absent, indexOf gives -1 and the
	                    // cut starts at index taskID.length(); a name shorter than that throws,
	                    // which ends the scan and is logged by dispose.
	                    String flowInsID =
	                            programName.substring(programName.indexOf(taskID + "_")
	                                    + (taskID + "_").length());
	                    addTaskID2PidMap(taskID2PidMap_Temp, pid, taskID, workPath, flowInsID);
	                }
            	}
            }
        } catch (IOException e) {
            log.error("parserJpsCmdResult fail", e);
        } finally {
            try {
                sr.close();
                if (br1 != null) {
                    br1.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Standalone run of the flow id extraction on a sample; prints gcache3.0-1099.
     */
    public static void main(String[] args) {
        String taskID = "1517967292997AA43";
        String programName = "gframe_subprocess_1517967292997AA43_gcache3.0-1099";
        String flowInsID =
                programName.substring(programName.indexOf(taskID + "_") + (taskID + "_").length());
        System.out.println(flowInsID);
    }

}

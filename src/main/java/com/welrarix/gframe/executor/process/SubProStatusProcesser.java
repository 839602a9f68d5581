package com.welrarix.gframe.executor.process;

import com.alibaba.fastjson.JSONObject;
import com.welrarix.gframe.common.DataProcessThread;
import com.welrarix.gframe.common.dc.DCFactory;
import com.welrarix.gframe.common.dc.DCUtil;
import com.welrarix.gframe.common.dc.vo.node.CoreDataVO;
import com.welrarix.gframe.common.socketmq.data.StrDataStore;
import com.welrarix.gframe.monitor.SubProcessMonitor;
import com.welrarix.gframe.subprocess.api.ProcessApi;
import com.welrarix.gframe.subprocess.api.ProcessKillInputParams;
import com.welrarix.gframe.util.helper.SysHelper;
import com.welrarix.gframe.vo.TaskStatusVO;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SubProStatusProcesser extends DataProcessThread {
    protected static Log log = LogFactory.getFactory().getInstance(SubProStatusProcesser.class);

    public SubProStatusProcesser() {
    }

    private long sequence = 0;

    public static String SubProcessMonitorChannel = "REMOTE://SubProcessStatus";

    public static boolean getSubProcessTaskFlag() {
        DCUtil dcUtil = null;
        try {
            dcUtil = DCFactory.getDcUtil();
            CoreDataVO coreDataVO = dcUtil.getCoreData();
            // A missing or blank value means disabled. Boolean.valueOf gives true only for "true"
            // in any letter case, so "yes" or "1" also disable. Any failure reading the core data
            // returns false as well.
            String subProcessTaskFlag = (String) coreDataVO.getCfgAdvanced().get("SubProcessTaskFlag");
            if (!StringUtils.isNotBlank(subProcessTaskFlag)) {
                return false;
            }
            return Boolean.valueOf(subProcessTaskFlag);
        } catch (Exception e) {
            log.error("get SubProcessTaskFlag from zk /GFrame/Core fail", e);
        }
        return false;
    }


    @Override
    public void dispose() {
        // Holds the time of the last received message or of the last idle log. After 300000 ms
        // without a message one info line is logged and the clock resets, so the idle line appears
        // at most once per five minutes.
        long timeout = System.currentTimeMillis();
        while (isStart()) {
            if (!getSubProcessTaskFlag()) {
                // While the flag is off this loop does not read the channel, so no messages are
                // taken from it.
                SysHelper.waitIt(this, 1000 * 5);
                continue;
            }
            try {
                if (System.currentTimeMillis() - timeout > 1000 * 60 * 5) {
                    log.info("SubProStatusProcesser has no subProcess msg out of 5 mins");
                    timeout = System.currentTimeMillis();
                }
                // Only the first returned entry is processed per pass. An empty result waits 100
                // ms before polling again.
                List<String> jsonList = StrDataStore.getInstance().get(SubProcessMonitorChannel, 1);
                if (jsonList == null || jsonList.size() == 0) {
                    SysHelper.waitIt(this, 100);
                    continue;
                }
                log.debug(new StringBuilder("SubProStatusProcesser[").append(sequence).append("]get subProcess msg[")
                        .append(jsonList.get(0)).append("]").toString());
                timeout = System.currentTimeMillis();
                TaskStatusVO taskStatusVO = new TaskStatusVO();
                taskStatusVO.fromJson(jsonList.get(0));
                // The kill check runs before the -3/-4 rewrite. A subprocess that exited by itself
                // is therefore not killed, but its rewritten status is still treated as final
                // below.
                if (taskStatusVO.getResult() == -1 || taskStatusVO.getResult() == 2) {
                    try {
                        // A failed kill is only logged; the status is still forwarded and the maps
                        // are still cleared.
                        killSubProcess(taskStatusVO);
                        log.info(new StringBuilder("The taskID[").append(taskStatusVO.getTaskid()).append("] ")
                                .append("process task exe finish or exe exception ,kill the subProcess").toString());
                    } catch (Exception e) {
                        log.error(
                                new StringBuilder("kill process task[").append(jsonList.get(0)).append("]fail").toString(), e);
                    }
                }
                if (taskStatusVO.getResult() == -3) {
                    log.info(new StringBuilder("The taskID[").append(taskStatusVO.getTaskid()).append("] ")
                            .append("sub process task exe exception ,and which exit itself").toString());
                    taskStatusVO.setResult(-1);
                }

                if (taskStatusVO.getResult() == -4) {
                    log.info(new StringBuilder("The taskID[").append(taskStatusVO.getTaskid()).append("] ")
                            .append("sub process task exe finish ,and which exit itself").toString());
                    taskStatusVO.setResult(2);
                }

                // a running status is dropped once the task's pid entry is gone;
                // every other status is sent to the controller
                if (taskStatusVO.getResult() != 1 || SubProcessMonitor.getTaskID2PidMap(taskStatusVO.getTaskid()) != null) {
                    // The status is queued and its update time recorded before the final-result
                    // cleanup removes the task's pid and task entries.
                    TaskStatusSender.addTaskStatus(taskStatusVO);
                    SubProcessMonitor.updateSubProcessStatusTime(taskStatusVO.getTaskid(), taskStatusVO.getUpdate_time());
                    if (taskStatusVO.getResult() == -1 || taskStatusVO.getResult() == 2) {
                        SubProcessMonitor.removeTaskID2PidMap(taskStatusVO.getTaskid());
                        SubProcessMonitor.removeTaskID2TaskVOMap(taskStatusVO.getTaskid());
                    }
                }
            } catch (Exception e) {
                log.error("SubProStatusProcesser get subProcess msg fail", e);
                SysHelper.waitIt(this, 1000 * 2);
            }
        }

    }


    /**
     * There are two lookup paths. For any flow type other than execute, every pid record stored
     * under the flow instance id is killed; for the execute type, only the single record stored
     * under the task id is killed. A missing or empty record throws, and dispose logs that without
     * stopping the status from being sent.
     */
    public static void killSubProcess(TaskStatusVO taskStatusVO) throws Exception {
        if (!TaskStatusVO.execute_flow_type.equals(taskStatusVO.getFlowType())) {
            List<String> jsonStrList = SubProcessMonitor.getFlowInsID2PidMap(taskStatusVO.getFlow_ins_id());
            if (jsonStrList == null || jsonStrList.size() == 0) {

                throw new Exception(
                        new StringBuilder().append( TaskStatusVO.active_flow_type).append(" type,").append(SubProcessMonitor.flowInsID_).append("[")
                                .append(taskStatusVO.getFlow_ins_id()).append("] which its sub pids is not exist,give up kill it!")
                                .toString());
            }

            log.info(new StringBuilder("ready to exeKillSubProcess ").append(jsonStrList).toString());
            for (String jsonStr : jsonStrList) {
                log.info(new StringBuilder("start exeKillSubProcess[").append(jsonStr).append("]").toString());
                exeKillSubProcess(jsonStr);
                JSONObject json = JSONObject.parseObject(jsonStr);
                String taskID = json.getString(SubProcessMonitor.taskID_);
                // Each entry's taskID overwrites the status's task id, so with entries for t1 then
                // t2 the status ends up carrying t2. dispose then sends that status and clears the
                // maps for that id.
                taskStatusVO.setTaskid(taskID);
            }

        } else {
            String taskID = taskStatusVO.getTaskid();
            String jsonStr = SubProcessMonitor.getTaskID2PidMap(taskID);
            if (StringUtils.isBlank(jsonStr)) {
                throw new Exception(new StringBuilder().append( TaskStatusVO.execute_flow_type).append(" type,task [").append(taskID)
                        .append("] which its pid is not exist,give up kill it!").toString());
            }
            log.info(new StringBuilder("start exeKillSubProcess[").append(jsonStr).append("]").toString());
            exeKillSubProcess(jsonStr);
        }
    }


    /**
     * kill subProcess
     *
     * @param jsonStr
     * @throws Exception
     */
    private static void exeKillSubProcess(String jsonStr) throws Exception {
        // The recorded JSON must carry pid and workPath fields. A failure in ProcessApi propagates
        // to the caller and skips the success log.
        JSONObject json = JSONObject.parseObject(jsonStr);

        ProcessKillInputParams killInputParams = new ProcessKillInputParams();
        killInputParams.setProcessID(json.getString("pid"));
        killInputParams.setWorkPath(json.getString("workPath"));

        ProcessApi pa = new ProcessApi();
        pa.killProcess(killInputParams);
        log.info(new StringBuilder("exeKillSubProcess [").append(jsonStr).append("] succ").toString());
    }

    /**
     * Prints a sample of the pid record that exeKillSubProcess parses, with pid, taskID and
     * workPath fields.
     */
    public static void main(String[] args) {
        JSONObject json = new JSONObject();
        json.put("pid", "1111111");
        json.put("taskID", "aaaaaaaa");
        json.put("workPath", "/opt/gcp/gframe1");
        System.out.println(json.toString());
    }

}

/*
 * Console consistency check between the tasks that exe nodes hold and the task rows in the
 * database, run as three passes that share one JDBC Statement. The first pass fetches each exe
 * node's task map through "/task/getAllTasks" and stores its task ids in the static nodeTaskIds
 * map. It then lists tasks that have no dal_taskstatus_info row. The second pass lists stale rows
 * with result 0 or 1 whose executor does not hold the task, and it relies on nodeTaskIds from the
 * first pass. The third pass lists active flow instances whose first joined row is not result 1 or
 * 2.
 */
package com.welrarix.gframe.common.debug;

import com.welrarix.gframe.common.socketapi.client.SocketApi;
import com.welrarix.util.cmdLine.CmdAgent;
import com.welrarix.util.cmdLine.CmdContext;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ConsTaskCheck implements CmdAgent {

    /**
     * This map is static, so its entries outlive a single process call. A node's entry is replaced
     * only when its task map is fetched and parsed; a node that fails keeps whatever an earlier
     * run stored.
     */
    private static Map<String, String[]> nodeTaskIds = new HashMap<>();

    @Override
    public void process(String CmdParamStr, CmdContext context)
            throws Exception {

        // existInDB also borrows this Statement's Connection for its prepared queries.
        Statement stmt = Debug.getDBConnection().createStatement();

        findGarbageTaskInExecutors(stmt);

        // This pass must run after findGarbageTaskInExecutors, because existInExecutor reads the
        // nodeTaskIds it fills.
        findGarbageTaskInMysql(stmt);

        findAbnormalStandingTask(stmt);

        stmt.close();
    }

    /**
     * Holds rows of the form "node | taskid | flow_ins_id | policy_type | task_time" from the
     * executor pass; nothing in this class clears it.
     */
    private List<String> garbageTasks = new ArrayList<>();

    private void findGarbageTaskInExecutors(Statement stmt) {
        System.out.printf("check garbage task in executors ... ");
        List<String> executors = Debug.getExecNodeNames();
        Collections.sort(executors);
        boolean errorFlag = false;
        for (String node : executors) {
            try {
                SocketApi api = Debug.getExeNodeApiByName(node);
                String ret = api.sendRequest("/task/getAllTasks", "");
                JSONObject json = new JSONObject(ret);
                // getNames returns null for an empty JSON object. The empty array keeps a
                // task-less executor recorded in nodeTaskIds, so its database rows count as
                // missing (0) rather than unknown (-1).
                String[] taskids = JSONObject.getNames(json);
                if (taskids == null)
                    taskids = new String[0];
                nodeTaskIds.put(node, taskids);
                for (String taskid : taskids) {
                    // This runs one database query per task id. Only tasks without a row have
                    // their detail read, and each map value is itself a JSON string, which is why
                    // a second JSONObject is built.
                    if (!existInDB(taskid, stmt)) {
                        String val = json.getString(taskid);
                        JSONObject task = new JSONObject(val);
                        String taskTime = task.getString("task_time");
                        String policyType = task.getString("policy_type");
                        String flowInsId = task.getString("flow_ins_id");
                        garbageTasks.add(String.format("%s | %s | %s | %s | %s",
                                node, taskid, flowInsId, policyType, taskTime));


                    }
                }

            } catch (Exception e) {
                // This catch covers request, JSON and database errors for one node, and the loop
                // then moves on to the next node.
                System.out.printf("\nConnect to node(%s) error !, %s \n", node, e.toString());
            }
        }

        if (garbageTasks.size() > 0) {
            System.out.printf("\n");
            System.out.println("  executorName | task_id  | flow_ins_id | policy_type | task_time ");
            for (String taskInfo : garbageTasks) {
                System.out.printf("  %s \n", taskInfo);
            }
        } else {
            if (!errorFlag)
                System.out.printf("ok \n");
        }
    }

    /**
     * The task id is bound as a parameter on a PreparedStatement from the shared Connection. The
     * method returns true when at least one row matches.
     */
    private boolean existInDB(String taskid, Statement stmt) throws SQLException {
        boolean exist = false;
        String sql = "select 1 from dal_taskstatus_info where taskid = ?";
        try (PreparedStatement ps = stmt.getConnection().prepareStatement(sql)) {
            ps.setString(1, taskid);
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                exist = true;
            }
            rs.close();
        }
        return exist;
    }


    /**
     * Joins each distinct active instance to its task_orient row and to its active status rows,
     * then reports each instance once, from the first row met for it.
     */
    private void findAbnormalStandingTask(Statement stmt) throws SQLException {
        System.out.printf("\ncheck abnormal standing flow ... ");
        String sql = "select  a.instanceid, b.type,b.destname ," +
                "c.update_time, c.description ,c.result " +
                "from ( select distinct instanceid from dal_instance_info where flow_type = 'active' ) as a" +
                "       left join task_orient as b on a.instanceid = b.instanceid      " +
                "left join (  select flow_ins_id, update_time, description,result" +
                "                   from dal_taskstatus_info where flow_type = 'active' ) as c" +
                "           on a.instanceid = c.flow_ins_id   " +
                "order by b.type,b.destname , a.instanceid, c.update_time desc ";
        ResultSet rs = stmt.executeQuery(sql);
        List<String> flowInsIds = new ArrayList<>();
        int n = 0;
        while (rs.next()) {
            String flowInsId = rs.getString(1);
            // rows are ordered by update_time desc, so only the latest state of each instance counts
            if (flowInsIds.contains(flowInsId))
                continue;
            // The id is recorded before the result filter below. So an instance whose first row is
            // skipped for result 1 or 2 is never reconsidered from an older row.
            flowInsIds.add(flowInsId);

            String destName, upd_time, desc, type;

            type = rs.getString(2);
            // A null type means the left join found no task_orient row, and the instance shows as
            // noOrient. For a "group" type, a destname of g1 shows as "Group: g1".
            if (type != null) {
                destName = rs.getString(3);
                if (type.equals("group")) {
                    destName = "Group: " + destName;
                }
            } else {
                destName = "noOrient";
            }

            upd_time = rs.getString(4);
            // A null update_time means no active status row was joined, so the instance is
            // reported as never started.
            if (upd_time != null) {
                String result = rs.getString(6);
                if (result.equals("1") || result.equals("2"))
                    continue;
                desc = rs.getString(5);
                // Keeps the first 19 characters of the timestamp string; a shorter value makes
                // substring throw StringIndexOutOfBoundsException.
                upd_time = upd_time.substring(0, 19);
            } else {
                desc = "Never startup!";
                upd_time = " ";
            }
            // The header prints only before the first reported instance, so a run with nothing to
            // report shows just "ok".
            if (n == 0) {
                System.out.printf("\n");
                System.out.printf("  %s | %s | %s | %s\n",
                        "Task-Orient     ",
                        "Flow-Instance-ID   ",
                        "State-desc",
                        "Update-Time   "
                );
            }
            System.out.printf("  %s | %s | %s | %s \n",
                    destName, flowInsId, desc, upd_time);
            n++;
        }

        rs.close();

        if (n > 0) {
            System.out.printf("Total %d abnormal standing flow instances !\n", n);
        } else {
            System.out.printf("ok \n");
        }
    }


    /**
     * Selects rows with result 0 or 1 whose time_stamp is more than 30 minutes before the
     * database's now(), ordered by excutor_id. Each row is checked against nodeTaskIds, and the
     * unmatched rows are printed in a table.
     */
    public static void findGarbageTaskInMysql(Statement stmt) throws Exception {
        System.out.printf("\ncheck garbage task in mysql ... ");
        List<String> garbageTaskMap = new ArrayList<>();
        ResultSet rs = stmt.executeQuery(
                "select * from dal_taskstatus_info where result in( 0, 1) " +
                        " and time_stamp < DATE_SUB(now(), interval 30 minute) order by excutor_id ");
        while (rs.next()) {
            String taskid = rs.getString("taskid");
            String nodeName = rs.getString("excutor_id");
            String flowInsId = rs.getString("flow_ins_id");
            String flowType = rs.getString("flow_type");
            String updTime = rs.getString("update_time").substring(0, 19);
            int retVal = existInExecutor(nodeName, taskid);
            // Both an unknown executor (-1) and a missing task (0) count as garbage. So every
            // stale row of an exe node whose task map was never fetched, in this run or an earlier
            // one, is listed.
            if (retVal <= 0) {
                garbageTaskMap.add(String.format("%s | %s | %s | %s | %s ",
                        nodeName, taskid, flowInsId, flowType, updTime));
            }

        }
        rs.close();

        if (garbageTaskMap.size() > 0) {
            System.out.printf("\n");
            System.out.println("  executorName | task_id  | flow_ins_id | flow_type | update_time ");
            for (String info : garbageTaskMap) {
                System.out.printf("  %s \n", info);
            }
        } else {
            System.out.printf("ok \n");
        }
    }

    // returns -1 if the executor's task list is unknown, 1 if the task is present, 0 otherwise
    private static int existInExecutor(String nodeName, String taskid) throws Exception {
        // The excutor_id value from the database must equal, character for character, the node
        // name used as the key in the first pass.
        String[] taskids = nodeTaskIds.get(nodeName);
        if (taskids == null)
            return -1;
        for (String task_id : taskids) {
            if (task_id.equals(taskid))
                return 1;
        }
        return 0;
    }

}

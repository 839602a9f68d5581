/*
 * Traces one task id across the cluster's logs. srchLogFromRemote first reads the task's executor
 * node and policy id from the dal_taskstatus_info table. It then searches every controller node's
 * log for the policy id and the task id, and finally searches the executor's log for the task id.
 * parseLogRec turns the returned lines into LogRec objects, drops known noise and shortens bodies
 * through mkSimpleBody. process prints the result grouped by node and date. The records for each
 * task id are cached in this instance, so later calls can reprint them without another search.
 */
package com.welrarix.gframe.common.debug;

import com.welrarix.gframe.common.socketapi.client.SocketApi;
import com.welrarix.gframe.vo.TaskVO;
import com.welrarix.util.cmdLine.CmdAgent;
import com.welrarix.util.cmdLine.CmdContext;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.Options;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConsTraceTask implements CmdAgent
{

    /**
     * Maps each task id to the records of its last search. Entries are only added or replaced,
     * never removed, and a call without -a reuses the stored list.
     */
    private Map<String, List<LogRec>> taskLogRecMap = new HashMap<String, List<LogRec>>();


    public String usage()
    {
        StringBuffer sb = new StringBuffer();
        sb.append("Usage: \n  tracetask -t <task_id>  [-d <lineNum>] [-a <afterLines>]\n\n");
        sb.append("Definitions:\n");
        sb.append("  <task_id>     task_id  , case sensitive \n");
        sb.append("  <lineNum>     optional, display detail info for <lineNum> line , \n");
        sb.append("                lineNum=1,2,...n,  all \n");
        sb.append("  <afterNum>    optional, append <afterNum> lines for each matched line when searching\n\n");
        sb.append("Example:\n");
        sb.append("  tracetask -t 1537433061981AA7_20180920164421 -d all -a 10\n");
        return sb.toString();
    }


    @Override
    public void process(String CmdParamStr, CmdContext context) throws Exception
    {
        // Arguments are split on runs of whitespace, so no option value can contain a space.
        String args[] = CmdParamStr.split("\\s+");

        Options opts = new Options();
        opts.addOption("t", true, "task_id");
        opts.addOption("d", true, "display detail info with that line");
        opts.addOption("a", true, "set num-of-lines after match ");

        CommandLineParser parser = new BasicParser();
        CommandLine cl = parser.parse(opts, args);

        if (!cl.hasOption("t") || cl.getOptionValue("t") == null)
        {
            System.out.println(usage());
            return;
        }
        String task_id = cl.getOptionValue("t");
        String detail = cl.getOptionValue("d");
        String afterStr = cl.getOptionValue("a");

        List<LogRec> records = taskLogRecMap.get(task_id);
        // A new search runs when the task has no cached list or when -a is given. For example,
        // after "-t X", a following "-t X -d 4" reuses the same list, so record 4 is the same line
        // as before.
        if (records == null || afterStr != null)
        {
            int afterNum = 10;
            if (afterStr != null)
            {
                afterNum = Integer.valueOf(afterStr);
            }
            records = srchLogFromRemote(task_id, afterNum);
            taskLogRecMap.put(task_id, records);
        }
        String curNodeName = "";
        String curDate = "";
        for (int i = 0; i < records.size(); i++)
        {
            LogRec rec = records.get(i);
            String nodeName = rec.getNodeName();
            String date = rec.getDate();
            if (!nodeName.equals(curNodeName) || !date.equals(curDate))
            {
                System.out.println("\nNodeName: " + nodeName + " Date: " + date);
                curNodeName = nodeName;
                curDate = date;
            }
            String body = rec.getSimpleBody();
            if (detail != null)
            {
                if (detail.equalsIgnoreCase("all"))
                {
                    body = rec.getOrgBody();
                } else if (detail.equals((i + 1) + ""))
                {
                    body = rec.getOrgBody();
                } else
                {
                    continue;
                }
            }
            // Only the time part is printed, because the date is already shown in the group
            // header.
            System.out.printf("[%2d]%s|%s|%s|%s\n", (i + 1), rec.getSimpleTimestamp(), rec.getThreadName(), rec.getClassName(), body);
        }
    }


    /**
     * If several table rows match, the last row read supplies the executor and policy id. Search
     * errors are printed per node rather than thrown, so the returned list holds whatever was
     * gathered.
     */
    private List<LogRec> srchLogFromRemote(String task_id, int afterNum) throws Exception
    {
        String nodeName = null;
        String policy_id = null;

        String sql = "select * from dal_taskstatus_info where  taskid = ?";
        PreparedStatement stmt = Debug.getDBConnection().prepareStatement(sql);
        stmt.setString(1, task_id);
        ResultSet rs = stmt.executeQuery();
        while (rs.next())
        {
            nodeName = rs.getString("excutor_id");
            policy_id = rs.getString("POLICYID");
        }
        rs.close();
        stmt.close();

        // The policy request below shares this same excludes array.
        JSONObject srchTaskJson = new JSONObject();
        JSONArray includeTaskArr = new JSONArray();
        includeTaskArr.put(task_id);
        JSONArray excludeJsonArr = new JSONArray();
        excludeJsonArr.put("DQ_BaseDP");
        excludeJsonArr.put("DataCenterProcesser");
        excludeJsonArr.put("flowLogRequest");
        excludeJsonArr.put("com.welrarix.gframe.element");
        excludeJsonArr.put("com.welrarix.gcache");
        excludeJsonArr.put("org.apache.hadoop");
        srchTaskJson.put("includes", includeTaskArr);
        srchTaskJson.put("excludes", excludeJsonArr);
        srchTaskJson.put("afterNum", afterNum);


        JSONObject srchPolicyJson = new JSONObject();
        JSONArray includePolicyArr = new JSONArray();
        // The policy request is filled, and later sent, only when a policy id was found.
        if (policy_id != null)
        {
            includePolicyArr.put(policy_id);
            srchPolicyJson.put("includes", includePolicyArr);
            srchPolicyJson.put("excludes", excludeJsonArr);
            srchPolicyJson.put("afterNum", afterNum);
        }

        List<LogRec> records = new ArrayList<LogRec>();
        // For each controller node, policy matches are parsed first and their raw lines collected.
        // The task search then skips identical lines, so a line matching both searches appears
        // once. The records end up ordered per controller (policy lines, then task lines), with
        // the executor's lines last.
        List<String> nodeNames = Debug.getConNodeNames();
        for (String node : nodeNames)
        {
            SocketApi api = Debug.getConNodeApiByName(node);
            try
            {
                HashSet<String> policyLines = new HashSet<String>();
                if (policy_id != null)
                {
                    String ret = api.sendRequest("/cmd/srchAllLog", srchPolicyJson.toString());
                    parseLogRec(node, ret, records, task_id, policyLines, true);
                }

                String ret = api.sendRequest("/cmd/srchAllLog", srchTaskJson.toString());
                parseLogRec(node, ret, records, task_id, policyLines, false);
                // The set is cleared for each node, so a line from one controller never suppresses
                // another controller's line.
                policyLines.clear();
            } catch (Exception e)
            {
                e.printStackTrace();
                System.out.printf("Node: %s  -> traceTask  failed! ,error: %s \n", node, e.toString());
            }
        }


        // The executor is searched only when the table named one and an API is found for that
        // name; otherwise it is skipped silently.
        if (nodeName != null)
        {
            SocketApi api = Debug.getExeNodeApiByName(nodeName);
            if (api != null)
            {
                try
                {
                    String ret = api.sendRequest("/cmd/srchAllLog", srchTaskJson.toString());
                    // A fresh empty set is passed, so no lines are skipped as duplicates here.
                    parseLogRec(nodeName, ret, records, task_id, new HashSet<String>(), false);
                } catch (Exception e)
                {
                    e.printStackTrace();
                    System.out.printf("Node: %s  -> traceTask  failed! ,error: %s \n", nodeName, e.toString());
                }
            }
        }
        return records;
    }

    /**
     * Parses lines the same way as the single-node search, and adds thread renaming and noise
     * filters. The two counters are local, so their thresholds restart for each response.
     */
    private void parseLogRec(String nodeName, String logBuffer, List<LogRec> records, String task_id, HashSet<String> policyLines, boolean isPolicy) throws JSONException
    {

        int StatusProcThreadNum = 0;
        int TaskStatusSenderNum = 0;
        JSONArray jsonArr = new JSONArray(logBuffer);
        for (int i = 0; i < jsonArr.length(); i++)
        {
            String line = jsonArr.getString(i);

            // Duplicate checks compare raw line text before any parsing. A policy line is recorded
            // even if a filter below then drops it.
            if (isPolicy)
            {
                policyLines.add(line);
            } else if (policyLines.contains(line))
            {
                continue;
            }

            LogRec rec = new LogRec();
            rec.setNodeName(nodeName);
            boolean isError = false;
            if (line.startsWith("[ERROR]"))
            {
                isError = true;
            }
            int right = line.indexOf(']');
            line = line.substring(right + 1).trim();

            right = line.indexOf(']');
            String timestampStr = line.substring(1, right);
            rec.setTimestamp(timestampStr);

            line = line.substring(right + 1).trim();
            right = getTopRightPos(line, '[', ']');
            String threadName = line.substring(1, right);
            // A thread named exactly as the task becomes "Worker", and ExecutorDispatcher threads
            // lose their suffix. This keeps the column short and lets the Worker filter below
            // apply.
            if (threadName.equals(task_id))
            {
                threadName = "Worker";
            } else if (threadName.startsWith("ExecutorDispatcher"))
            {
                threadName = "ExecutorDispatcher";
            }
            rec.setThreadName(threadName);

            line = line.substring(right + 1).trim();
            right = line.indexOf(']');
            String className = line.substring(1, right);
            int pos = className.lastIndexOf('.');
            if (pos != -1)
            {
                className = className.substring(pos + 1);
            }
            rec.setClassName(className);
            String body = line.substring(right + 4).trim();
            if (body.startsWith("[") && body.endsWith("]"))
            {
                body = body.substring(1, body.length() - 1);
            }
            rec.setOrgBody(body);

            // Each filter below drops a record that is already built by simply not adding it.
            if (threadName.equals("LogCleanAndCompressThread")) continue;
            if (threadName.contains("JsonClientOperator")) continue;
            if (threadName.startsWith("print")) continue;
            if (threadName.equals("StatusProcThread"))
            {
                StatusProcThreadNum++;
                if (StatusProcThreadNum > 20)
                {
                    if (className.equals("SqlExecuteImmediateUtil"))
                    {
                        continue;
                    }
                    if (body.contains("result=1"))
                    {
                        continue;
                    }
                }
            }
            // Same scheme with a threshold of 5, where only result=1 bodies are dropped.
            if (threadName.equals("TaskStatusSender"))
            {
                TaskStatusSenderNum++;
                if (TaskStatusSenderNum > 5)
                {
                    if (body.contains("result=1"))
                    {
                        continue;
                    }
                }
            }
            if (className.equals("JsonQueueClient")) continue;
            if (className.equals("Request")) continue;
            if (className.equals("ImmediateInteractive")) continue;
            if (className.startsWith("com.welrarix.gcache")) continue;
            if (threadName.equals("Worker"))
            {
                // Worker lines containing this marker text are dropped.
                if (body.indexOf("流程参数变量[") != -1)
                {
                    continue;
                }
            }
            if (isError)
            {
                rec.setSimpleBody(body);
                records.add(rec);
            } else
            {
                rec.setSimpleBody(mkSimpleBody(threadName, className, task_id, body));
                records.add(rec);
            }
        }
    }


    /**
     * Same cases as the single-node shortener. In the brace case and in the fall-through case,
     * every occurrence of the task id is also removed: "start <id> ok" becomes "start  ok". The
     * sql, insert and JarLoaderUtil cases return without that removal.
     */
    private String mkSimpleBody(String threadName, String className, String task_id, String body) throws JSONException
    {
        int left = body.indexOf('{');
        int right = -1;

        if (left != -1)
        {
            right = getTopRightPos(body, '{', '}');
        }
        if (left != -1 && right != -1)
        {
            String jsonStr = body.substring(left, right + 1);
            StringBuilder sb = new StringBuilder();
            if (jsonStr.contains("TaskStatusVO"))
            {
                JSONObject taskstatus = new JSONObject(jsonStr);
                sb.append(" result=").append(taskstatus.getString("result"));
                sb.append(" ; desc=").append(taskstatus.getString("description"));
            } else if (jsonStr.contains("TaskVO"))
            {
                TaskVO task = new TaskVO();
                task.fromJson(jsonStr);
                sb.append(" TaskVO ");
                sb.append("policyType=").append(task.getPolicyvo().getPolicy_type());
                sb.append(" action=").append(task.getPolicyvo().getAction()).append(" ");
            }
            body = body.substring(0, left) + sb.toString() + body.substring(right + 1);
            return body.replace(task_id, "");
        }
        int sqlPos = body.indexOf("sql--");
        if (sqlPos != -1)
        {
            return body.substring(0, sqlPos);
        }
        sqlPos = body.indexOf("[insert into dal_taskstatus_info");
        if (sqlPos != -1)
        {
            right = getTopRightPos(body, '[', ']');
            return body.substring(0, sqlPos) + " " + body.substring(right + 1);
        }
        if (className.equals("JarLoaderUtil"))
        {
            int atPos = body.indexOf("version=");
            if (atPos != -1)
            {
                return body.substring(0, atPos);
            }
        }
        return body.replace(task_id, "");
    }

    // Index of the first closing char found at nesting depth one or less, or -1
    private int getTopRightPos(String line, char lChar, char rChar)
    {
        char chs[] = line.toCharArray();
        int level = 0;
        for (int i = 0; i < chs.length; i++)
        {
            char ch = chs[i];
            if (ch == lChar)
            {
                level++;
            } else if (ch == rChar)
            {
                // A closing char at depth zero also returns, so "a]b" gives 1, and "[x[y]]" closes
                // at index 5.
                if (level <= 1)
                {
                    return i;
                }
                level--;
            }
        }
        return -1;
    }

    /**
     * One parsed log line, bound to its ConsTraceTask instance. parseLogRec sets every field
     * except dupTimes, and the thread name may already be renamed.
     */
    public class LogRec
    {
        private String nodeName;
        private String timestamp;
        private String threadName;
        private String className;
        private String orgBody;
        private String simpleBody;
        private int dupTimes = 0;

        public LogRec()
        {
        }

        public String getNodeName()
        {
            return nodeName;
        }

        public void setNodeName(String nodeName)
        {
            this.nodeName = nodeName;
        }

        public String getTimestamp()
        {
            return timestamp;
        }

        /**
         * First ten characters of the timestamp: "2018-09-20 16:44:21,5" gives 2018-09-20.
         */
        public String getDate()
        {
            return timestamp.substring(0, 10);
        }

        /**
         * Everything from index 11 on: in the example above, 16:44:21,5.
         */
        public String getSimpleTimestamp()
        {
            return timestamp.substring(11);
        }

        public void setTimestamp(String timestamp)
        {
            this.timestamp = timestamp;
        }

        public String getThreadName()
        {
            return threadName;
        }

        public void setThreadName(String threadName)
        {
            this.threadName = threadName;
        }

        public String getClassName()
        {
            return className;
        }

        public void setClassName(String className)
        {
            this.className = className;
        }

        public String getOrgBody()
        {
            return orgBody;
        }

        public void setOrgBody(String orgBody)
        {
            this.orgBody = orgBody;
        }

        public String getSimpleBody()
        {
            return simpleBody;
        }

        public void setSimpleBody(String simpleBody)
        {
            this.simpleBody = simpleBody;
        }

        public int getDupTimes()
        {
            return dupTimes;
        }

        public void setDupTimes(int dupTimes)
        {
            this.dupTimes = dupTimes;
        }
    }
}

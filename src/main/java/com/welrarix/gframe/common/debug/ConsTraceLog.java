/*
 * Searches the log of one named node for a key word and prints the matching lines in a compact
 * form. process reads the options and calls srchLogFromRemote, which builds a JSON search request,
 * finds the node's SocketApi and sends the request to "/cmd/srchAllLog". parseLogRec splits each
 * returned line into a LogRec, and mkSimpleBody shortens its body. process then prints the records
 * in order, with a header each time the node or date changes. getTopRightPos is the bracket
 * matcher used by both parsing steps, and nothing is kept between calls.
 */
package com.welrarix.gframe.common.debug;

import com.welrarix.gframe.common.socketapi.client.SocketApi;
import com.welrarix.gframe.common.socketapi.server.ApiHandlerCmd;
import com.welrarix.gframe.vo.TaskVO;
import com.welrarix.util.cmdLine.CmdAgent;
import com.welrarix.util.cmdLine.CmdContext;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.Options;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConsTraceLog implements CmdAgent
{
    /**
     * Text printed when either required option is missing; it also documents the accepted start
     * time forms.
     */
    public String usage()
    {
        StringBuffer sb = new StringBuffer();
        sb.append("Usage: \n  tracelog -n <nodeName> -k <srchKey> [-s <startTime>] [-d <lineNum>] [-a <afterLines>]\n\n");
        sb.append("Definitions:\n");
        sb.append("  <nodeName>    node name at zookeeper for executor or controller \n");
        sb.append("  <srchKey>     search key word , case sensitive \n");
        sb.append("  <startTime>   optional, search start time  \n");
        sb.append("  <lineNum>     optional, display detail info for <lineNum> line , \n");
        sb.append("                lineNum=1,2,...n,  all \n");
        sb.append("  <afterNum>    optional, append <afterNum> lines for each matched line when searching\n\n");
        sb.append("Example:\n");
        sb.append("  tracelog -n con_192.168.2.132_5555 -k ERROR -s \"2018-09-21 10:00:00\" -d all -a 10\n");
        return sb.toString();
    }


    @Override
    public void process(String CmdParamStr, CmdContext context) throws Exception
    {
        // The parameter string is tokenized by ApiHandlerCmd.split and turned into an array for
        // the commons-cli parser.
        List<String> argList = ApiHandlerCmd.split(CmdParamStr);
        String args[] = argList.toArray(new String[argList.size()]);

        Options opts = new Options();
        opts.addOption("n", true, "nodeName");
        opts.addOption("k", true, "search key");
        opts.addOption("s", true, "startTime ");
        opts.addOption("d", true, "display detail info with that line");
        opts.addOption("a", true, "set num-of-lines after match ,default=10 ");

        CommandLineParser parser = new BasicParser();
        CommandLine cl = parser.parse(opts, args);
        // Both -n and -k must carry a value; otherwise only the usage text is printed and no
        // request is sent.
        if (!cl.hasOption("n") || cl.getOptionValue("n") == null || !cl.hasOption("k") || cl.getOptionValue("k") == null)
        {
            System.out.println(usage());
            return;
        }
        // With no -d every record is printed with its shortened body. With -d all every record is
        // printed with its original body. With -d N only record N (1-based) is printed, with its
        // original body; for example, -d 3 prints just the line labelled [ 3].
        String detail = cl.getOptionValue("d");
        List<LogRec> records = srchLogFromRemote(cl);

        // Both start empty, so the first record always gets a header, because getDate returns ten
        // characters.
        String curNodeName = "";
        String curDate = "";
        for (int i = 0; i < records.size(); i++)
        {
            LogRec rec = records.get(i);
            String nodeName = rec.getNodeName();
            String date = rec.getDate();
            // Every record here carries the requested node name, so in practice a new header marks
            // a change of date.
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
            // The full timestamp is printed, including its date part.
            System.out.printf("[%2d]%s|%s|%s|%s\n", (i + 1), rec.getTimestamp(), rec.getThreadName(), rec.getClassName(), body);
        }
    }


    /**
     * Builds the request from the options, resolves the node and returns the parsed records. A bad
     * date format or an unknown node throws. A failure while sending or parsing is only printed,
     * and the records gathered so far are returned, possibly none.
     */
    private List<LogRec> srchLogFromRemote(CommandLine cl) throws Exception
    {
        String nodeName = cl.getOptionValue("n");
        String srchKey = cl.getOptionValue("k");
        String startTime = cl.getOptionValue("s");
        String afterStr = cl.getOptionValue("a");
        // Ten trailing lines per match unless -a is given; a non-numeric -a throws
        // NumberFormatException.
        int afterNum = 10;
        if (afterStr != null)
        {
            afterNum = Integer.valueOf(afterStr);
        }

        // The request holds the key under "includes", a fixed list of strings under "excludes",
        // and the trailing line count under "afterNum".
        JSONObject srchJson = new JSONObject();
        JSONArray includeTaskArr = new JSONArray();
        includeTaskArr.put(srchKey);
        JSONArray excludeJsonArr = new JSONArray();
        excludeJsonArr.put("flowLogRequest");
        excludeJsonArr.put("com.welrarix.gframe.element");
        excludeJsonArr.put("com.welrarix.gcache");
        excludeJsonArr.put("org.apache.hadoop");
        srchJson.put("includes", includeTaskArr);
        srchJson.put("excludes", excludeJsonArr);
        srchJson.put("afterNum", afterNum);
        if (startTime != null)
        {

            // One pair of surrounding double quotes is removed after trimming, so "\"2018-09-21
            // 10:00:00\"" becomes 2018-09-21 10:00:00.
            startTime = startTime.trim();
            if (startTime.startsWith("\"") && startTime.endsWith("\""))
            {
                startTime = startTime.substring(1, startTime.length() - 1).trim();
            }

            // Only two shapes are accepted, checked by digit count alone. A bare date gets
            // midnight appended, so 2018-09-21 is sent as 2018-09-21 00:00:00.
            if (startTime.matches("^\\d{4}-\\d{2}-\\d{2} \\d{2}\\:\\d{2}\\:\\d{2}$"))
            {
                srchJson.put("startTime", startTime);
            } else if (startTime.matches("^\\d{4}-\\d{2}-\\d{2}$"))
            {
                srchJson.put("startTime", startTime + " 00:00:00");
            } else
            {
                throw new Exception("DateTime format error ！");
            }
        }

        List<LogRec> records = new ArrayList<LogRec>();
        // Executor names are tried before controller names, so a name known as both resolves to
        // the executor.
        SocketApi api = Debug.getExeNodeApiByName(nodeName);
        if (api == null)
        {
            api = Debug.getConNodeApiByName(nodeName);
        }

        if (api == null)
        {
            throw new Exception("NodeName: " + nodeName + " doesn't exists! ");
        }
        try
        {
            String ret = api.sendRequest("/cmd/srchAllLog", srchJson.toString());
            parseLogRec(nodeName, ret, records);
        } catch (Exception e)
        {
            e.printStackTrace();
            System.out.printf("Node: %s  -> traceTask  failed! ,error: %s \n", nodeName, e.toString());
        }
        return records;
    }

    /**
     * The response is a JSON array of strings, one log line each. Each line is read as bracketed
     * fields for level, timestamp, thread and class, followed by the body. Each field is cut at
     * the next ']' and the consumed prefix is dropped before the next field is read.
     */
    private void parseLogRec(String nodeName, String logBuffer, List<LogRec> records) throws JSONException
    {

        JSONArray jsonArr = new JSONArray(logBuffer);
        for (int i = 0; i < jsonArr.length(); i++)
        {
            String line = jsonArr.getString(i);

            LogRec rec = new LogRec();
            rec.setNodeName(nodeName);
            boolean isError = false;
            // The level test is made before the first bracketed field is discarded.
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

            // Here the search is nesting-aware, so a thread name that holds brackets stays whole.
            // For example, "[pool[1]] [x]" closes at index 8, giving pool[1].
            right = getTopRightPos(line, '[', ']');
            String threadName = line.substring(1, right);
            rec.setThreadName(threadName);
            line = line.substring(right + 1).trim();

            right = line.indexOf(']');
            String className = line.substring(1, right);
            // Only the last segment of a dotted class name is kept: a.b.Foo becomes Foo.
            int pos = className.lastIndexOf('.');
            if (pos != -1)
            {
                className = className.substring(pos + 1);
            }
            rec.setClassName(className);

            // Skips the closing bracket and the three characters after it, then strips one pair of
            // brackets wrapping the whole body.
            String body = line.substring(right + 4).trim();
            if (body.startsWith("[") && body.endsWith("]"))
            {
                body = body.substring(1, body.length() - 1);
            }
            rec.setOrgBody(body);

            // ERROR lines keep the full body as their short form; all other lines are shortened.
            if (isError)
            {
                rec.setSimpleBody(body);
                records.add(rec);
            } else
            {
                rec.setSimpleBody(mkSimpleBody(threadName, className, body));
                records.add(rec);
            }
        }
    }


    /**
     * Tries its cases in order. First, a top-level brace block is replaced by a summary: result
     * and description for TaskStatusVO, policy type and action for TaskVO, and nothing at all for
     * any other block. Otherwise the body is cut at "sql--", or a bracketed insert statement is
     * removed, or a JarLoaderUtil body is cut at "version=". If none of these applies, the body is
     * returned unchanged.
     */
    private String mkSimpleBody(String threadName, String className, String body) throws JSONException
    {
        int left = body.indexOf('{');
        int right = -1;

        if (left != -1)
        {
            // Tracing "send {a:{b:1}} ok": the block is closed at index 13, jsonStr is {a:{b:1}}
            // with no known marker, and the result is "send " + " ok".
            right = getTopRightPos(body, '{', '}');
        }
        if (left != -1 && right != -1)
        {
            String jsonStr = body.substring(left, right + 1);
            StringBuilder sb = new StringBuilder();
            // TaskStatusVO is checked first, so a block containing both marker strings is
            // summarised as a status.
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
            return body.substring(0, left) + sb.toString() + body.substring(right + 1);
        }
        int sqlPos = body.indexOf("sql--");
        if (sqlPos != -1)
        {
            return body.substring(0, sqlPos);
        }
        sqlPos = body.indexOf("[insert into dal_taskstatus_info");
        if (sqlPos != -1)
        {
            // The bracket search starts at the beginning of the body, so the text kept is whatever
            // follows the first top-level closing bracket.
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
        return body;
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
                // A closing char met at depth zero also returns, so "a]b" gives 1. Quotes are not
                // taken into account.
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
     * One parsed log line. It is an inner class, so each instance is bound to a ConsTraceLog, and
     * parseLogRec fills every field except dupTimes.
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
         * Assumes the timestamp starts with a ten-character date: for "2018-09-21 10:00:00,123"
         * this gives 2018-09-21.
         */
        public String getDate()
        {
            return timestamp.substring(0, 10);
        }

        /**
         * Skips the date and the separator after it, giving 10:00:00,123 in the example above.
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

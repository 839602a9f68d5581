/*
 * Console command that sends one "/cmd/getGcStat" request to every con node and then to every exe
 * node, printing one line of GC figures per node. Con nodes go in the order Debug returns them,
 * while exe-node names are sorted first. Each reply is read as JSON with gcCount, gcTime and
 * runTime fields, and a node that fails prints an error line without stopping the loop.
 */
package com.welrarix.gframe.common.debug;

import com.welrarix.gframe.common.socketapi.client.SocketApi;
import com.welrarix.util.cmdLine.CmdAgent;
import com.welrarix.util.cmdLine.CmdContext;

import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

public class ConsGcStat implements CmdAgent {

    @Override
    public void process(String CmdParamStr, CmdContext context)
            throws Exception {
        System.out.println();


        List<String> nodeNames = Debug.getConNodeNames();
        for (String node : nodeNames) {
            SocketApi api = Debug.getConNodeApiByName(node);
            runAndParser(node, api);
        }
        nodeNames = Debug.getExecNodeNames();
        Collections.sort(nodeNames);
        for (String node : nodeNames) {
            SocketApi api = Debug.getExeNodeApiByName(node);
            runAndParser(node, api);
        }
    }

    private static void runAndParser(String node, SocketApi api) {
        // ret is declared outside the try so that a failed JSON parse can still print the raw
        // reply.
        String ret= "";
        try {
            ret = api.sendRequest("/cmd/getGcStat", "");
            JSONObject json = new JSONObject(ret);
            long count = json.getLong("gcCount");
            long time = json.getLong("gcTime");
            // tRate is the mean GC time per collection in whole ms, for example time 900 and count
            // 4 give 225. It stays 0 when count is 0, which avoids dividing by zero.
            long tRate = 0;
            if (count>0)
                tRate = time/count;
            long runTime = json.getLong("runTime");
            // runTime is taken as milliseconds and converted to days. For example, 43,200,000 ms
            // is 0.5 day, so 10 collections give cRate 20 per day. A runTime of 0 makes day 0, and
            // the int cast then turns count/day into Integer.MAX_VALUE (count > 0) or 0 (count 0).
            double day = (runTime/1000.0)/3600/24;
            int cRate = (int) (count/day);
            System.out.printf("%24s: count=%7d  time=%8d ms tRate=%5d ms/c  cRate=%6d c/day\n",
                    node, count, time, tRate, cRate);

        } catch (Exception e) {

            System.out.printf("Node: %s  -> gcStat  failed! ,error: %s , ret =%s  \n",
                    node, e.toString(), ret);

        }
    }

}

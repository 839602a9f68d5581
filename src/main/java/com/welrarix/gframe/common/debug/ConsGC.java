/*
 * Console command that asks one named node to run a JVM garbage collection and prints the node's
 * reply. The node name is looked up with Debug's exe-node lookup first and its con-node lookup
 * second, and a "/jvm/gc" request is then sent over that node's SocketApi.
 */
package com.welrarix.gframe.common.debug;

import com.welrarix.gframe.common.socketapi.client.SocketApi;
import com.welrarix.util.cmdLine.CmdAgent;
import com.welrarix.util.cmdLine.CmdContext;

import java.util.Scanner;

public class ConsGC implements CmdAgent
{


    @Override
    public void process(String CmdParamStr, CmdContext context)
            throws Exception {

        Scanner in = new Scanner(CmdParamStr);
        // The first token is discarded, so the node name is the second token. An empty parameter
        // string makes next() throw NoSuchElementException.
        in.next();
        String nodeName = null;
        if (in.hasNext()) {
            nodeName = in.next();
        }
        in.close();

        if (nodeName == null)
        {
            System.out.println(
                    "\n" +
                    "Usage: \n" +
                    "    gc <nodeName>" +
                    "");
            return;
        }
        System.out.println();



        // If both lookups know the name, the exe node wins.
        SocketApi api = Debug.getExeNodeApiByName(nodeName);
        if (api == null)
            api = Debug.getConNodeApiByName(nodeName);
        if (api == null) {
            System.out.printf("nodeName: %s does not exists! \n", nodeName);
            return;
        }

        // A failed request is printed rather than rethrown, so the command still returns normally.
        try {
            String ret = api.sendRequest("/jvm/gc", "");
            System.out.printf("%24s: GC %s\n",nodeName,ret);
        } catch (Exception e) {

            System.out.printf("Node: %s  -> GC  failed! ,error: %s \n", nodeName, e.toString());
        }



    }

}

/*
 * Console command that ignores its parameter string and context and only calls Debug.listNodes.
 */
package com.welrarix.gframe.common.debug;

import com.welrarix.util.cmdLine.CmdAgent;
import com.welrarix.util.cmdLine.CmdContext;

public class ConsListNodes implements CmdAgent
{

    @Override
    public void process(String CmdParamStr, CmdContext context) throws Exception {
        Debug.listNodes();
    }

}

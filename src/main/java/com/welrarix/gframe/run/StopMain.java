/*
 * Removes this node's registration from ZooKeeper when the process is stopped. If "nodepath" is
 * configured, it connects with the same server list and digest setting StartMain uses and deletes
 * that path; an empty setting does nothing.
 */
package com.welrarix.gframe.run;

import com.welrarix.gframe.common.config.ConfigUtil;
import com.welrarix.gframe.common.dc.DCUtil;
import com.welrarix.gframe.common.dc.zookeeper.ZKUtilImpl;

public class StopMain {
    public static void main(String[] args) {
         String nodePath = ConfigUtil.getInstance().get("nodepath", "");
         if(!"".equals(nodePath)){
             boolean zkIsDigest = ConfigUtil.getInstance().get("zkIsDigest", false);
             //取zk服务信息
             String serverList = StartMain.readZkServerList();
             DCUtil dcUtil = new ZKUtilImpl(serverList,zkIsDigest);
             if (dcUtil != null) {
                 dcUtil.removePath(nodePath);
             }
         }
    }
}

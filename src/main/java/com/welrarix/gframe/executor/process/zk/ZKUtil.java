/*
 * Reports this executor's node name, IP and socket server port. When the subprocess flag in
 * ParentExeProcessData is set, each method returns the parent executor's values, so status
 * messages sent from a subprocess name the parent. Otherwise the name comes from DCFactory, and
 * the IP and port come from the executor data that DCUtil holds under that name.
 */
package com.welrarix.gframe.executor.process.zk;

import com.welrarix.gframe.common.dc.DCFactory;
import com.welrarix.gframe.common.dc.DCUtil;
import com.welrarix.gframe.common.dc.util.IPConfigCache;
import com.welrarix.gframe.common.dc.vo.node.ExecutorDataVO;
import com.welrarix.gframe.subprocess.common.ParentExeProcessData;

public class ZKUtil {
  /**
   * 获取当前节点名称
  */
  public static String getCurrentNodeName() throws Exception {
    if (ParentExeProcessData.isSubProcessFlag()) {
      return ParentExeProcessData.getParentExeNodeName();
    }

    return DCFactory.getNodeName();
  }

  /**
   * 获取当前ip
  */
  public static String getCurrentNodeIp() throws Exception {
    if (ParentExeProcessData.isSubProcessFlag()) {
      return ParentExeProcessData.getParentExeNodeIp();
    }
    DCUtil dcUtil = DCFactory.getDcUtil();
    ExecutorDataVO exeData = dcUtil.getExecutorData(DCFactory
        .getNodeName());
    // The registered IP is mapped through IPConfigCache, as controller addresses are in
    // ZKControllerManager.
    return IPConfigCache.getInstance().getIP(exeData.getIp(),
        exeData.getSocketServerPort(), exeData.getId());

  }

  /**
   * 获取当前节点容器socketServer服务的port
  */
  public static int getCurrentNodePort() throws Exception {
    if (ParentExeProcessData.isSubProcessFlag()) {
      return ParentExeProcessData.getParentExeNodePort();
    }
    DCUtil dcUtil = DCFactory.getDcUtil();
    ExecutorDataVO exeData = dcUtil.getExecutorData(DCFactory
        .getNodeName());
    return exeData.getSocketServerPort();
  }
}

/*
 * Runs on an executor to watch the child list of /GFrame/Core/Controller and keep
 * ControllerInfoCache filled with each controller's name, port and IP list. The constructor fills
 * the cache once, and regWatcher arms the child watch. On a child change, if the local IP and port
 * have no server identity and the core config allows transfer, process refreshes the cache and
 * compares the controller count with the total node count. If there are no controllers, or their
 * share is below the configured percent, restartAction may run the restart script. After each
 * event the watch is re-armed unless a restart has begun.
 */
package com.welrarix.gframe.common.dc.zookeeper.watcher;

import com.welrarix.gframe.common.constant.SysEnvVar;
import com.welrarix.gframe.common.dc.DCFactory;
import com.welrarix.gframe.common.dc.DCUtil;
import com.welrarix.gframe.common.dc.DCWatcher;
import com.welrarix.gframe.common.dc.vo.BaseNodeDataVO;
import com.welrarix.gframe.common.dc.vo.node.ControllerDataVO;
import com.welrarix.gframe.common.dc.vo.node.CoreDataVO;
import com.welrarix.gframe.common.dc.vo.node.ExecutorDataVO;
import com.welrarix.gframe.common.dc.zookeeper.ZKUtilImpl;
import com.welrarix.gframe.common.socketmq.server.QueueAcceptor;
import com.welrarix.gframe.util.SysInfoAuto;
import com.welrarix.gframe.util.controllercache.ControllerInfoCache;
import com.welrarix.gframe.util.controllercache.ControllerInfoVO;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooKeeper;

/**
 * <p>
 * Title: com.welrarix.gframe.common.dc.zookeeper.watcher.ExeControllersWatcher
 * </p>
 * executor端的controller节点监听器 监听/GFrame/Core/Controller下的节点变化，更新controller缓存，controller数量为零或比例失衡时由最小ID的executor重启
 *
 */
public class ExeControllersWatcher implements Watcher, DCWatcher {
    protected Log log = LogFactory.getFactory().getInstance(this.getClass());

    /**
     * Cleared just before a restart so that process stops re-arming the watch.
     */
    private boolean isNeedReg = true;

    public ExeControllersWatcher() {
        DCUtil dcUtil = null;
        try {
            // If the factory fails, the cache stays empty until the first child-change event fills
            // it.
            dcUtil = DCFactory.getDcUtil();
        } catch (Exception e) {
            log.error("dc未初始化", e);
            return;
        }
        List<String> controllerDatas = dcUtil.getControllerList();
        updateCache(dcUtil, controllerDatas);
    }

    @Override
    public boolean isMatch(DCUtil dcUtil) {
        if (dcUtil instanceof ZKUtilImpl) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 为/GFrame/Core/Controller注册子节点Watcher，实现检测controller节点的删除和新增
     *
     * @param dcUtil
     */
    @Override
    public void regWatcher(DCUtil dcUtil) {
        if (!isMatch(dcUtil)) {
            log.error("注册监听和分布式管理类型不一致，监听为Zookeeper的监听实现");
            return;
        }
        ZKUtilImpl impl = (ZKUtilImpl) dcUtil;
        ZooKeeper zooKeeper = impl.getZookeeper();
        try {
            zooKeeper.getChildren("/GFrame/Core/Controller", this);
        } catch (Exception e) {
            log.error("注册监听异常！", e);
        }
    }

    @Override
    public void process(WatchedEvent event) {
        DCUtil dcUtil = null;
        String nodeName = null;
        try {
            dcUtil = DCFactory.getDcUtil();
            nodeName = DCFactory.getNodeName();
        } catch (Exception e) {
            log.error("dc未初始化", e);
            return;
        }
        CoreDataVO coreDataVO = dcUtil.getCoreData();
        // A missing alow_exe_transfer_con entry counts as allowed; any value other than true,
        // ignoring case, blocks the restart logic.
        String isAllow = (String) coreDataVO.getCfgAdvanced().get("alow_exe_transfer_con");
        Integer socketServerPort = DCFactory.getPort();
        Integer indentity = null;
        // A failure here leaves indentity null, which the check below treats the same as having no
        // server identity.
        try {
            String cfgIp = SysInfoAuto.getIP();
            indentity = dcUtil.getServerIdentity(cfgIp, socketServerPort);
        } catch (Exception e) {
            log.error("获取配置项异常！", e);
        }
        //新增
        if (indentity == null && (isAllow == null || isAllow.equalsIgnoreCase("true")) && event.getType().equals(Watcher.Event.EventType.NodeChildrenChanged)) {
            List<String> controllerDatas = dcUtil.getControllerList();
            updateCache(dcUtil, controllerDatas);
            List<String> executorDatas = dcUtil.getExecutorList();
            Integer conNum = controllerDatas.size();
            Integer exeNum = executorDatas.size();
            log.info("controller chileNodeChanged conNum:" + conNum + "\t+exeNum:" + exeNum);
            if (conNum == 0) {
                log.info("controller数量为零，准备重启");
                restartAction(dcUtil, nodeName);
            } else {
                // The cast to float avoids integer division; e.g. 2 controllers and 6 executors
                // give 2 / 8 = 0.25, which triggers restartAction when controllerPercent is 0.3.
                Float tmpPercent = (float) conNum / (conNum + exeNum);
                float controllerPercent = coreDataVO.getControllerPercent();
                if (tmpPercent < controllerPercent) {
                    log.info("controller比例失衡，比例标准：" + controllerPercent + "目前比例：" + tmpPercent);
                    restartAction(dcUtil, nodeName);
                }
            }

        }
        // Re-arms the child watch for every event type, including events that did not pass the
        // checks above.
        if (isNeedReg) {
            regWatcher(dcUtil);
        }
    }

    private void updateCache(DCUtil dcUtil, List<String> controllerDatas) {
        ControllerInfoCache cache = ControllerInfoCache.getInstance();
        for (String tmpControllerName : controllerDatas) {
            ControllerDataVO controllerDataVO = dcUtil.getControllerData(tmpControllerName);
            ControllerInfoVO controllerInfoVO = new ControllerInfoVO();
            controllerInfoVO.setControllerName(tmpControllerName);
            controllerInfoVO.setPort(controllerDataVO.getSocketServerPort());
            String ips = controllerDataVO.getIp();
            // The ip field holds addresses separated by semicolons, so "a;b" becomes the list [a,
            // b].
            List<String> ipList = Arrays.asList(ips.split(";"));
            controllerInfoVO.setIps(ipList);
            cache.addController(controllerInfoVO);
        }
    }

    /**
     * Elects the lowest-id executor afresh on every call, using the same strict comparison as the
     * controller election, so only that one executor can restart.
     */
    private void restartAction(DCUtil dcUtil, String nodeName) {
        String minIDName = null;
        boolean isminID = false;
        Long minID = Long.MAX_VALUE;
        List<String> executorNames = dcUtil.getExecutorList();
        for (String executorName : executorNames) {
            ExecutorDataVO executorData = dcUtil.getExecutorData(executorName);
            Long tmpID = executorData.getId();
            if (tmpID < minID) {
                minID = tmpID;
                minIDName = executorName;
            }
        }
        if (nodeName.equals(minIDName)) {
            isminID = true;
        } else {
            isminID = false;
        }
        // A controller_list entry on the Controller parent node marks fixed controllers; only when
        // it is null or empty is a restart allowed.
        BaseNodeDataVO baseNodeDataVO = dcUtil.getBaseNodeInfo("/GFrame/Core/Controller");
        String controllerList = (String) baseNodeDataVO.getCfgAdvanced().get("controller_list");
        boolean restartFlag = false;
        if (controllerList == null || "".equals(controllerList)) {
            restartFlag = true;
        }
        if (isminID && restartFlag) {
            ControllerInfoCache cache = ControllerInfoCache.getInstance();
            // The last condition is isLostConnect on the current controller list, checked just
            // before restarting.
            if (cache.isLostConnect(dcUtil.getControllerList(), dcUtil)) {
                try {
                    log.info("当前executor为最小ID且没有配置固定Controller，准备重启");
                    // Set before closing the acceptor and running the script so that any event
                    // still arriving does not register a new watch.
                    isNeedReg = false;
                    QueueAcceptor acp = QueueAcceptor.getInstance();
                    acp.closeAcceptor();
                    Runtime rt = Runtime.getRuntime();
                    String cmdStr = SysEnvVar.GFRAME_DIR_CMD + "restart.sh";
                    log.info("restart cmd:" + cmdStr);
                    // Runtime.exec starts the script and returns without waiting for it to finish.
                    rt.exec(cmdStr);
                } catch (IOException e) {
                    log.error(e);
                }
            }
        }
    }

}

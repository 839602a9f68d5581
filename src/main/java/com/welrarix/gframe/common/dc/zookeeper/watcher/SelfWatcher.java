/*
 * Watches the data of the single node at nodePath for the local controller or executor, as chosen
 * by nodeType. When that data changes, it reads the local node's record by the factory's node name
 * and takes serverName and the specify_ip entry from its advanced config. Each non-null value is
 * pushed both to DCFactory and to ConfigUtil. Every event ends by calling regWatcher to re-arm the
 * watch, which fires once, so regWatcher must first be called from outside to arm the initial
 * watch.
 */
package com.welrarix.gframe.common.dc.zookeeper.watcher;

import com.welrarix.gframe.common.config.ConfigUtil;
import com.welrarix.gframe.common.dc.DCFactory;
import com.welrarix.gframe.common.dc.DCUtil;
import com.welrarix.gframe.common.dc.DCWatcher;
import com.welrarix.gframe.common.dc.vo.node.ControllerDataVO;
import com.welrarix.gframe.common.dc.vo.node.ExecutorDataVO;
import com.welrarix.gframe.common.dc.zookeeper.ZKUtilImpl;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.data.Stat;

/**
 * <p>
 * Title: com.welrarix.gframe.common.dc.zookeeper.watcher.SelfWatcher
 * </p>
 * 自身节点监听器 监听自身节点数据变化，更新serverName和specifyIp，并重新注册监听
 *
 */
public class SelfWatcher implements Watcher, DCWatcher {
    protected Log log = LogFactory.getFactory().getInstance(this.getClass());

    /**
     * Values for nodeType; API_SERVER matches neither branch in process, so its data changes
     * update nothing but still re-arm the watch.
     */
    public static final Integer CONTROLLER = 0;

    public static final Integer EXECUTOR = 1;

    public static final Integer API_SERVER = 2;

    /**
     * The path that is watched; the data read on change is looked up separately by the factory's
     * node name.
     */
    private String nodePath;

    private Integer nodeType;

    private boolean isNeedReg = true;

    /**
     * 注册监听 构造函数
     *
     * @param nodePath 注册路径
     * @param nodeType 节点类型
     */
    public SelfWatcher(String nodePath, Integer nodeType) {
        this.nodePath = nodePath;
        this.nodeType = nodeType;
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
        //如果数据变化,更新内存信息,如目前更新serverName
        if (event.getType().equals(Watcher.Event.EventType.NodeDataChanged)) {
            String serverName = null;
            String specifyIp = null;
            if (nodeType.equals(CONTROLLER)) {
                ControllerDataVO controllerData = dcUtil.getControllerData(nodeName);
                serverName = controllerData.getServerName();
                Map<String, String> advanceCfgMap = controllerData.getCfgAdvanced();
                // An empty advanced map leaves specifyIp null, so the current specify IP is kept.
                if (advanceCfgMap.size() != 0) {
                    specifyIp = advanceCfgMap.get("specify_ip");
                }
            } else if (nodeType.equals(EXECUTOR)) {
                ExecutorDataVO executorData = dcUtil.getExecutorData(nodeName);
                serverName = executorData.getServerName();
                Map<String, String> advanceCfgMap = executorData.getCfgAdvanced();
                if (advanceCfgMap.size() != 0) {
                    specifyIp = advanceCfgMap.get("specify_ip");
                }
            }
            // A null value leaves the current setting unchanged; otherwise it is stored in
            // DCFactory and under the config key servername.
            if (serverName != null) {
                DCFactory.setServerName(serverName);
                log.info("zk data changed, modify gframe.properties serverName");
                ConfigUtil.getInstance().set("servername", serverName);
            }
            if (specifyIp != null) {
                DCFactory.setSpecifyIp(specifyIp);
                log.info("zk data changed, modify gframe.properties specifyIp");
                ConfigUtil.getInstance().set("specifyIp", specifyIp);
            }
        }
        if (isNeedReg) {
            regWatcher(dcUtil);
        }
    }

    @Override
    public boolean isMatch(DCUtil dcUtil) {
        if (dcUtil instanceof ZKUtilImpl) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void regWatcher(DCUtil dcUtil) {
        if (!isMatch(dcUtil)) {
            log.error("注册监听和分布式管理类型不一致，监听为Zookeeper的监听实现");
            return;
        }
        ZKUtilImpl impl = (ZKUtilImpl) dcUtil;
        ZooKeeper zooKeeper = impl.getZookeeper();
        try {
            // getData with this as watcher arms one NodeDataChanged notification for nodePath; the
            // Stat is not used.
            zooKeeper.getData(nodePath, this, new Stat());
        } catch (Exception e) {
            log.error("注册监听异常！", e);
        }
    }

}

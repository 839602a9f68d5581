/*
 * Keeps a local cache of the executor nodes under /GFrame/Core/Executor and their data, kept
 * current through ZooKeeper watches that each fire once. regWatcher reads the child list and each
 * child's data, and registers this object as the watcher on the parent and on every child. process
 * handles three event types: a child-list change adds new names to the cache and re-arms the
 * watches, a data change refreshes one entry and re-arms its watch, and a deletion runs dealTask
 * before the entry is removed. dealTask picks the controller with the lowest id, and only when
 * that controller is the local node does it start a ConExecutorProcesser for the lost executor.
 * executorNames is first filled by regWatcher, and process relies on it.
 */
package com.welrarix.gframe.common.dc.zookeeper.watcher;

import com.welrarix.gframe.common.dc.DCFactory;
import com.welrarix.gframe.common.dc.DCUtil;
import com.welrarix.gframe.common.dc.DCWatcher;
import com.welrarix.gframe.common.dc.vo.node.ControllerDataVO;
import com.welrarix.gframe.common.dc.vo.node.ExecutorDataVO;
import com.welrarix.gframe.common.dc.zookeeper.ZKUtilImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.data.Stat;

/**
 * <p>
 * Title: com.welrarix.gframe.common.dc.zookeeper.watcher.ConExecutorsWatcher
 * </p>
 * executor节点监听器 监听/GFrame/Core/Executor下的节点，缓存executor数据，如果有删除的节点，由最小ID的controller进行任务迁移
 *
 */
public class ConExecutorsWatcher implements Watcher, DCWatcher {
    protected Log log = LogFactory.getFactory().getInstance(this.getClass());

    /**
     * minIDName, minID and isminID hold the result of the last lowest-id controller election,
     * reused across deletions while that controller still exists.
     */
    private String minIDName = null;

    private Long minID = null;

    private boolean isminID = false;

    /**
     * Names already cached, compared against the fresh child list to find new executors; it holds
     * the same keys as executorDataVOMap.
     */
    private List<String> executorNames;

    /**
     * Read on deletion to hand the lost executor's data to the migration step, which is why the
     * entry is removed only after dealTask.
     */
    private Map<String, ExecutorDataVO> executorDataVOMap = new HashMap<>();

    private boolean isNeedReg = true;

    @Override
    public boolean isMatch(DCUtil dcUtil) {
        // Only the ZooKeeper implementation exposes the ZooKeeper client that the watches are set
        // on.
        if (dcUtil instanceof ZKUtilImpl) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 为/GFrame/Core/Executor及其下所有executor节点注册Watcher，实现检测executor节点的删除、新增和数据变化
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
            // Passing this as watcher arms one NodeChildrenChanged notification on the parent,
            // which process must re-arm after it fires.
            executorNames = zooKeeper.getChildren("/GFrame/Core/Executor", this);
            log.debug("TMP DEAL: REGWATCHER " + executorNames);
            for (String executorName : executorNames) {
                ExecutorDataVO vo = impl.getExecutorData(executorName);
                executorDataVOMap.put(executorName, vo);
                // The data watch on each child is what delivers NodeDataChanged and NodeDeleted
                // for that executor; the Stat is not used.
                zooKeeper.getData("/GFrame/Core/Executor/" + executorName, this, new Stat());
            }
        } catch (Exception e) {
            log.error("注册监听异常！", e);
        }
    }

    /**
     * process event和registWatcher相互注册
     */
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
        ZKUtilImpl impl = (ZKUtilImpl) dcUtil;
        ZooKeeper zooKeeper = impl.getZookeeper();
        log.debug("GET EVENT :" + (event.getPath() + " " + event.getType() + " " + event.getWrapper()));
        //新增
        if (event.getType().equals(Watcher.Event.EventType.NodeChildrenChanged)) {
            // 将新增的executor节点加入缓存，并记录到towatch中待注册监听
            List<String> towatch = new ArrayList<String>();
            // Example: with cached [a, b] and a fresh list [a, b, c], only c is fetched, cached
            // and queued for a watch; names gone from the list are handled by their NodeDeleted
            // event instead.
            List<String> executorNamesTmp = dcUtil.getExecutorList();
            for (String newExecName : executorNamesTmp) {
                if (executorNames.contains(newExecName)) {
                    continue;
                }
                log.debug("New Node:" + newExecName);
                ExecutorDataVO vo = dcUtil.getExecutorData(newExecName);
                executorDataVOMap.put(newExecName, vo);
                executorNames.add(newExecName);
                log.info("增加缓存ExecName:" + newExecName  + " IP:" + vo.getIp() + "ServerName:" + vo.getServerName() + "Data:" + vo);
                towatch.add("/GFrame/Core/Executor/" + newExecName);
                log.debug("New Node to watch:" + towatch);
            }
            /**
             * 重新watch executor路径的事件
             */
            try {
                // The parent watch is re-armed on every child event because the one that delivered
                // this event has been consumed.
                zooKeeper.getChildren("/GFrame/Core/Executor", this);
                log.info("WATCH PATH:/GFrame/Core/Executor NODE:" + towatch.size());
                /**
                 * 重新watch executor子节点的事件 executor节点删除时,触发process()方法。
                 */
                for (String node : towatch) {
                    // Existing children still hold their data watches, so only the newly found
                    // ones are registered here.
                    zooKeeper.getData(node, this, new Stat());
                    log.info("WATCH NODE:" + node);

                }
            } catch (KeeperException | InterruptedException e) {
                log.error("注册监听[" + event.getPath() + "]出现异常", e);
            }
        } else if (event.getType().equals(Watcher.Event.EventType.NodeDataChanged)) {
            // The executor name is the last path segment, e.g. /GFrame/Core/Executor/e1 gives e1.
            String execName = event.getPath().substring(event.getPath().lastIndexOf("/") + 1);
            ExecutorDataVO vo = dcUtil.getExecutorData(execName);
            executorDataVOMap.put(execName, vo);
            log.info("更新容器缓存ExecName:" + execName + " IP:" + vo.getIp() + " ServerName:" + vo.getServerName() + "Data:" + vo);
            try {
                // Without re-arming, later data changes and the deletion of this executor would
                // not reach process.
                zooKeeper.getData(event.getPath(), this, new Stat());
            } catch (Exception e) {
                log.error("重新监听[" + event.getPath() + "]出现异常", e);
            }
        } else if (event.getType().equals(Watcher.Event.EventType.NodeDeleted)) {
            String downExecutorName = event.getPath().substring(event.getPath().lastIndexOf("/") + 1);
            log.debug("DELETE节点删除：" + downExecutorName);
            // Runs before the cache removal below because dealTask reads the deleted executor's
            // cached data.
            dealTask(dcUtil, nodeName, downExecutorName);
            executorNames.remove(downExecutorName);
            ExecutorDataVO vo = executorDataVOMap.remove(downExecutorName);
            log.info("移除容器缓存ExecName:" + downExecutorName + " IP:" + vo.getIp() + " ServerName:" + vo.getServerName() + "Data:" + vo);
        }
    }

    private void dealTask(DCUtil dcUtil, String nodeName, String downExecutorName) {
        // The election is redone only when there is no cached winner or isExistController no
        // longer confirms the cached name and id.
        if (minIDName == null || minID == null || !dcUtil.isExistController(minIDName, minID)) {
            // Example: controllers with ids 7, 3, 5 leave minID 3 and that controller's name; ties
            // keep the first one seen because the comparison is strict.
            minID = Long.MAX_VALUE;
            List<String> controllerNames = dcUtil.getControllerList();
            for (String controllerName : controllerNames) {
                ControllerDataVO controllerData = dcUtil.getControllerData(controllerName);
                Long tmpID = controllerData.getId();
                if (tmpID < minID) {
                    minID = tmpID;
                    minIDName = controllerName;
                }
            }
            // Only the controller that is the lowest-id node acts, so one controller among all of
            // them handles each deleted executor.
            if (nodeName.equals(minIDName)) {
                isminID = true;
            } else {
                isminID = false;
            }
        }
        log.info("最小节名称：" + minIDName + " ID:" + minID + " 本节点名称：" + nodeName + " 是否最小节点：" + isminID);
        if (isminID) {
            log.info("Node " + downExecutorName + " has bean delete");
            new ConExecutorProcesser(downExecutorName, executorDataVOMap.get(downExecutorName)).start();
        }
    }

}

/*
 * Watches the children of /GFrame/Core/Controller in ZooKeeper and handles controllers that
 * disappear. regWatcher saves the child list and sets a one-shot watch that process renews after
 * each event. When a child change drops a saved name, dealTask picks the controller with the
 * lowest id and, only if that is this node, queues one status-update SQL per dropped name.
 */
package com.welrarix.gframe.common.dc.zookeeper.watcher;

import com.welrarix.gframe.common.dc.DCFactory;
import com.welrarix.gframe.common.dc.DCUtil;
import com.welrarix.gframe.common.dc.DCWatcher;
import com.welrarix.gframe.common.dc.vo.node.ControllerDataVO;
import com.welrarix.gframe.common.dc.zookeeper.ZKUtilImpl;
import com.welrarix.gframe.controller.service.SQLCreateUtil;
import com.welrarix.gframe.controller.service.SqlExecuteCacheFactory;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooKeeper;

public class ConControllersWatcher implements Watcher, DCWatcher {
    protected Log log = LogFactory.getFactory().getInstance(this.getClass());

    /**
     * Cache of the lowest-id controller; isminID tells whether that controller is this node, and
     * it is only recomputed when the cached controller is unknown or no longer exists.
     */
    private String minIDName = null;
    private Long minID = null;
    private boolean isminID = false;

    private List<String> controllerNames;
    private boolean isNeedReg = true;

    @Override
    public boolean isMatch(DCUtil dcUtil) {
        if (dcUtil instanceof ZKUtilImpl){
            return true;
        }
        return false;
    }

    @Override
    public void regWatcher(DCUtil dcUtil){
        if (!isMatch(dcUtil)){
            log.error("注册监听和分布式管理类型不一致，监听为Zookeeper的监听实现");
            return;
        }
        ZKUtilImpl impl = (ZKUtilImpl)dcUtil;
        ZooKeeper zooKeeper = impl.getZookeeper();
        try {
            controllerNames = zooKeeper.getChildren("/GFrame/Core/Controller",this);
        } catch (Exception e) {
            log.error("注册监听异常！",e);
        }
    }

    @Override
    public void process(WatchedEvent event) {
        DCUtil dcUtil = null;
        String nodeName ;
        try{
            dcUtil = DCFactory.getDcUtil();
            nodeName = DCFactory.getNodeName();
        }catch (Exception e){
            log.error("dc未初始化",e);
            return;
        }
        // dealTask runs before regWatcher below, so controllerNames still holds the list from the
        // previous registration; reversing the order would compare the new list with itself.
        if (event.getType().equals(Event.EventType.NodeChildrenChanged)){
            List<String> controllerNamesTmp = dcUtil.getControllerList();
            // Only removals trigger work: old [c1,c2,c3] and new [c1,c3] call dealTask, while new
            // [c1,c2,c3,c4] does nothing.
            if (!controllerNamesTmp.containsAll(controllerNames)){
                dealTask(dcUtil,nodeName,controllerNamesTmp);
            }
        }
        if (isNeedReg){
            regWatcher(dcUtil);
        }
    }

    private void dealTask(DCUtil dcUtil,String nodeName,List<String> controllerNamesNew){
        if (minIDName == null || minID == null || !dcUtil.isExistController(minIDName,minID)){//最小控制器节点未知或已关闭，重新选出最小节点
            // Starting from Long.MAX_VALUE makes the first controller's id smaller, so it is taken
            // and then replaced by each lower id; ids c1=7 and c3=5 give minID 5 and minIDName c3.
            minID = Long.MAX_VALUE;
            List<String> controllerNames = dcUtil.getControllerList();
            for(String controllerName:controllerNames){
                ControllerDataVO controllerData = dcUtil.getControllerData(controllerName);
                Long tmpID = controllerData.getId();
                if (tmpID < minID){
                    minID = tmpID;
                    minIDName = controllerName;
                }
            }
            if (nodeName.equals(minIDName)){
                isminID = true;
            }else{
                isminID = false;
            }
        }
        log.info("最小节名称："+minIDName+" ID:"+minID+" 本节点名称："+nodeName+" 是否最小节点："+isminID);
        if (isminID){//当前节点是否是最小节点
            // This is the field, the list from the last registration; the local controllerNames
            // above exists only inside the if block.
            for(String oldControllerName:controllerNames){
                if (!controllerNamesNew.contains(oldControllerName)){
                    //只处理初始节点删除的情况，如果有新增节点不处理

                    log.info("Node "+oldControllerName+" has bean delete");
                    updateTaskStatus(oldControllerName);
                }
            }
        }
    }

    private void updateTaskStatus(String controllerName){
        String updatesql = SQLCreateUtil.createUpdateTaskStatusComSql(controllerName);
        SqlExecuteCacheFactory.getInstance().addBatch(updatesql,true);
    }
}

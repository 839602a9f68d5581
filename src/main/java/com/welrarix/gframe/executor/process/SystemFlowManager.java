/*
 * Keeps a registry of system flow tasks keyed by system name, with every access synchronized on
 * the class. catchSysFlowChannl matches that key against an incoming task's flow id. On a match it
 * records the current node for that flow in the core config routine data. It then copies the
 * registered task's data-channel and database parameters onto the incoming task.
 */
package com.welrarix.gframe.executor.process;

import com.welrarix.gframe.common.dc.DCFactory;
import com.welrarix.gframe.common.dc.DCUtil;
import com.welrarix.gframe.common.dc.vo.node.CoreDataVO;
import com.welrarix.gframe.executor.process.zk.ZKUtil;
import com.welrarix.gframe.vo.TaskVO;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SystemFlowManager {
    private static Log log = LogFactory.getFactory().getInstance(SystemFlowManager.class);

    private static Map<String, TaskVO> sysTaskMap = new HashMap<String, TaskVO>();

    public synchronized static void putTask(String sysName,TaskVO task) {
        sysTaskMap.put(sysName,task);
    }

    public synchronized static boolean containsSysTask(String sysName){
        return sysTaskMap.containsKey(sysName);
    }

    public synchronized static Map<String, TaskVO> getTaskMap(){
        // Returns the live map, not a copy, so changes made through it affect the registry.
        return sysTaskMap;
    }

    public synchronized static void catchSysFlowChannl(TaskVO task){
        if(sysTaskMap.containsKey(task.getFlow_id())){
            DCUtil dcUtil = null;
            try {
                dcUtil = DCFactory.getDcUtil();
                CoreDataVO coreData = dcUtil.getCoreData();
                // Core data is written back before any parameter is copied, so an exception here
                // leaves the incoming task unchanged.
                coreData.addCfgRoutine(task.getFlow_id(), ZKUtil.getCurrentNodeName());
                dcUtil.setCoreData(coreData);

                TaskVO taskVO = sysTaskMap.get(task.getFlow_id());
                log.debug("taskVO.getPara(dcIP)="+taskVO.getPara("dcIP"));
                task.addPara("dcIP", taskVO.getPara("dcIP"));
                task.addPara("dcPort", taskVO.getPara("dcPort"));
                task.addPara("dcChannelName", taskVO.getPara("dcChannelName"));

                task.addPara("oURL", taskVO.getPara("oURL"));
                // Both spellings are copied as separate keys.
                task.addPara("oUrl", taskVO.getPara("oUrl"));
                task.addPara("db_user", taskVO.getPara("db_user"));
                task.addPara("db_pwd", taskVO.getPara("db_pwd"));

            } catch (Exception e) {
                log.error("dc未初始化", e);
            }
        }
    }
}

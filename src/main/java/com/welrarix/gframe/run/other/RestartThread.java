/*
 * Recovers a node after its coordination session expires by reconnecting, then deciding whether to
 * restore its old role, take a new one, or restart the whole process. The run loop reconnects
 * through the DCUtil held by DCFactory and looks the server up by name and then by IP and port; a
 * known server is rebuilt as before. An unknown one gets a role from getNewIdentity, and a changed
 * role triggers restartServer while an unchanged one is rebuilt. Any exception closes the
 * connection and retries after a wait, and once the loop ends a health check thread is started on
 * the last connection.
 */
package com.welrarix.gframe.run.other;

import com.welrarix.gframe.common.config.ConfigUtil;
import com.welrarix.gframe.common.constant.SysEnvVar;
import com.welrarix.gframe.common.dc.DCFactory;
import com.welrarix.gframe.common.dc.DCHealthCheckThread;
import com.welrarix.gframe.common.dc.DCUtil;
import com.welrarix.gframe.common.dc.DCWatcher;
import com.welrarix.gframe.common.dc.vo.node.ControllerDataVO;
import com.welrarix.gframe.common.dc.vo.node.CoreDataVO;
import com.welrarix.gframe.common.dc.vo.node.ExecutorDataVO;
import com.welrarix.gframe.common.dc.zookeeper.ZKHealthCheckThread;
import com.welrarix.gframe.common.dc.zookeeper.watcher.ConControllersWatcher;
import com.welrarix.gframe.common.dc.zookeeper.watcher.ConExecutorsWatcher;
import com.welrarix.gframe.common.dc.zookeeper.watcher.ExeControllersWatcher;
import com.welrarix.gframe.common.socketmq.server.QueueAcceptor;
import com.welrarix.gframe.util.SysInfoAuto;
import com.welrarix.gframe.util.helper.SysHelper;

import java.io.IOException;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Session失效时，重启线程，判断自身角色，重建或者重启自身
 */
public class RestartThread extends Thread {
    /**
     * Uses the runtime class, so a subclass logs under its own name.
     */
    protected Log log = LogFactory.getFactory().getInstance(this.getClass());

    @Override
    public void run() {
        DCUtil dcUtil = null;
        // Attempt counter used only in the retry log message.
        int num = 1;
        while (true) {
            try {
                log.info("RestartThread is starting，reasion：Session Expired");
                // Fetched anew on each attempt because a failed attempt closes the previous
                // connection in the catch block.
                dcUtil = DCFactory.getDcUtil();
                // 重连zk
                dcUtil.reconnection();
                log.info("Restart reconnect success,OldIdentity:" + DCFactory.getIdentity());
                Integer socketServerPort = DCFactory.getPort();
                String cfgIp = SysInfoAuto.getIP();

                // 重连后先按服务名、再按ip+port查看zookeeper中是否有节点，如果有，则恢复服务
                Integer indentity = dcUtil.getServerIdentity(DCFactory.getServerName());
                // Lookup by server name comes first; the IP and socket port lookup is only a
                // fallback when the name finds nothing.
                if (indentity == null)
                    indentity = dcUtil.getServerIdentity(cfgIp, socketServerPort);
                if (indentity != null) {
                    log.info("有指定身份，恢复服务");
                    // Rebuilds with the identity DCFactory already holds; the looked-up value only
                    // chooses this branch.
                    this.rebuildSelf(DCFactory.getIdentity(), dcUtil);
                    break;
                }
                else {
                    // 获取新的指定角色
                    Integer newIdentity = getNewIdentity(dcUtil);
                    log.info("Restart reconnect success,newIdentity:" + newIdentity);
                    // 如果新指定身份不同于旧的标识，重启服务
                    if (DCFactory.isIdIdentityChange(newIdentity)) {
                        log.info("Restart:重新启动服务");
                        this.restartServer();
                        break;
                    }
                    else {
                        // 如果身份没有改变，重建自身
                        log.info("Restart:恢复服务");
                        rebuildSelf(newIdentity, dcUtil);
                        break;
                    }
                }
            } catch (Exception e) {
                if (dcUtil != null) {
                    try {
                        dcUtil.close();
                    } catch (Exception e1) {
                        log.error("dc close error", e1);
                    }
                }
                // 异常情况，重试
                log.error("restart error try again " + num++, e);
                SysHelper.waitIt(this, 2000);
            }
        }
        // 重连成功后创建并启动健康检测线程
        DCHealthCheckThread dcHealthCheckThread = new ZKHealthCheckThread(dcUtil);
        dcHealthCheckThread.start();
        // With no target runnable given to this thread, Thread.run returns without doing anything.
        super.run();
    }

    /** 
     * 功能描述:根据角色重建自身
     * @param identity
     * @param dcUtil
     * @throws Exception
     */
    private void rebuildSelf(Integer identity, DCUtil dcUtil)
            throws Exception {
        // Any identity other than CONTROLLER is rebuilt as an executor; a null identity throws
        // here and is retried by run.
        if (identity.equals(DCFactory.CONTROLLER))
            rebuildAsConroller(dcUtil);
        else
            rebuildAsExecutor(dcUtil);
    }

    /** 
     * 功能描述:重建为Controller角色需要做的事情，注册节点，注册监听，修改nodepath
     * @param dcUtil
     * @throws Exception
     */
    private void rebuildAsConroller(DCUtil dcUtil)
            throws Exception {
        log.info("start rebuildAsConroller");
        ControllerDataVO controllerData = DCFactory.createControllerData();
        // The node suffix is the IP, an underscore and the socket server port, keeping one
        // registration per address and port.
        String suf = controllerData.getIp() + "_" + controllerData.getSocketServerPort();
        String nodeName = dcUtil.registerController(controllerData, suf);
        // DCFactory is reset to the registered name and controller role before watchers are
        // attached.
        DCFactory.reSet(nodeName, DCFactory.CONTROLLER);
        // 监听controller
        DCWatcher controllersWatcher = new ConControllersWatcher();
        // A controller watches both the controller list and the executor list, while an executor
        // watches only controllers.
        dcUtil.registWatcher(controllersWatcher);
        // 监听Executor
        DCWatcher executorsWatcher = new ConExecutorsWatcher();
        dcUtil.registWatcher(executorsWatcher);
        // 设置nodepath
        String path = "/GFrame/Core/Controller/" + nodeName;
        // The nodepath setting is overwritten in the shared configuration so later readers see the
        // newly registered node.
        ConfigUtil.getInstance().set("nodepath", path);
        log.info("rebuildAsConroller success");
    }

    /** 
     * 功能描述:重建为Executor角色需要做的事情，注册节点，注册监听，修改nodepath
     * @param dcUtil
     * @throws Exception
     */
    private void rebuildAsExecutor(DCUtil dcUtil)
            throws Exception {
        log.info("start rebuildAsExecutor");
        ExecutorDataVO executorData = DCFactory.createExecutorData();
        String suf = executorData.getIp() + "_" + executorData.getSocketServerPort();
        String nodeName = dcUtil.registerExecutor(executorData, suf);
        // Unlike the controller path, which calls reSet, the executor path records its name
        // through initNodeName.
        DCFactory.initNodeName(nodeName, DCFactory.EXECUTOR);
        // 监听controller
        DCWatcher controllersWatcher = new ExeControllersWatcher();
        dcUtil.registWatcher(controllersWatcher);
        // 设置nodepath
        String path = "/GFrame/Core/Executor/" + nodeName;
        ConfigUtil.getInstance().set("nodepath", path);
        log.info("rebuildAsExecutor success");
    }

    /** 
     * 功能描述:关闭队列接收器并执行重启脚本，执行失败时重试
     */
    private void restartServer() {
        while (true) {
            try {
                QueueAcceptor acp = QueueAcceptor.getInstance();
                // The queue acceptor is closed before the script is launched.
                acp.closeAcceptor();

                Runtime rt = Runtime.getRuntime();
                String cmdStr = SysEnvVar.GFRAME_DIR_CMD + "restart.sh";
                log.info("restart cmd:" + cmdStr);
                // exec only launches restart.sh and does not wait for it; only an IOException from
                // launching repeats the loop, and it retries at once.
                rt.exec(cmdStr);
                break;
            } catch (IOException e) {
                log.error("重启进程执行异常！", e);
            }
        }
    }

    /** 
     * 功能描述:获取新的身份，根据controller和executor的个数
     * 以及核心数据中的controller比例，指定当前角色的身份
     * @param dcUtil
     * @return
     */
    private Integer getNewIdentity(DCUtil dcUtil) {
        // An empty controller list makes this node a controller and an empty executor list makes
        // it an executor, so the division below never has a zero controller count.
        List<String> controllerDatas = dcUtil.getControllerList();
        if (controllerDatas.size() == 0)
            return DCFactory.CONTROLLER;

        List<String> executorDatas = dcUtil.getExecutorList();
        if (executorDatas.size() == 0)
            return DCFactory.EXECUTOR;

        CoreDataVO coreDataVO = dcUtil.getCoreData();
        float controllerPercent = coreDataVO.getControllerPercent();
        Integer conNum = controllerDatas.size();
        Integer exeNum = executorDatas.size();
        // The cast avoids integer division, which would yield 0 for any minority share. Example: 1
        // controller and 9 executors give 0.1, which meets a 0.1 target and returns EXECUTOR; 1
        // and 11 give about 0.083, below it, and return CONTROLLER.
        Float tmpPercent = ((float) conNum) / (conNum + exeNum);
        if (tmpPercent >= controllerPercent)
            return DCFactory.EXECUTOR;
        else
            return DCFactory.CONTROLLER;
    }
}

/*
 * Starts a controller node. It first binds the socket queue acceptor and records the bound port,
 * then builds the controller data, loads its version and registers it with the data center under a
 * name suffixed by the filtered IP and the socket port. Next it registers the controller and
 * executor watchers, stores the node path in ConfigUtil and starts the worker threads. After that
 * it writes the success and role marker files and installs the shutdown hook. On any Exception or
 * Error it writes a .fail marker and exits the JVM.
 */
package com.welrarix.gframe.controller;

import com.welrarix.gframe.common.LogCleanAndCompressThread;
import com.welrarix.gframe.common.ServiceShutdownHook;
import com.welrarix.gframe.common.config.ConfigUtil;
import com.welrarix.gframe.common.constant.SysEnvVar;
import com.welrarix.gframe.common.dc.DCFactory;
import com.welrarix.gframe.common.dc.DCUtil;
import com.welrarix.gframe.common.dc.DCWatcher;
import com.welrarix.gframe.common.dc.util.IPConfigCache;
import com.welrarix.gframe.common.dc.vo.node.ControllerDataVO;
import com.welrarix.gframe.common.dc.zookeeper.watcher.ConControllersWatcher;
import com.welrarix.gframe.common.dc.zookeeper.watcher.ConExecutorsWatcher;
import com.welrarix.gframe.common.dispatch.DataDispatcher;
import com.welrarix.gframe.common.socketmq.server.QueueAcceptor;
import com.welrarix.gframe.controller.action.CacheUpdateThread;
import com.welrarix.gframe.controller.action.CheckExecutorGroupUpdateThread;
import com.welrarix.gframe.controller.action.ControllerIPUpdateThread;
import com.welrarix.gframe.controller.action.DeleteDatabaseProcesser;
import com.welrarix.gframe.controller.action.DispatchMdThread;
import com.welrarix.gframe.controller.action.ExecuteSqlCacheThread;
import com.welrarix.gframe.controller.action.PolicyProcThread;
import com.welrarix.gframe.controller.action.RegisterThread;
import com.welrarix.gframe.controller.action.StatusProcThread;
import com.welrarix.gframe.controller.action.TaskConnectionStatusThread;
import com.welrarix.gframe.controller.action.TaskJudgeProcesser;
import com.welrarix.gframe.controller.action.TaskRetryDispatcher;
import com.welrarix.gframe.controller.action.TaskScanProcesser;
import com.welrarix.gframe.controller.action.policydc.PolicyDCManager;
import com.welrarix.gframe.controller.action.schedule.CyclePolicyProcThread;
import com.welrarix.gframe.executor.process.ExtendSendMessage;
import com.welrarix.gframe.util.helper.FileHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ControllerStartMain {
    private final static Log log = LogFactory.getFactory().getInstance(
            ControllerStartMain.class);

    /**
     * The extend message instance.
     */
    private static ExtendSendMessage extendSendMessage = null;

    /**
     * Set once in startController from the web_version entry of the core advanced config. It stays
     * null until then, or if that entry is missing.
     */
    private static String webVersion = null;

    /**
     * get web(console) version.
     * 
     * @return String
     */
    public static String getWebVersion() {
        return webVersion;
    }

    /**
     * 启动命令
     */
    public static void startController(int portStart, int portEnd) {
        try {
            DCUtil dcutil = DCFactory.getDcUtil();
            // Casts the config value straight to String, so a value of another type throws
            // ClassCastException, which leads to the startup failure path.
            ControllerStartMain.webVersion = (String) dcutil.getCoreData()
                    .getCfgAdvanced().get("web_version");

            QueueAcceptor acp = QueueAcceptor.getInstance();
            // Bound before it is started, and the port actually chosen from the range is copied
            // into DCFactory before the controller data is built.
            acp.setPort(portStart, portEnd);
            acp.bind();
            DCFactory.setPort(acp.getPort());// 将监听的端口set到DCFactory

            acp.start();

            // 数据中心分配节点注册名称
            ControllerDataVO controllerData = DCFactory.createControllerData();

            String ip = controllerData.getIp();

            // 数据中心支撑,在创建节点的时候,会替换掉原ip
            String floatIp = IPConfigCache.getInstance().floatIpFilter(ip);
            String suf = floatIp + "_" + controllerData.getSocketServerPort();
            DataDispatcher.loadCfg();

            // 启动初始化版本号
            initVersion(controllerData);
            log.debug("当前版本号:[" + controllerData.getVersion() + "]");
            
            String nodeName = dcutil.registerController(controllerData, suf);
            // Must run before the watchers and the threads start, because the node path built
            // below depends on nodeName.
            DCFactory.initNodeName(nodeName, DCFactory.CONTROLLER);

            // registe ControllersWatcher zk watcher
            DCWatcher controllersWatcher = new ConControllersWatcher();
            dcutil.registWatcher(controllersWatcher);

            // registe DCWatcher
            DCWatcher executorsWatcher = new ConExecutorsWatcher();
            dcutil.registWatcher(executorsWatcher);

            // initial node path
            String path = "/GFrame/Core/Controller/" + nodeName;

            // set path to configurator
            ConfigUtil configUtil = ConfigUtil.getInstance();
            // Stored before any worker thread starts, so those threads can read nodepath from the
            // config.
            configUtil.set("nodepath", path);

            new CheckExecutorGroupUpdateThread().start();

            // check the ip configure and it's supported executors.
            new ControllerIPUpdateThread().start();

            new PolicyProcThread().start();
            new DispatchMdThread().start();

            // register data to ZK.
            new RegisterThread().start();
            // The only thread here started with an argument.
            new StatusProcThread().start(10);
            
            new ExecuteSqlCacheThread().start();
            new CacheUpdateThread().start();
            // cycle policy processing
            new CyclePolicyProcThread().start();
            // 启动任务控制处理线程
            if (DataDispatcher
                    .getReceiveChannelName("TaskConnectionStatusThread") != null) {
                new TaskConnectionStatusThread().start();
            } else {
                log.warn("未配置任务连接状态对应的消息通道，不启动接收线程！");
            }
            new TaskScanProcesser().start();// 扫描,判断并处理任务中转入正常的线程

            new TaskJudgeProcesser().start();// 判断处理任务是否运行异常的线程

            new TaskRetryDispatcher().start();// 任务重试发送给执行器的线程

            new DeleteDatabaseProcesser().start();
            //log file clean and zip backup thread
            new LogCleanAndCompressThread().start();
            
            // start the extend message send thread.
            extendSendMessage = new ExtendSendMessage();
            extendSendMessage.start();
            log.debug("已启动扩展模块发送消息线程");

            // start the policy dc server work.
            PolicyDCManager.getPolicyDCManager().startDCWork();

            log.debug("管理控制启动成功!");

            // 标志启动成功
            FileHelper fhelper = new FileHelper(SysEnvVar.GFRAME_DIR_CMD
                    + ".success");
            fhelper.enable();
            FileHelper _ehelper = new FileHelper(SysEnvVar.GFRAME_DIR_CMD
                    + "executor.role");
            _ehelper.disable();
            FileHelper _chelper = new FileHelper(SysEnvVar.GFRAME_DIR_CMD
                    + "controller.role");
            _chelper.enable();
            // Added only after every step has succeeded, so a failed start never installs the
            // hook.
            Runtime.getRuntime().addShutdownHook(new ServiceShutdownHook());
        } catch (Exception e) {
            // Writing the failure marker has its own try block, so an error while writing it does
            // not stop the log entry and the exit.
            try {
                FileHelper fhelper = new FileHelper(SysEnvVar.GFRAME_DIR_CMD
                        + ".fail");
                fhelper.enable();
            } catch (Exception e1) {
                e1.printStackTrace();
            }

            log.error("统一采集管理控制模块启动时失败,退出!", e);
            // Exits with status 0 in this branch as well as in the Error branch below.
            System.exit(0);
        } catch (Error err) {
            // 标志启动失败
            try {
                FileHelper fhelper = new FileHelper(SysEnvVar.GFRAME_DIR_CMD
                        + ".fail");
                fhelper.enable();
            } catch (Exception e1) {
                e1.printStackTrace();
            }

            log.error("统一采集管理控制模块启动时失败,退出!" + err.getMessage());
            System.exit(0);
        }
    }

    /**
     * 启动初始化读取版本号
     */
    private static void initVersion(ControllerDataVO controllerData) {
        InputStream is = null;
        BufferedReader br = null;
        try {
            // 系统版本文件路径
            String fileName = SysEnvVar.GFRAME_DIR_VERSION + "version.cfg";
            log.debug("version.cfg文件在：" + fileName);

            is = new FileInputStream(new File(fileName));
            br = new BufferedReader(new InputStreamReader(is));
            String version = br.readLine();
            // 如果读不到版本号文件时，按照默认的统计进行不会报错
            if (version == null) {
                // An empty file gives the text "no version", while a missing or unreadable file
                // only logs an error and leaves the version unset.
                version = "no version";
            }
            controllerData.setVersion(version);
        } catch (Exception e) {
            log.error("启动初始化版本号出错", e);
        } finally {
            try {
                // Closing the BufferedReader also closes the stream under it, and the second close
                // is then made on an already closed stream.
                if (br != null) {
                    br.close();
                }
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                log.error("version.cfg  close is error:" + e);
                e.printStackTrace();
            }

        }

    }
}

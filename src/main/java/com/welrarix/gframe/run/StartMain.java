/*
 * Boots one node of the cluster and decides whether it runs as a controller or an executor. main
 * configures both logging back ends, connects to ZooKeeper and starts its health check,
 * initialises the database, parses the port setting, filters the local IP, and enforces the
 * license's server count and expiry. It then publishes the node's settings through DCFactory. The
 * role is taken from ZooKeeper by server name, by IP and port, or by balancing existing controller
 * and executor counts. The chosen start method records the role in the static identity field that
 * monitor threads read, then starts the role and the shared monitor threads.
 */
package com.welrarix.gframe.run;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;

import com.welrarix.gframe.common.CheckSafeThread;
import com.welrarix.gframe.common.config.ConfigUtil;
import com.welrarix.gframe.common.constant.SysEnvVar;
import com.welrarix.gframe.common.dc.DCFactory;
import com.welrarix.gframe.common.dc.DCHealthCheckThread;
import com.welrarix.gframe.common.dc.DCUtil;
import com.welrarix.gframe.common.dc.util.IPConfigCache;
import com.welrarix.gframe.common.dc.vo.node.CoreDataVO;
import com.welrarix.gframe.common.dc.zookeeper.ZKHealthCheckThread;
import com.welrarix.gframe.common.dc.zookeeper.ZKUtilImpl;
import com.welrarix.gframe.controller.ControllerStartMain;
import com.welrarix.gframe.executor.ExecutorStartMain;
import com.welrarix.gframe.monitor.CPUMonitor;
import com.welrarix.gframe.monitor.DiscMonitor;
import com.welrarix.gframe.monitor.NetworkMonitor;
import com.welrarix.gframe.monitor.ThreadMonitor;
import com.welrarix.gframe.util.MercuryUtil;
import com.welrarix.gframe.util.StringUtil;
import com.welrarix.gframe.util.SysInfoAuto;
import com.welrarix.gframe.util.db.SqlUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.xml.DOMConfigurator;
import org.slf4j.LoggerFactory;

/**
 * 功能: 进程启动入口，按配置启动控制器或执行器
 * 
 */
public class StartMain {
    private static final Log log = LogFactory.getFactory().getInstance(StartMain.class);

    // 功能符，1代表控制器，2代表执行器
    public final static int IDENTITY_CONTROLLER = 1;
    public final static int IDENTITY_EXECUTOR = 2;

    /**
     * Stays 0 until startController or startExecutor sets it, so code that reads it earlier sees
     * neither role.
     */
    public static int identity = 0;

    /** 获取当前容器是控制器还是执行器 */
    public static int getIdentity() {
        return identity;
    }

    /**
     * Serves both as the system parameter name and as the file name under the configuration
     * directory in readZkServerList.
     */
    public static String zkServerListFileName = "zkServerList.conf";
    public static String zkTimeOutParamName = "zkTimeOut";

    public static void main(String[] args) {
        try {
            System.out.println("*************GFRAME_DIR_HOME[" + SysEnvVar.GFRAME_DIR_HOME + "]");
            System.out.println("processStart进程开始启动,时间" + StringUtil.Date2String(new Date()));
            

            // Logging is configured first so the log calls below go to the configured appenders.
            // Both methods print failures to stdout and return rather than stopping startup.
            StartMain.initLog4j();
            StartMain.initLogBack();

            log.info("processStart 进程开始启动,时间" + StringUtil.Date2String(new Date()));

            // 获取zk配置
            // 先读取系统参数,如果没有则读取配置文件zkServerList.conf
            String serverList = StartMain.readZkServerList();
            Integer timeOut = ConfigUtil.getInstance().get("timeout", 30000);
            // 尝试初始化mercuryUtil
            MercuryUtil.initMercuryUtil(serverList, timeOut);
            MercuryUtil mercuryUtil = MercuryUtil.getMercuryUtil();

            boolean zkIsDigest = ConfigUtil.getInstance()
                    .get("zkIsDigest", false);
            // 初始化数据访问接口
            DCUtil dcUtil = new ZKUtilImpl(serverList,zkIsDigest);
            // 初始化ZK的心跳线程
            DCHealthCheckThread dcHealthCheckThread = new ZKHealthCheckThread(dcUtil);
            dcHealthCheckThread.start();

            log.debug("初始化Mysql...");
            SqlUtil.getInstance().init();
            
            // 获取端口配置
            String socketServerPortStr = ConfigUtil.getInstance().get("serverport", "5555");
            log.info("启动端口配置参数： " + socketServerPortStr);
            // "5555" gives startPort and endPort 5555, and "5555:5560" gives 5555 and 5560. Three
            // or more parts, or a non-numeric part, log an error and exit with code 1.
            String[] portStrs = socketServerPortStr.split(":");
            int startPort = -1;
            int endPort = -1;
            try{
        	if (portStrs.length == 1){
        	    startPort = Integer.valueOf(socketServerPortStr);
        	    endPort = startPort;
        	}else if (portStrs.length == 2){
        	    startPort = Integer.valueOf(portStrs[0]);
        	    endPort = Integer.valueOf(portStrs[1]);
        	}else{
        	    log.error("启动端口配置格式错误（"+socketServerPortStr+"）！  启动失败！ ");
        	    System.exit(1);
        	}
            }catch(NumberFormatException e){
        	log.error("启动端口配置格式错误（"+socketServerPortStr+"）！  启动失败！ ");
        	System.exit(1);
            }

            if (ConfigUtil.isYarn()){
        	DCFactory.setIsYarn("true");
            }else{
        	DCFactory.setIsYarn("false");
            }
            String cfgIp = SysInfoAuto.getIP();

            // A null result means the detected address was rejected by the invalid segment or IP
            // settings, and startup stops.
            String iplist = IPConfigCache.getInstance().ipListFilter(cfgIp);
            if (iplist != null) {
        	cfgIp = iplist;
            } else {
        	log.error("ipFilter is null ,please check invalid_network_segment or invalid_ips! exit system ");
        	System.out.println("ipFilter is null ,please check invalid_network_segment or invalid_ips! exit system ");
        	System.exit(1);
            }
            // Counts only the nodes already registered, before this one joins.
            int serverSize = dcUtil.getControllerList().size() + dcUtil.getExecutorList().size();
            
            //判断服务器数是否超过license限制
            if (mercuryUtil.getSoldierNum() < serverSize+1) {
                recordLicenseInfo("Server Num More Than Limit(容器超过license限制，禁止启动)", cfgIp);
                log.info("ready to exit system");
                System.exit(1);
            }
            
            //判断有效期是否过期
            if (mercuryUtil.getlastDay()+1 <= 0) {
                recordLicenseInfo("Effective Data Has Passed(license有效期过期，禁止启动)", cfgIp);
                log.info("ready to exit system");
                System.exit(1);
            }
            ConfigUtil cfgUtil = ConfigUtil.getInstance();
            // The "0default0" default marks an unset value; recordLicenseInfo checks for the same
            // marker when it derives a server name.
            String specifyIp = cfgUtil.get("specifyIp", "0default0");
            String user = cfgUtil.get("user", "0default0");
            // 从配置项获取系统全局唯一标识
            String serverName = cfgUtil.get("servername", "0default0");
            DCFactory.setIp(cfgIp);
            DCFactory.setInstallDir(SysEnvVar.GFRAME_DIR_HOME);
            DCFactory.setUser(user);
            DCFactory.setSpecifyIp(specifyIp);
            DCFactory.setServerName(serverName);

            // A node already known by server name keeps its role. Otherwise a single port, or a
            // range whose ends match, is looked up by IP and port, and a real port range is always
            // treated as an executor.
            Integer indentity = dcUtil.getServerIdentity(serverName);
            if (indentity == null) {
                if (portStrs.length == 1 || startPort == endPort){
                    indentity = dcUtil.getServerIdentity(cfgIp, startPort);//启动一个端口
                }else{
                    indentity = DCFactory.EXECUTOR;  //默认端口段必须创建executor
                }
            }
            if (indentity != null) {
                // Any known identity other than CONTROLLER starts an executor.
                if (indentity.equals(DCFactory.CONTROLLER)) {
                    startController(dcUtil, cfgIp, startPort, endPort, args);
                } else {
                    startExecutor(dcUtil, cfgIp, startPort, endPort, args);
                }
                return;
            }

            // With no identity found, the role is chosen to fill gaps: a cluster with no
            // controller gets one first, then one with no executor gets an executor.
            List<String> controllerDatas = dcUtil.getControllerList();
            if (controllerDatas.size() == 0) {
                startController(dcUtil, cfgIp, startPort, endPort, args);
                return;
            }
            List<String> executorDatas = dcUtil.getExecutorList();
            if (executorDatas.size() == 0) {
                startExecutor(dcUtil, cfgIp, startPort, endPort, args);
                return;
            }

            CoreDataVO coreDataVO = dcUtil.getCoreData();
            float controllerPercent = coreDataVO.getControllerPercent();
            Integer conNum = controllerDatas.size();
            Integer exeNum = executorDatas.size();
            // Example: 1 controller and 3 executors give 0.25. With controllerPercent 0.2 the
            // controller share is already met and this node starts as an executor; with 0.3 it
            // starts as a controller.
            Float tmpPercent = (float) conNum / (conNum + exeNum);
            if (tmpPercent >= controllerPercent) {
                startExecutor(dcUtil, cfgIp, startPort, endPort, args);
            } else {
                startController(dcUtil, cfgIp, startPort, endPort, args);
            }
        } catch(Exception e) {
            log.error("初始化异常！",e);
        }
    }
    
    /**
     * Prints and logs the reason, then inserts a row with STATUS 1 into SERVERDEPLOYINFO under the
     * node's server name. If no server name is configured, one is built as "server_" + IP + "_" +
     * install directory with separators replaced by dots, and stored back into the configuration.
     * Database failures are only logged, so the caller's exit still follows.
     */
    private static void recordLicenseInfo(String desc, String cfgIp){
        String descAll = "start process failed[license]["+desc+"]";
        System.out.println(descAll);
        log.error(descAll);
        ConfigUtil cfgUtil = ConfigUtil.getInstance();
        
        String serverName = cfgUtil.get("servername", "0default0");
        if (serverName.equals("0default0")) {
            String sysPath = SysEnvVar.GFRAME_DIR_HOME.replaceAll(SysEnvVar.SYS_FILE_SPARATOR, ".");
            String suf = cfgIp + "_" + sysPath;
            serverName ="server_" + suf;
            cfgUtil.set("servername", serverName);
        }
        String sql="	INSERT INTO SERVERDEPLOYINFO(SERVERNAME,DESCINFO,STATUS)"
    		+"VALUES(?,?,"+1+")";
        Connection con = null;
        PreparedStatement ps = null;
        try {
            con = SqlUtil.getInstance().getCon("config_db");
            if (con == null) {
        	 log.error("未能取得数据库连接");
        	// The finally block still runs after this return.
        	return;
            }
            ps = con.prepareStatement(sql);
            ps.setString(1, serverName);
            ps.setString(2, desc);
            ps.executeUpdate();
            log.info("insert sql["+sql+"] finished");
        } catch (Exception e) {
            log.error("insert sql["+sql+"]error",e);
        } finally {
            if (ps != null) {
                try {
                    ps.close();
                    ps = null;
                } catch (Exception e2) {
                    log.error(e2.getMessage(), e2);
                }
            }
            // The statement is closed before the connection is passed to SqlUtil for closing.
            SqlUtil.getInstance().close(con, null, null);
        }
        
    }
    

    private static void startController(DCUtil dcUtil, String cfgIp, Integer startPort,Integer endPort, String[] args) throws Exception {
	// identity is set before the role starts so that ThreadMonitor, created afterwards, reads the
	// controller role. Exceptions from the start propagate to main's catch.
	identity = StartMain.IDENTITY_CONTROLLER;
	ControllerStartMain.startController(startPort,endPort);
	startCommonThread();
    }

    /**
     * 功能:启动executor
     * 
     * @param dcUtil
     * @param cfgIp
     * @param startPort
     * @param endPort
     * @param args
     * @throws Exception
     */
    private static void startExecutor(DCUtil dcUtil, String cfgIp, Integer startPort,Integer endPort, String[] args) throws Exception {
	// Unlike startController, failures here are caught and logged. A failed executor start
	// therefore never reaches main's handler, and the monitor threads are not started.
	identity = StartMain.IDENTITY_EXECUTOR;
	try{
	    ExecutorStartMain.startExecutor(startPort,endPort);
	    startCommonThread();
	} catch (Exception e){
	    log.error("启动Executor异常！",e);
	}
    }

    /**
     * 功能:读取ZkServerList中的服务地址(优先读取系统参数,如果没有则读取配置文件)
     * 
     * @return
     */
    public static String readZkServerList() {
	String zkServerList = null;
	//先试图从系统参数获得,如果没有则返回null
	zkServerList = (String) ConfigUtil.getParamFromSystem(zkServerListFileName, false, null);
	// A blank system value counts as absent and falls through to the file.
	if (StringUtils.isNotBlank(zkServerList)) {
	    log.info("from System get zkServerList[" + zkServerList + "]succ");
	    return zkServerList;
	}
	//如果系统参数没有取得,那么取默认值
	zkServerList = "127.0.0.1:2181";
	//如果从系统参数没有取得,那么试图读取文件
	String filePath = SysEnvVar.GFRAME_DIR_CFG + zkServerListFileName;
	File file = new File(filePath);
	BufferedReader br = null;
	try {
	    FileReader fr = new FileReader(file);
	    br = new BufferedReader(fr);
	    // Only the first line is used. An empty file makes readLine return null, the trim throws,
	    // and the catch returns the default.
	    zkServerList = br.readLine().trim();
	    log.info("from file file[" + filePath + "]get zkServerList[" + zkServerList + "]succ");
	} catch (Exception e) {
	    //如果读取文件异常,那么返回默认值
	    log.error("from file[" + filePath + "]get zkServerList fail", e);
	    return zkServerList;
	} finally {
	    if (br != null) {
		try {
		    br.close();
		} catch (IOException e) {
		    e.printStackTrace();
		}
		br = null;
	    }
	}
	return zkServerList;
    }

    /*
     * 功能:启动通用线程
     */
    public static void startCommonThread() {
        //cpu监控线程
        CPUMonitor cpuMonitor = new CPUMonitor();
        // All four monitor threads are started before the safety check, so they are already
        // running if that check exits the process.
        cpuMonitor.start();
        log.debug("已启动cpu监控线程");
        // 启动磁盘监控线程
        DiscMonitor discMonitor = new DiscMonitor();
        discMonitor.start();
        log.debug("已启动磁盘监控线程");
        // 启动网络丢包率监控线程
        NetworkMonitor netMonitor = new NetworkMonitor();
        netMonitor.start();
        log.debug("已启动网络丢包率监控线程");
        // 启动线程数监控线程
        ThreadMonitor threadMonitor = new ThreadMonitor();
        threadMonitor.start();
        log.debug("已启动线程监控线程");
        
        // 启动安全性检查线程
        CheckSafeThread checkSafeThread;
        // A failure while constructing or starting CheckSafeThread ends the process with exit code
        // 1.
        try {
            checkSafeThread = new CheckSafeThread();
            checkSafeThread.start();
            log.debug("safe");
        } catch (Exception e) {
            log.error("unsafe,quit", e);
            log.info("ready to exit system");
            System.exit(1);
        } 
    }
    
    /**
     * 功能: 初始化Log4j日志配置
     */
    public static void initLog4j() {
        String filePath = null;
        try {
            // When the "Log4j.configuration" system property is set, its value is used as the path
            // without checking that the file exists.
            if (System.getProperty("Log4j.configuration") != null) {
                filePath = System.getProperty("Log4j.configuration");
            } else {
                System.out.println("*****initLog4j begin*******");
                // 检查log4j配置文件
                File file = new File(SysEnvVar.GFRAME_DIR_HOME, "cfg/dev/log4j.xml");
                if (!file.exists()) {
                    file = new File("./cfg/dev/log4j.xml");
                }
                if (!file.exists()) {
                    file = new File("../cfg/dev/log4j.xml");
                }
                filePath = file.getAbsolutePath();
                if (!file.exists()) {
                    System.out.println("*****initLog4j log4j.xml not exists*******,filePath:" + filePath);
                    throw new Exception("log4j.properties file not exists.filePath:" + filePath);
                }
            }
            DOMConfigurator.configure(filePath);
        } catch (Exception e) {
            System.out.println("init Log4j filePath=" + filePath+"fail "+e.getMessage());
            e.printStackTrace();
        } finally {
            System.out.println("*****initLog4j end*******" + "filePath=" + filePath);
        }
    }
    
    /**
     * Configures logback from logback.xml, found by the same three-step search as initLog4j. The
     * logger context is reset before doConfigure so the file replaces any earlier configuration
     * rather than adding to it. A missing file or parse error is printed and startup continues.
     */
    public static void initLogBack() {
        InputStream inputStream = null;
        String filePath = null;
        
        try {
            System.out.println("*****initLogBack begin*******");
            // 检查logback.xml配置文件
            File file = new File(SysEnvVar.GFRAME_DIR_HOME, "cfg/dev/logback.xml");
            if (!file.exists()) {
                file = new File("./cfg/dev/logback.xml");
            }
            if (!file.exists()) {
                file = new File("../cfg/dev/logback.xml");
            }
            filePath = file.getAbsolutePath();
            if (!file.exists()) {
                System.out.println("*****initLogBack logback.xml not exists*******,filePath:" + filePath);
                throw new Exception("logback.xml file not exists.filePath:" + filePath);
            }
            inputStream = new FileInputStream(file);

            JoranConfigurator configurator = new JoranConfigurator();
            LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
            configurator.setContext(loggerContext);

            loggerContext.reset();
            configurator.doConfigure(inputStream);

        } catch (Exception e) {
            System.out.println("initLogBack,filePath=" + filePath+",exception."+e.getMessage());
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ee) {
                    // 关闭失败时忽略
                }
            }
            System.out.println("*****initLogBack end*******,filePath=" + filePath);
        }
    }
}

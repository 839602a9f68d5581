/*
 * Initializes the coordination tree in ZooKeeper once, reading connection settings and core node
 * defaults from zkinit.properties under the configuration directory. It connects through
 * ZKUtilImpl and, only when the root node is absent, fills a CoreDataVO with FTP, console path,
 * base database, controller ratio and description values, then writes it with empty middleware and
 * extend data. An existing tree is left untouched, and the connection is closed in both cases.
 */
package com.welrarix.gframe.run;

import com.welrarix.gframe.common.config.ConfigUtil;
import com.welrarix.gframe.common.constant.SysEnvVar;
import com.welrarix.gframe.common.dc.DCUtil;
import com.welrarix.gframe.common.dc.vo.node.CoreDataVO;
import com.welrarix.gframe.common.dc.vo.node.ExtendDataVO;
import com.welrarix.gframe.common.dc.vo.node.MiddlewareDataVO;
import com.welrarix.gframe.common.dc.zookeeper.ZKUtilImpl;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * zk 初始化的main方法，初始化zk的数据，包括基本的树结构
 */
public class ZKInitMain {
    private static final Log log = LogFactory.getFactory().getInstance(ZKInitMain.class);

    public static void main(String[] args) {
        // String concatenation turns null into the text "null", so the comparison is against
        // "null" followed by the separator; any other home value lets initialization proceed, and
        // a match falls through to the missing environment variable error.
        if (!SysEnvVar.GFRAME_DIR_HOME.equals(null + SysEnvVar.SYS_FILE_SPARATOR)) {
            String fileName = SysEnvVar.GFRAME_DIR_CFG + "zkinit.properties";
            ConfigUtil configUtil = new ConfigUtil(fileName);
            String serverList = configUtil.get("serverList", "127.0.0.1:2181");
            // The boolean below comes from the shared ConfigUtil instance rather than from
            // zkinit.properties, unlike the other settings read here.
            Integer timeOut = configUtil.get("timeOut", 30000);
            boolean zkIsDigest = ConfigUtil.getInstance().get("zkIsDigest", false);
            
            // 创建zk连接
            DCUtil dcUtil=new ZKUtilImpl(serverList,timeOut,zkIsDigest);
            // Checking first makes repeated runs harmless: a second run logs that the tree exists
            // and writes nothing.
            if (!dcUtil.exsitGFrame()) {
                log.info("不存在根节点，开始初始化");
                // 设定初始的核心节点基本信息
                CoreDataVO coreDataVO = new CoreDataVO();
                // ftp信息
                String ftpIP = configUtil.get("gframe.core.ftpIP", "127.0.01");
                String ftpPort = configUtil.get("gframe.core.ftpPort", "21");
                String ftpType = configUtil.get("gframe.core.ftpType", "ftp");
                String userName = configUtil.get("gframe.core.userName", "gframe");
                String passWord = configUtil.get("gframe.core.passWord", "gfame");
                coreDataVO.setFtpIP(ftpIP);
                coreDataVO.setFtpPort(ftpPort);
                coreDataVO.setFtpType(ftpType);
                coreDataVO.setUserName(userName);
                coreDataVO.setPassWord(passWord);
                // web控制台路径，NDS从其下的protocalData取协议文件
                coreDataVO.setWebPath(configUtil.get("gframe.core.webPath", ""));
                coreDataVO.setElementPath(configUtil.get("gframe.core.elementPath", ""));
                // 基础数据库
                String baseUrl = configUtil.get("gframe.core.baseUrl", "");
                String baseDriver = configUtil.get("gframe.core.baseDriver", "com.mysql.jdbc.Driver");
                String baseUser = configUtil.get("gframe.core.baseUser", "root");
                String basePassword = configUtil.get("gframe.core.basePassword", "123");
                String baseMaxConnectionNum = configUtil.get("gframe.core.baseMaxConnectionNum", "20");
                coreDataVO.setBaseUrl(baseUrl);
                coreDataVO.setBaseDriver(baseDriver);
                coreDataVO.setBaseUser(baseUser);
                coreDataVO.setBasePassword(basePassword);
                coreDataVO.setBaseMaxConnectionNum(baseMaxConnectionNum);
                // 默认的controller比例
                Float controllerPercent = configUtil.get("gframe.core.controllerPercent", 0.1f);
                coreDataVO.setControllerPercent(controllerPercent);
                // desc默认为启动时间
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                // When no description is configured, the default is "start time:" plus the current
                // time in yyyy-MM-dd HH:mm:ss format.
                String desc = configUtil.get("gframe.core.desc", "start time:" + sdf.format(new Date()));
                coreDataVO.setDesc(desc);
                // Only the core data carries values; the middleware and extend parts are freshly
                // constructed objects with nothing set.
                dcUtil.initDCData(new MiddlewareDataVO(), coreDataVO, new ExtendDataVO());
                log.info("ZK初始化完成");
            }
            else {
                log.info("已经存在树，不用初始化");
            }
            // Reached after either branch; a failed close is logged and not rethrown, so main
            // still returns normally.
            try {
                dcUtil.close();
            } catch (Exception e) {
                log.error(e.getMessage(), e);
            }
        }
        else {
            log.error("缺少环境变量，请确认启动脚本的配置项");
            return;
        }
    }
}

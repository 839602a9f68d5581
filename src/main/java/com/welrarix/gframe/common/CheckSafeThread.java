package com.welrarix.gframe.common;

import com.welrarix.gframe.common.config.ConfigUtil;
import com.welrarix.gframe.common.constant.SysEnvVar;
import com.welrarix.gframe.util.MercuryUtil;
import com.welrarix.gframe.util.SysInfoAuto;
import com.welrarix.gframe.util.db.SqlUtil;

import java.sql.Connection;
import java.sql.Statement;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 检查系统运行时效
 */
public class CheckSafeThread extends Thread {

    private static final Log log = LogFactory.getFactory().getInstance(CheckSafeThread.class);

    private MercuryUtil mercuryUtil;

    public CheckSafeThread() throws Exception {
        this.mercuryUtil = MercuryUtil.getMercuryUtil();
    }

    @Override
    public void run() {
        while (true) {
            try {
                /* 检查系统运行时效 */
                log.info("check safe......");
                // Stays in the loop while getlastDay() + 1 is positive, i.e. while getlastDay() is
                // -1 or more; only a value below -1 falls through to the exit path.
                if (mercuryUtil.getlastDay() + 1L > 0L) {
                    // The continue still runs the finally block, so each check is followed by a
                    // 30-minute sleep.
                    continue;
                }
            } catch (Exception e) {
                log.error("check safe thread error", e);
                // An exception while checking does not stop the thread; it is logged and the loop
                // retries after the same sleep.
                continue;
            } finally {
                try {
                    // 30 * 60 * 1000 = 1,800,000 ms, so the check runs at most once every 30
                    // minutes.
                    Thread.sleep(30 * 60 * 1000L);
                } catch (Exception e) {
                    log.error(e.getMessage(), e);
                }
            }

            /* 时间到了，记录后退出 */
            try {
                // A failure to read the IP or to write the record is only logged; the process
                // still exits below.
                String cfgIp = SysInfoAuto.getIP();
                // 数据库记录
                recordLicenseInfo("Effective Data Has Passed", cfgIp);
            } catch (Exception e) {
                log.error("exit error", e);
            }
            log.info("ready to exit system");
            // Exit status 1 ends the whole JVM, not just this thread, so the return after it is
            // never reached.
            System.exit(1);
            return;
        }

    }

    /**
     * Writes one row to SERVERDEPLOYINFO in config_db with STATUS 1; every failure is logged and
     * swallowed so the caller can go on to exit.
     */
    private static void recordLicenseInfo(String desc, String cfgIp) {
        String descAll = new StringBuilder("start process failed[license][").append(desc).append("]").toString();
        log.error(descAll);

        ConfigUtil cfgUtil = ConfigUtil.getInstance();
        // "0default0" marks that no servername is configured yet.
        String serverName = cfgUtil.get("servername", "0default0");
        if (serverName.equals("0default0")) {
            // Replaces each file separator in the home directory with a dot. replaceAll treats
            // SYS_FILE_SPARATOR as a regex pattern.
            String sysPath = SysEnvVar.GFRAME_DIR_HOME.replaceAll(SysEnvVar.SYS_FILE_SPARATOR, ".");
            String suf = new StringBuilder(String.valueOf(cfgIp)).append("_").append(sysPath).toString();
            serverName = new StringBuilder("server_").append(suf).toString();
            // Stores the generated name, so later calls in this process reuse it instead of
            // rebuilding it.
            cfgUtil.set("servername", serverName);
        }

        String sql = new StringBuilder("	INSERT INTO SERVERDEPLOYINFO(SERVERNAME,DESCINFO,STATUS)").append(
                "VALUES('").append(serverName).append("','").append(desc).append("',").append(1).append(")")
                .toString();
        Connection con = null;
        Statement ps = null;
        try {
            con = SqlUtil.getInstance().getCon("config_db");
            if (con == null) {
                log.error("未能取得数据库连接");
                // With no connection the record is skipped, and the caller still exits.
                return;
            }
            ps = con.createStatement();
            ps.executeUpdate(sql);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        } finally {
            if (ps != null) {
                try {
                    ps.close();
                    ps = null;
                } catch (Exception e) {
                    log.error(e.getMessage(), e);
                }
            }
            // Releases the connection even if the insert failed.
            SqlUtil.getInstance().close(con, null, null);
        }
    }

}

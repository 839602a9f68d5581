/*
 * Runs SQL statements right away, in two ways. sqlExecute borrows a connection from SqlUtil for
 * each call and hands it back in finally. sqlExecute2 keeps one private connection to the runtime
 * database, which createconnection opens on first use from the core data's base driver, URL, user
 * and password. Both log and swallow every exception, so callers get no signal that a statement
 * failed. The single shared instance comes from getInstance.
 */
package com.welrarix.gframe.controller.service;

import com.welrarix.gframe.common.dc.DCFactory;
import com.welrarix.gframe.common.dc.DCUtil;
import com.welrarix.gframe.common.dc.vo.node.CoreDataVO;
import com.welrarix.gframe.util.db.SqlUtil;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 实时执行sql
 */
public class SqlExecuteImmediateUtil {
    protected Log log = LogFactory.getFactory().getInstance(this
            .getClass());

    private static SqlExecuteImmediateUtil executeImmediateUtil = new SqlExecuteImmediateUtil();

    public static SqlExecuteImmediateUtil getInstance() {
        return executeImmediateUtil;
    }

    private SqlExecuteImmediateUtil() {
    }

    /**
     * Runs the text through a plain Statement and returns nothing, so any result set or update
     * count is discarded.
     */
    public void sqlExecute(String sql) {
        Connection con = null;
        Statement statement = null;
        log.info("immediate exe sql--"+sql);
        try {
            con = SqlUtil.getInstance().getCon();
            statement = con.createStatement();
            statement.execute(sql);
            log.info("immediate exe");
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        } finally {
            SqlUtil.getInstance().close(con, statement, null);
        }
    }

    /**
     * Long-lived connection owned by sqlExecute2; null means it has not been opened yet or was
     * dropped after an error.
     */
    private Connection conn=null;

    private synchronized void createconnection() throws Exception{
            log.info("准备创建运行库连接");
            DCUtil dcUtil = DCFactory.getDcUtil();
            CoreDataVO coreDataVO = dcUtil.getCoreData();
            String driver = coreDataVO.getBaseDriver();
            String url = coreDataVO.getBaseUrl();
            String username = coreDataVO.getBaseUser();
            String password = coreDataVO.getBasePassword();
            log.info("运行库连接信息["+driver+"]["+url+"]["+username+"]");

            // Loading the driver class registers it with DriverManager before getConnection is
            // asked for the URL.
            Class.forName(driver);
            this.conn = DriverManager.getConnection(url, username, password);
    }

    /**
     * Synchronized, so callers share the one connection one at a time; after any failure the
     * connection is closed and set to null, and the next call opens a fresh one.
     */
    public synchronized void sqlExecute2(String sql){
        PreparedStatement ps = null;

        try{
            if(conn==null)
            {
                createconnection();
            }
            log.info("ps immediate exe start sql--"+sql);
            ps = conn.prepareStatement(sql);
            ps.execute();

            log.info("ps immediate exe finish sql--["+sql+"]");

        } catch (Exception e) {
            log.error("执行sql["+sql+"]出现错误",e);
            if(conn!=null)
            {
                try {
                    conn.close();
                    conn = null;
                } catch (SQLException e1) {
                    e1.printStackTrace();
                }
            }

        } finally {

            if(ps!=null)
            {
                try{
                    ps.close();
                }catch (SQLException e)
                {
                    log.error(e);
                }

                ps = null;
            }
        }

    }

}

/*
 * Builds one process-wide JDBC connection pool from the core data settings and hands out
 * connections from it, along with static and instance helpers that run SQL and turn results into
 * lists and maps. init reads the configured datasource type and starts a Proxool, Durid or Hikari
 * pool, each reachable under the aliases "config_db" and "run_db". The init methods set the shared
 * isInit flag and the dstype field, and getCon polls until the flag is set before picking a source
 * by dstype. Callers own the connections they get and give them back through close, which resets
 * auto-commit first.
 */
package com.welrarix.gframe.util.db;

import com.alibaba.druid.pool.DruidDataSource;
import com.alibaba.druid.pool.DruidDataSourceFactory;
import com.welrarix.gframe.common.dc.DCFactory;
import com.welrarix.gframe.common.dc.DCUtil;
import com.welrarix.gframe.common.dc.vo.node.CoreDataVO;
import com.welrarix.gframe.util.StringUtil;
import com.welrarix.gframe.util.helper.SysHelper;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.naming.NamingException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.logicalcobwebs.proxool.ProxoolException;

/**
 * 采用Proxool/Durid/Hikari数据库连接池管理数据库
 */
public class SqlUtil {
    /**
     * Static logger shared by the static helpers and the instance methods.
     */
    private static Log     log    = LogFactory.getFactory().getInstance(SqlUtil.class);

    /**
     * Static flag set only after a pool has been built. getCon loops on it, so a connection
     * request made before init waits instead of failing.
     */
    private static boolean           isInit = false;
    /**
     * Eagerly created singleton. The private constructor makes getInstance the only way to reach
     * it.
     */
    private static final SqlUtil     sqlUtil = new SqlUtil();
    /**
     * Durid sources keyed by alias. initDurid puts the same source under both aliases.
     */
    private static Map<String,DruidDataSource>    duridDatasources = new HashMap<String,DruidDataSource>();
    /**
     * Hikari sources keyed by alias, filled the same way as the Durid map.
     */
    private static Map<String,HikariDataSource>    hikariDatasources = new HashMap<String,HikariDataSource>();

    private enum DataSourceType {
        Proxool, Durid, Hikari
    }

    /**
     * Defaults to Proxool. initProxool never assigns this field, so getCon relies on the default
     * to route to ProxoolPool.
     */
    private DataSourceType dstype = DataSourceType.Proxool;
    /**
     * Holds the HSQLDB driver class until initDurid or initProxool replaces it with the configured
     * base driver. initHikari leaves it unchanged.
     */
    private String confDBDriver="org.hsqldb.jdbc.JDBCDriver";
    /**
     * 获取连接池
     * 
     * @return 数据库连接池对象
     */

    public static SqlUtil getInstance() {
        return sqlUtil;
    }

    private SqlUtil() {
    }
    public String getConfDBDriver(){
        return confDBDriver;
    }

    /**
     * 初始化系统时调用
     * 
     * @throws Exception
     */

    public void init() throws Exception {
        DCUtil dcUtil = DCFactory.getDcUtil();
        // Matching is case-insensitive because the value is lower-cased. A value outside the three
        // cases builds no pool, so isInit stays false and getCon keeps waiting.
        String dstype=dcUtil.getDatasourceType().toLowerCase();

        boolean isIpv6Enable=dcUtil.isIpv6Enable();
        switch (dstype) {
        case "hikari":
        	this.initHikari();
        	break;
        case "durid":
            this.initDurid();
            break;            
        case "proxool":
            {
            	// When the type is "proxool" but IPv6 is enabled, the Durid pool is started in its
            	// place.
            	if(isIpv6Enable) {
            		log.info("初始化Durid连接池");
            		this.initDurid();
            	}
            	else {
            		log.info("初始化Proxool连接池");
            		this.initProxool();
            	}
                break;
            }
        }
    }

    /**
     * 初始化Durid数据库连接池
     * 
     * @throws Exception 
     */

    public void initDurid() throws Exception {

        try {
            DCUtil dcUtil = DCFactory.getDcUtil();
            CoreDataVO coreDataVO = dcUtil.getCoreData();
            this.confDBDriver=coreDataVO.getBaseDriver();
            // The keys use Druid's factory property names. A minimum of 5 idle connections is
            // fixed here, while the active maximum comes from configuration.
            Map properties = new HashMap();
			properties.put("url", coreDataVO.getBaseUrl());
			properties.put("username", coreDataVO.getBaseUser());
			properties.put("password", coreDataVO.getBasePassword());
			properties.put("minIdle","5");
			properties.put("maxActive",coreDataVO.getBaseMaxConnectionNum());
			DruidDataSource source = (DruidDataSource) DruidDataSourceFactory.createDataSource(properties);
			// Both aliases point to one pool, so config and run connections share its limits.
			duridDatasources.put("config_db",source);
			duridDatasources.put("run_db",source);
    		// isInit is set before dstype changes. A getCon call that wakes between these two
    		// lines would still route by the old dstype.
    		this.isInit=true;
			dstype=DataSourceType.Durid;
			log.info("初始化Durid数据库连接池成功");
        } catch (ProxoolException e) {
            log.error("初始化Durid数据库连接池报错", e);
        }

    }

/**
     * 初始化Hikari数据库连接池
     * 
     * @throws Exception 
     */

    public void initHikari() throws Exception {

        try {
        	log.info("初始化Hikari数据库连接池");
            DCUtil dcUtil = DCFactory.getDcUtil();
            CoreDataVO coreDataVO = dcUtil.getCoreData();
            HikariConfig config = new HikariConfig();
            config.setJdbcUrl(coreDataVO.getBaseUrl());
            config.setUsername(coreDataVO.getBaseUser());
            config.setPassword(coreDataVO.getBasePassword());
            // The idle value is added as a data source property, not set on HikariConfig directly.
            config.addDataSourceProperty("minimumIdle", "5");
            HikariDataSource ds = new HikariDataSource(config);
			// As with Durid, one Hikari pool serves both aliases.
			hikariDatasources.put("config_db",ds);
			hikariDatasources.put("run_db",ds);
    		this.isInit=true;
			dstype=DataSourceType.Hikari;
			log.info("初始化Hikari数据库连接池成功");
        } catch (ProxoolException e) {
        	e.printStackTrace();
            log.error("初始化Hikari数据库连接池报错", e);
        }

    }

    /**
     * 初始化Proxool数据库连接池
     * 
     * @throws Exception 
     */

    public void initProxool() throws Exception {
        try {
            DCUtil dcUtil = DCFactory.getDcUtil();
            CoreDataVO coreDataVO = dcUtil.getCoreData();
            this.confDBDriver=coreDataVO.getBaseDriver();
            // Declares two separate Proxool pools, jdbc-1 ("config_db") and jdbc-2 ("run_db"),
            // with the same URL, credentials and limits. Unlike the other pool types, each alias
            // gets its own connections here.
            Properties pro = new Properties();
            // base
            pro.put("jdbc-1.proxool.alias", "config_db");
            pro.put("jdbc-1.proxool.driver-url", coreDataVO.getBaseUrl());
            pro.put("jdbc-1.proxool.driver-class", coreDataVO.getBaseDriver());
            pro.put("jdbc-1.user", coreDataVO.getBaseUser());
            pro.put("jdbc-1.password", coreDataVO.getBasePassword());
            pro.put("jdbc-1.proxool.maximum-connection-count",
                    coreDataVO.getBaseMaxConnectionNum());

            // Keeps at least 3 open connections per pool and lets up to 100 be built at the same
            // time.
            pro.put("jdbc-1.proxool.minimum-connection-count", "3");
            pro.put("jdbc-1.proxool.simultaneous-build-throttle", "100");
            // 超过时间链接断开
            pro.put("jdbc-1.proxool.maximum-active-time", "600000");
            // Proxool keeps 2 spare connections ready beyond those in use.
            pro
                    .put("jdbc-1.proxool.prototype-count", "2");
 
            // run
            pro.put("jdbc-2.proxool.alias", "run_db");
            pro.put("jdbc-2.proxool.driver-url", coreDataVO.getBaseUrl());
            pro.put("jdbc-2.proxool.driver-class", coreDataVO.getBaseDriver());
            pro.put("jdbc-2.user", coreDataVO.getBaseUser());
            pro.put("jdbc-2.password", coreDataVO.getBasePassword());
            pro.put("jdbc-2.proxool.maximum-connection-count",
                    coreDataVO.getBaseMaxConnectionNum());

            pro.put("jdbc-2.proxool.minimum-connection-count", "3");
            pro.put("jdbc-2.proxool.simultaneous-build-throttle", "100");
            // 超过时间链接断开
            pro.put("jdbc-2.proxool.maximum-active-time", "600000");
            pro

                    .put("jdbc-2.proxool.prototype-count", "2");
            // The whole property set is passed to ProxoolPool in one call. isInit is set only if
            // that call returns without throwing.
            ProxoolPool.getInstance().configure(pro);
            this.isInit=true;
            log.info("初始化Proxool数据库连接池成功");
        } catch (ProxoolException e) {
            log.error("初始化Proxool数据库连接池报错", e);
        }
        
    }

    /**
     * Runs a script file statement by statement on the given connection. The connection is neither
     * committed nor closed here.
     */
    public static void executeSQL(Connection con, String file) throws SQLException, FileNotFoundException, IOException {
        Statement ps = con.createStatement();
        BufferedReader br = new BufferedReader(new FileReader(file));
        String line = null;
        String sql = "";
        
        while ((line = br.readLine()) != null) {
            // Each line is padded with spaces so that joined lines do not merge tokens. For
            // example, "create table a(" and "x int);" become " create table a(  x int); ", which
            // is run with its semicolon. Text after the last semicolon is never executed.
            sql += " " + line + " ";
            if (sql.trim().endsWith(";")) {
                try {
                    ps.execute(sql);
                } catch (SQLException e) {
                    log.error(e);
                }
                sql = "";
            }
        }
        if (ps != null) {
            ps.close();
        }
        br.close();
    }

    /**
     * Reads every row into a map keyed by the lower-cased column name, with values passed through
     * StringUtil.null2String. If two columns share a name, the later one overwrites the earlier.
     * The connection stays open.
     */
    public static List<HashMap<String, String>> sql2list(Connection con,
            String sql) throws SQLException {

        ResultSet rs = null;
        List<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
        Statement stmt = con.createStatement();
        rs = stmt.executeQuery(sql);
        ResultSetMetaData meta = rs.getMetaData();
        int fdcount = meta.getColumnCount();
        int i = 1;
        while (rs.next()) {
            HashMap<String, String> map = new HashMap<String, String>();
            for (i = 1; i <= fdcount; i++) {
                map.put(meta.getColumnName(i).toLowerCase(), StringUtil
                        .null2String(rs.getString(i)));
            }
            list.add(map);
        }
        rs.close();

        stmt.close();
        return list;
    }

    /**
     * Collects column 1 of every row. On any error it logs and returns the rows read so far, which
     * may be none, and the statement and result set are closed either way.
     */
    public List<String> queryList(Connection con, String sql) {
        ResultSet rs = null;
        Statement stmt = null;

        List<String> list = new ArrayList<String>();
        try {
            list = new ArrayList<String>();
            stmt = con.createStatement();
            rs = stmt.executeQuery(sql);
            while (rs.next()) {
                list.add(rs.getString(1));
            }
        } catch (Exception e) {
            log.error(e);
        } finally {
            close(null, stmt, rs);
        }
        return list;

    }

    /**
     * Returns Statement.execute's result, which is true when the first result is a ResultSet. The
     * SQLException is rethrown after the statement is closed, and the connection stays open.
     */
    public boolean executeSQL(String sql, Connection conn) throws SQLException {
        Statement stmt = null;
        boolean b = false;

        try {
            stmt = conn.createStatement();
            b = stmt.execute(sql);
        } catch (SQLException e) {
            throw e;
        } finally {
            SqlUtil.getInstance().close(null, stmt, null);
        }
        return b;
    }

    public boolean syncExecuteSql(String sql, Connection conn)
            throws SQLException {
        boolean result = false;
        // Only delegates to executeSQL with the same arguments.
        result = executeSQL(sql, conn);
        return result;
    }

    /**
     * 获得一个指定名称的数据库连接
     * 
     * @param conType
     *            连接名
     * @return
     */

    public Connection getCon(String conType) throws Exception {
        Connection conn = null;
        try {
        	// Polls every 500 ms until an init method has finished.
        	while(isInit==false) {
        		SysHelper.waitIt(this, 500L);
        	}
        	switch(dstype) {
        		case Proxool:
        	        return ProxoolPool.getInstance().getConnection(conType);
        		case Durid:
        			// Only "config_db" and "run_db" are stored. Any other name finds no source and
        			// throws a NullPointerException, which is rethrown to the caller.
        			return (Connection)duridDatasources.get(conType).getConnection();
        		case Hikari:
        			return hikariDatasources.get(conType).getConnection();
        	}
        }
        catch (Exception e) {
            throw e;
        }
		return conn;
    }

    /**
     * 获得一个数据库连接
     * 
     * @return
     * @throws Exception
     */

    public Connection getCon() throws Exception {
        Connection conn = null;
        try {
        	while(isInit==false) {
        		SysHelper.waitIt(this, 500L);
        	}
        	switch(dstype) {
        		case Proxool:
        			// Same as getCon(String) with the alias fixed to "run_db".
        			return ProxoolPool.getInstance().getConnection("run_db");
        		case Durid:
        			return (Connection)duridDatasources.get("run_db").getConnection();
        		case Hikari:
        			return hikariDatasources.get("run_db").getConnection();
        	}
        }
        catch (Exception e) {
            throw e;
        }
		return conn;
    }

    /**
     * 释放资源
     * 
     * @param con
     * @param stmt
     * @param result
     */

    private void release(Connection con, Statement stmt, ResultSet result) {
        try {
            if (result != null) {
                result.close();
            }
        } catch (SQLException e) {
        }
        try {
            if (stmt != null) {
                stmt.close();
            }
        } catch (SQLException e) {
        }
        try {
            if (con != null && !con.isClosed()) {
                // Auto-commit is turned back on before closing, so a connection handed back to the
                // pool does not keep a caller's transaction mode.
                con.setAutoCommit(true);
                con.close();
            }
        } catch (SQLException e) {
        }

    }

    /**
     * Chosen when the statement argument's static type is Statement or null. A PreparedStatement
     * argument selects the overload below.
     */
    public void close(Connection con, Statement stmt, ResultSet result) {
        release(con, stmt, result);
    }

    /**
     * Closes the prepared statement itself, then hands the result set and connection to release.
     */
    public void close(Connection con, PreparedStatement ps, ResultSet result) {
        try {
            if (ps != null) {
                ps.close();
            }
        } catch (SQLException e) {
        }
        release(con, null, result);
    }

    public void rollback(Connection con) throws Exception {
        if (con != null)
            con.rollback();
    }

    /**
     * pagePra[0] is the number of rows to skip and pagePra[1] is the page size, so the array needs
     * at least two elements.
     */
    public static List Sql2ListByPage(Connection con, int[] pagePra,
            String clausesql) throws SQLException, NamingException, Exception {

        List list = new ArrayList();

        Statement pstmt = null;
        ResultSet rs = null;
        // A scroll-insensitive result set is required for absolute() below.
        pstmt = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,
                ResultSet.CONCUR_READ_ONLY);
        rs = pstmt.executeQuery(clausesql);
        ResultSetMetaData meta = rs.getMetaData();
        int fdcount = meta.getColumnCount();
        int i = 1;

        if (pagePra[0] > 0) {
            // absolute(n) places the cursor on row n, so the first next() reads row n+1. With {20,
            // 10}, rows 21 to 30 are returned. An offset of 0 starts before the first row.
            rs.absolute(pagePra[0]);
        }

        int recCount = 0;
        // Stops after pagePra[1] rows, or earlier when the result runs out. A size of 0 or less
        // returns an empty list.
        while ((recCount)++ < pagePra[1]) {
            if (rs.next()) {
                HashMap map = new HashMap();
                for (i = 1; i <= fdcount; i++) {
                    map.put(meta.getColumnName(i).toLowerCase(), StringUtil
                            .null2String(rs.getString(i)));
                }
                list.add(map);
            } else {
                break;
            }
        }

        rs.close();
        pstmt.close();

        return list;

    }

    /**
     * Returns column 1 of the first row as an int, for queries such as select count(*). It returns
     * 0 when there are no rows.
     */
    public static int getCountBySql(Connection con, String sql)
            throws SQLException {

        ResultSet rs = null;
        Statement stmt = con.createStatement();
        rs = stmt.executeQuery(sql);

        int num = 0;
        if (rs.next()) {
            num = rs.getInt(1);
        }

        rs.close();
        stmt.close();

        return num;
    }

    /**
     * Demo that creates table t11 in run_db and prints its row count. It calls no init method
     * first, so getCon waits on isInit.
     */
    public static void main(String args[]) {

        Connection con = null;
        try {
            con = SqlUtil.getInstance().getCon("run_db");
            Statement stmt=con.createStatement();
            stmt.execute("create table t11(t11 varchar(255))");
            stmt.execute("insert into t11 values('a1')");
            ResultSet rs=stmt.executeQuery("select count(*) from t11");
            if(rs.next()) {
            	System.out.println(rs.getString(1));
            }
            
        } catch (Exception e) {
            log.error(e);
        }
        finally{
            if (con != null)
                try {
                    con.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
        }
    }

}

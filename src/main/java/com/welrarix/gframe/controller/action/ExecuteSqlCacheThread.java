/*
 * Drains SQL statements queued in SqlExecuteCacheFactory and runs them on a new connection each
 * pass. The statements go out as one JDBC batch; if the batch fails, each is retried alone and
 * each failure is logged. It waits 5 s when no connection is available and interval ms when the
 * queue is empty.
 */
package com.welrarix.gframe.controller.action;

import com.welrarix.gframe.common.DataProcessThread;
import com.welrarix.gframe.controller.service.SqlExecuteCacheFactory;
import com.welrarix.gframe.util.db.SqlUtil;
import com.welrarix.gframe.util.helper.SysHelper;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedList;

public class ExecuteSqlCacheThread extends DataProcessThread {
	private SqlExecuteCacheFactory sqlCache = SqlExecuteCacheFactory.getInstance();

	@Override
	public void dispose() {
		while(isStart()){
			Connection con = null;
			try {
				con=SqlUtil.getInstance().getCon();
				if(con==null){
					log.error("未能取得数据库连接");
					SysHelper.waitIt(this,5000);
					continue;
				}
				LinkedList<String> sqlList = sqlCache.takeBatch();
				if(sqlList.size()==0){
					SysHelper.waitIt(this,interval);//无待执行sql时休息
					continue;									
				}
				Statement ps = con.createStatement();
				for(String sql:sqlList){
					ps.addBatch(sql);					
				}
				try {
					ps.executeBatch();					
				} catch (SQLException e) {
					log.error("批量入库失败"+e.getMessage());
					for(String sql:sqlList){
						try {
							ps.execute(sql);
						} catch (SQLException e1) {
							log.error("执行sql["+sql+"]失败"+e1.getMessage());
						}
					}
				}
				sqlList.clear();
			}catch (Exception e) {
				log.error("异步入库失败！",e);
				SysHelper.waitIt(this,5000);
			}catch (Error e) {
				log.error("异步入库失败！",e);		
				SysHelper.waitIt(this,2000);//2000ms
			}finally{
				// Runs on every path, including both continue branches, so each pass closes the
				// connection it opened.
				SqlUtil.getInstance().close(con,null,null);
			}
		}
		log.debug(this.getClass().getName()+"线程退出!");
	}

	/**
	 * Set when the instance is constructed, so the 10 ms idle wait applies from the first pass.
	 */
	private int interval = 10;//空闲等待间隔，毫秒
	
}

/*
 * Keeps one process-wide queue of SQL statements for later batch execution, or hands a statement
 * straight to SqlExecuteImmediateUtil when it must run at once. Producers call addBatch, and a
 * consumer drains everything queued so far with takeBatch, which swaps in a fresh list. Every
 * access to the queue is synchronized on the same lock object.
 */
package com.welrarix.gframe.controller.service;

import java.util.LinkedList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 项目名称：GFrame<br>
 * 类名称：SqlExecuteCacheFactory<br>
 * 类描述：SqlExecute缓存工场类，用于缓存SQL语句<br>
 */
public class SqlExecuteCacheFactory {

    private static Log                      log           = LogFactory.getFactory().getInstance(
            SqlExecuteCacheFactory.class);

    private LinkedList<String>              batchlist     = new LinkedList<String>();

    private                                 byte[] lock   = new byte[1];

    private static int                      maxLength     = 100000;

    /**
     * Created eagerly when the class loads, and getInstance returns this single instance.
     */
    private static SqlExecuteCacheFactory   sqlcache      = new SqlExecuteCacheFactory();

    private SqlExecuteCacheFactory() {
    }

    public static SqlExecuteCacheFactory getInstance() {
        return sqlcache;
    }

    /**
     * 添加SQL执行语句(支持批量执行)
     * 
     * @param sql
     */
    public void addBatch(String sql) {
        this.addBatch(sql, false);
    }

    /**
     * 添加SQL执行语句(支持批量执行)
     * 
     * @param sql
     * @param immediate
     *            是否立即执行SQL语句
     */
    public void addBatch(String sql, boolean immediate) {
        // 去除不支持的null值
        sql = sql.replaceAll("'null'", "''");
        if (!immediate) {
            synchronized (lock) {
                // The check uses <=, so a statement is still added at size 100000 and the queue
                // can hold 100001. Beyond that, new statements are dropped with a warning instead
                // of blocking the caller.
                if (batchlist.size() <= maxLength) {
                    batchlist.addLast(sql);
                } else {
                    log.warn("批量执行SQL缓存超过最大容量[" + maxLength + "]，丢弃SQL：" + sql);
                }
            }
        } else {
            // Immediate statements bypass the queue and its size limit, but the 'null' rewrite
            // above still applies to them.
            SqlExecuteImmediateUtil.getInstance().sqlExecute2(sql);
        }
    }

    /**
     * 取出已投递的SQL语句
     * 
     * @return
     */
    public LinkedList<String> takeBatch() {
        LinkedList<String> sqlList = null;
        synchronized (lock) {
            // Swapping the reference gives the caller the filled list to iterate without the lock
            // while producers write to the new one. The returned list is never null, though it may
            // be empty.
            sqlList = this.batchlist;
            this.batchlist = new LinkedList<String>();
        }
        return sqlList;
    }


    /**
     * 设置不立即执行
     */
    public void setNoImmediate() {
    }

    /**
     * 清空batch执行队列
     */
    public void clearBatchCache() {
        synchronized (lock) {
            batchlist.clear();
        }
    }

}

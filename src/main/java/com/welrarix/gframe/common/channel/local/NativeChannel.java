/*
 * Buffers elements in memory in a fixed-capacity ArrayBlockingQueue, 50000 by default. Writers
 * drop the element when the queue is full instead of waiting. readData blocks until an element
 * arrives, readData(timeout) waits a bounded time, and readAllData drains everything at once.
 * Logged payloads are cut to 300 characters.
 */
package com.welrarix.gframe.common.channel.local;

import com.welrarix.gframe.common.channel.DataChannel;
import com.welrarix.gframe.util.helper.ExceptionHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>
 * Description: 本地数据通道
 * </p>
 */
public class NativeChannel<E> extends DataChannel<E> {
	private final BlockingQueue<E> queue;// 阻塞对列
    private static int MAX_LENGTH = 50000;// 队列默认最大长度
    private static Log log = LogFactory.getFactory().getInstance(
            NativeChannel.class);

    public NativeChannel(String channelName) {
        super(channelName);
        queue = new ArrayBlockingQueue<E>(MAX_LENGTH);
    }

    /**
     * maxlength must be at least 1, or ArrayBlockingQueue rejects it.
     */
    public NativeChannel(String channelName, int maxlength) {
        super(channelName);
        queue = new ArrayBlockingQueue<E>(maxlength);
    }

    @Override
    public E readData() {
    	E data = null;
        try {
            // Blocks until an element exists; if the thread is interrupted, the error is logged
            // and null is returned.
            data = queue.take();
        } catch (Exception e) {
            log.error(ExceptionHelper.createExeptionStr(e));
        }
        return data;
    }

    /**
     * @param timeout 等待时间（毫秒）
     * @return E 超时未取到数据时返回null
     * @throws InterruptedException
     */
    public E readData(long timeout) throws InterruptedException {
    	// Returns null when nothing arrives within timeout milliseconds; interruption is passed to
    	// the caller here.
    	E data = queue.poll(timeout, TimeUnit.MILLISECONDS);
        return data;
    }

    /**
     * 写入数据，通道已满时丢弃消息
     * @param data
     * @return boolean 被中断时返回false
     */
    @Override
    public boolean writeData(E data) {
        try {
        	// Null elements are skipped but reported as written, since the queue cannot hold null.
        	if(data == null){
        		return true;
        	}
            // The full check and the put are separate steps, so with concurrent writers put can
            // still wait if another writer takes the last slot in between.
            if (!this.isFull()) {// 最大限制
                queue.put(data);
                return true;
            } else {
                log.warn("通道[" + this.getName() + "]上限，消息被丢弃["
                        + logData(data.toString()) + "]");
                // A dropped message still returns true; only interruption returns false.
                return true;
            }
        } catch (InterruptedException e) {
            log.error(logData(data.toString()) + "被写入" + this.getName() + "时失败");
            return false;
        }
    }

    /**
     * The queue's iterator is weakly consistent and does not take elements out.
     */
    public Iterator<E> iterator() {
        return queue.iterator();
    }

    @Override
    public boolean isReadable() {
        return true;
    }

    @Override
    public boolean isWritable() {

        if (this.isFull()) {
            return false;
        } else {
            return true;
        }
    }

    @Override
    public int size() {
        return queue.size();
    }

    public boolean isEmpty() {
    	return queue.isEmpty();
    }

    public boolean isFull() {
        if (queue.remainingCapacity() == 0) {
            return true;
        }
        return false;
    }

    @Override
    public void removeAllData() {
        queue.clear();
    }

    /**
     * <p>
     * Description: 一次性读出全部数据
     * </p>
     * @return List 集合
     */
    public List<E> readAllData() {
        List<E> c = new ArrayList<E>();
        // drainTo moves every element present into the list and empties the queue; with nothing
        // queued the list is empty, not null.
        queue.drainTo(c);
        return c;
    }

    /**
     * <p>
     * Description: 日志过长时截断
     * </p>
     * @param data
     * @return String
     */
    private String logData(String data) {
        if (data == null) {
            return null;
        }
        // A 500-character payload logs as its first 300 characters followed by " ... [Line too
        // long]".
        if (data.length() > 300) {
            return data.substring(0, 300) + " ... [Line too long]";
        }
        return data;
    }
}

/*
 * FIFO string queue that also tracks the total encoded byte size of its contents. Messages are
 * added at the head of a LinkedList and removed from its tail, so the oldest message leaves first,
 * and all methods touching the list or the size are synchronized on the queue.
 */
package com.welrarix.gframe.common.socketmq.data;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class StrQueue {
    private static Log log = LogFactory.getFactory().getInstance(
            StrQueue.class);
    private LinkedList<String> queue;
    private long queueSize = 0;
    private String msgEncode = null;


    public StrQueue() {
        // Defaults to GB2312 for byte counting.
        this("GB2312");
    }

    public StrQueue(String msgEncode) {
        queue = new LinkedList<String>();
        this.msgEncode = msgEncode;
    }

    public synchronized void set(String msg) {
        //首部添加，尾部取
        queue.addFirst(msg);
        try {
            // If the encoding is unsupported the message is still queued but its bytes are not
            // counted.
            queueSize += msg.getBytes(msgEncode).length;
        } catch (UnsupportedEncodingException e) {
            log.error(e);
        }
    }


    public synchronized String get() {
        if (queue.size() == 0) {
            return null;
        } else {
            String msg = queue.removeLast();
            try {
                queueSize -= msg.getBytes(msgEncode).length;
            } catch (UnsupportedEncodingException e) {
                log.error(e);
            }

            return msg;

        }
    }

    /**
     * Returns null when readnum is 0 or less or the queue is empty; otherwise up to readnum oldest
     * messages in arrival order, e.g. 3 queued and readnum 5 yields all 3.
     */
    public synchronized List<String> getList(int readnum) {
        if (readnum <= 0) {
            return null;
        }
        int size = queue.size();
        if (size == 0) {
            return null;
        }
        List<String> list = new ArrayList<String>();
        for (int i = 0; i < readnum; i++) {
            if (i < size) {
                String msg = get();
                list.add(msg);
            } else {
                break;
            }
        }
        return list;
    }

    public synchronized int getStrCount() {
        int tmpsize = queue.size();
        return new Integer(tmpsize);
    }

    public synchronized long getQueueSize() {
        return new Long(queueSize);
    }

    public synchronized void clear() {
        queue.clear();
        queueSize = 0;
    }

    public String getMsgEncode() {
        return msgEncode;
    }

    /**
     * Head means the oldest message, at the list's end; probeGetTail gives the newest.
     */
    public synchronized String probeGetHead() {
        return queue.peekLast();
    }

    public synchronized String probeGetTail() {
        return queue.peekFirst();
    }

    /**
     * Copies every message oldest first without removing any.
     */
    public synchronized List<String> probeGetAll() {
        List<String> list = new ArrayList<String>();
        int size = queue.size();
        for (int i = 0; i < size; i++) {
            list.add(queue.get(size - 1 - i));
        }
        return list;
    }
}

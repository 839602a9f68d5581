/*
 * Server-side in-memory store mapping queue names to StrQueue instances, with a queue created on
 * its first write. It keeps a running byte total across all queues alongside each queue's own
 * size, and put refuses messages that would push the message, the queue or the whole store past
 * its limit. get and clear adjust that total under the lock on the map so it follows the bytes
 * actually held.
 */
package com.welrarix.gframe.common.socketmq.data;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StrDataStore {

    /**
     * Limits in bytes: 2 MiB per message, 1 GiB per queue and 1 GiB for the store overall.
     */
    private static final long MAX_MSG_SIZE = 1024 * 1024 * 2;
    private static final long MAX_QUEUE_SIZE = 1024 * 1024 * 1024;
    private static final long MAX_STORE_SIZE = 1024 * 1024 * 1024;

    private static StrDataStore strDataStore;

    public static StrDataStore getInstance() {
        if (strDataStore == null) {
            strDataStore = new StrDataStore();
        }
        return strDataStore;
    }

    private Map<String, StrQueue> datas;
    /**
     * Sum of the encoded sizes of all stored messages; changed only inside synchronized (datas).
     */
    private long storesize = 0;

    private StrDataStore() {
        datas = new HashMap<String, StrQueue>();
    }

    public void put(String qName, String data) throws Exception {
        // Null data or a null or blank queue name is ignored without error.
        if (data == null || qName == null || qName.trim().length() == 0) {
            return;
        }
        StrQueue strQueue = datas.get(qName);
        int dataLength = 0;

        try {
            // The size is measured in the queue's encoding; when the queue does not exist yet the
            // call on the null strQueue throws and the platform default charset is used instead.
            dataLength = data.getBytes(strQueue.getMsgEncode()).length;
        } catch (Exception e) {
            dataLength = data.getBytes().length;
        }

        if (dataLength > MAX_MSG_SIZE) {
            throw new Exception("消息大小[" + dataLength + "]超过允许最大[" + MAX_MSG_SIZE + "]");
        }

        // Creating a missing queue and both capacity checks happen under one lock with the update,
        // so the totals checked are the ones changed; a rejected message changes no sizes, though
        // a queue created just before stays in the map, empty.
        synchronized (datas) {
            if (strQueue == null) {
                strQueue = new StrQueue();
                datas.put(qName, strQueue);
            }

            if (strQueue.getQueueSize() + dataLength > MAX_QUEUE_SIZE) {
                throw new Exception("队列大小["
                        + (strQueue.getQueueSize() + dataLength)
                        + "]超过允许最大[" + MAX_QUEUE_SIZE + "]");
            }
            if (storesize + dataLength > MAX_STORE_SIZE) {
                throw new Exception("消息中心大小[" + (storesize + dataLength)
                        + "]超过允许最大[" + MAX_STORE_SIZE + "]");
            }
            storesize += dataLength;
            strQueue.set(data);
        }


    }

    /**
     * Removes up to readNum oldest messages; returns null for an unknown queue, and also the null
     * StrQueue.getList gives for an empty queue or a readNum of 0 or less.
     */
    public List<String> get(String qName, int readNum) {
        StrQueue strQueue = datas.get(qName);

        if (strQueue == null) {
            return null;
        }
        List<String> list = new ArrayList<String>();
        synchronized (datas) {
            list = strQueue.getList(readNum);
            if (list != null) {
                for (String data : list) {
                    try {
                        // Subtracts each removed message's encoded size so storesize stays in step
                        // with what put added.
                        storesize -= data.getBytes(strQueue.getMsgEncode()).length;
                    } catch (UnsupportedEncodingException e) {
                        storesize -= data.getBytes().length;
                    }
                }
            }
        }
        return list;
    }

    /**
     * 清空通道
     *
     * @param qName
     * @return
     */
    public String clear(String qName) {
        StrQueue strQueue = datas.get(qName);
        if (strQueue == null) {
            return "no channel named [" + qName + "]";
        }
        synchronized (datas) {
            // The queue's tracked byte size is taken off the store total before the queue is
            // dropped from the map.
            storesize -= strQueue.getQueueSize();
            datas.remove(qName);
        }
        strQueue.clear();
        return "clear [" + qName + "] finished!";
    }

    /**
     * 获取通道各种信息
     *
     * @param qName
     * @return
     */
    public String sizeInfo(String qName) {
        StrQueue strQueue = datas.get(qName);

        if (strQueue == null) {
            return "no channel named [" + qName + "]";
        }
        // Tab-separated line of name, message count and byte size.
        return new StringBuffer(qName).append("\t").append(strQueue.getStrCount()).append("\t").append(strQueue.getQueueSize()).toString();
    }

    /**
     * 获取队列长度
     *
     * @param qName
     * @return
     */
    public int getsize(String qName) {
        StrQueue strQueue = datas.get(qName);
        int size = 0;
        if (strQueue != null) {
            size = strQueue.getStrCount();
        }
        return size;

    }

    public List<String> getQueueNames() {
        List<String> names = new ArrayList<String>();
        names.addAll(datas.keySet());
        return names;
    }

    public StrQueue getQueue(String name) {
        return datas.get(name);
    }
}

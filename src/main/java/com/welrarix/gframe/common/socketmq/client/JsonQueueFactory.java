/*
 * Process-wide registry that hands out one shared JsonQueueClient per host, port and queue name,
 * creating it on first request. Both lookups are synchronized on the single instance, so the
 * HashMap is only touched under that lock, while the returned clients synchronize their own socket
 * I/O.
 */
package com.welrarix.gframe.common.socketmq.client;

import java.util.HashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * JsonQueueFactory
 * 对同一个获取相同的Client,以便在多个相同的值进行访问Server时能够共用JsonQueueClient
 */


public class JsonQueueFactory {
    private static Log log = LogFactory.getLog(JsonQueueFactory.class);
    private static JsonQueueFactory factory = new JsonQueueFactory();
    private HashMap<String, JsonQueueClient> map = new HashMap<String, JsonQueueClient>();

    private JsonQueueFactory() {
    }

    public static JsonQueueFactory getInstance() {
        return factory;
    }

    public synchronized JsonQueueClient getQueueClient(String host, int port,
                                                       String queueName) {
        JsonQueueClient f = map.get(host + port + queueName);

        if (f == null) {
            log.info("没有[" + host + "][" + port + "][" + queueName
                    + "]对应的client，重新创建实例");
            f = new JsonQueueClient(host, port, queueName);
            map.put(host + port + queueName, f);
        }

        return f;
    }

    public synchronized Boolean isNetConnect(String host, int port) {
        // Connectivity checks use a dedicated queue name, so each host and port gets its own test
        // client kept apart from the data clients.
        String queueName = "REMOTE_CONNECT_TEST_INFO";

        JsonQueueClient f = map.get(host + port + queueName);

        if (f == null) {
            log.info("没有[" + host + "][" + port + "][" + queueName
                    + "]对应的client，重新创建实例");
            f = new JsonQueueClient(host, port, queueName);
            map.put(host + port + queueName, f);
        }
        return f.isNetConnect();
    }

    /**
     * Manual demo against a local server: writes two messages, reads one back, then loops forever
     * to keep the process alive.
     */
    public static void main(String[] args) {
        try {
            JsonQueueFactory jsonQueueFactory = JsonQueueFactory.getInstance();
            JsonQueueClient client = jsonQueueFactory.getQueueClient(
                    "127.0.0.1", 8080, "aaa");
            client.writeData("OKLPL");
            client.writeData("DDDDD");
            String aaa = client.readData();
            System.out.println("*******************" + aaa);
            while (true) {
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}

/*
 * Reads from the named queue 123 times through a client from the JsonQueueFactory singleton,
 * printing each result and pausing four seconds between reads, against the port ServerTest listens
 * on.
 */
package com.welrarix.gframe.test.socketmq;

import com.welrarix.gframe.common.socketmq.client.JsonQueueClient;
import com.welrarix.gframe.common.socketmq.client.JsonQueueFactory;

public class ReadTest {

    @SuppressWarnings("static-access")
    public static void main(String[] args) throws Exception {
        JsonQueueFactory factory = JsonQueueFactory.getInstance();

        JsonQueueClient client = factory.getQueueClient("127.0.0.1", 4516, "REMOTE://DISPATCH_POLICYDC_Q");

        for (int i = 0; i < 123; i++) {
            System.out.println(client.readData());
            Thread.currentThread().sleep(4000);
        }

    }

}

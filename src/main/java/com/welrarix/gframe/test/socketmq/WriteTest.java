/*
 * Writes "msg0" through "msg122" to the named queue, one per second, using a client from the
 * JsonQueueFactory singleton on the port ServerTest listens on.
 */
package com.welrarix.gframe.test.socketmq;

import com.welrarix.gframe.common.socketmq.client.JsonQueueClient;
import com.welrarix.gframe.common.socketmq.client.JsonQueueFactory;

public class WriteTest {

    public static void main(String[] args) throws Exception {
        JsonQueueFactory factory = JsonQueueFactory.getInstance();

        JsonQueueClient client = factory.getQueueClient("127.0.0.1", 4516, "REMOTE://DISPATCH_POLICYDC_Q");

        for (int i = 0; i < 123; i++) {
            client.writeData("msg" + i);
            Thread.currentThread().sleep(1000);
        }

    }

}

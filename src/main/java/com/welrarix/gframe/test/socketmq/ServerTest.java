/*
 * Starts the singleton QueueAcceptor on port 4516, which the read and write tests connect to.
 */
package com.welrarix.gframe.test.socketmq;

import com.welrarix.gframe.common.socketmq.server.QueueAcceptor;

public class ServerTest {

    public static void main(String[] args) {
        QueueAcceptor acceptor = QueueAcceptor.getInstance();
        acceptor.setPort(4516, 4516);
        acceptor.start();
    }

}

/*
 * Constructs a ZKUtilImpl against a fixed ZooKeeper host and port, then returns without using it.
 */
package com.welrarix.gframe.test.zk;

import com.welrarix.gframe.common.dc.zookeeper.ZKUtilImpl;

/**
 * ZK上获取ID的测试
 */

public class MinIDGetTest {

    public static void main(String[] args) throws InterruptedException {

        ZKUtilImpl zkUtil = new ZKUtilImpl("10.12.3.118:2184", 2000);

        int i = 0;
    }
}

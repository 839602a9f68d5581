/*
 * Shows ZooKeeper digest ACLs: one session authenticates, creates an ephemeral node only its
 * creator may access and reads it back, then an unauthenticated second session reads the same
 * node.
 */
package com.welrarix.gframe.test.zk;

import java.io.IOException;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.data.Stat;

/**
 * 测试zookeeper的权限控制功能
 * <p>
 * 如果未授权，将取不到对应的数据信息，权限方式透传，没有其他容错机制
 */

public class ZKAuthTest {

    private static String path = "/authnode";

    public static void main(String[] args) throws IOException, KeeperException, InterruptedException {

        ZooKeeper zk1 = new ZooKeeper("192.168.6.48:2188", 30000, new Watcher() {

            @Override
            public void process(WatchedEvent event) {
                System.out.println(event);
            }
        });

        zk1.addAuthInfo("digest", "username:password".getBytes()); // 设置访问zk的用户名密码
        // CREATOR_ALL_ACL requires an authenticated session, so addAuthInfo must run first; the
        // ephemeral node lasts only while zk1's session is open, which the closing sleep keeps
        // alive.
        String pathResult = zk1.create(path, "1111111".getBytes(), ZooDefs.Ids.CREATOR_ALL_ACL, CreateMode.EPHEMERAL);
        System.out.println("******************creat path[" + pathResult + "]");

        byte[] data = zk1.getData(path, false, new Stat());
        System.out.println("********************1 get path[" + path + "] data[" + new String(data) + "]");

        ZooKeeper zk2 = new ZooKeeper("192.168.6.48:2188", 30000, new Watcher() {

            @Override
            public void process(WatchedEvent event) {
                System.out.println(event);
            }
        });

        // zk2 carries no credentials, so ZooKeeper refuses this read with a NoAuth KeeperException
        // that leaves main before the print.
        byte[] data2 = zk2.getData(path, false, new Stat());
        System.out.println("**************2 get path[" + path + "] data[" + new String(data2) + "]");

        Thread.currentThread().sleep(10000000);
    }
}

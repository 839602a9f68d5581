/*
 * Health-check thread for the ZooKeeper backend whose check returns the result of healthCheck on
 * the inherited dcUtil.
 */
package com.welrarix.gframe.common.dc.zookeeper;

import com.welrarix.gframe.common.dc.DCHealthCheckThread;
import com.welrarix.gframe.common.dc.DCUtil;

public class ZKHealthCheckThread extends DCHealthCheckThread {

    public ZKHealthCheckThread(DCUtil dcUtil) {
        super(dcUtil);
    }

    @Override
    protected boolean check(){
        return dcUtil.healthCheck();
    }

}

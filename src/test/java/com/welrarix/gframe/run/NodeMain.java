package com.welrarix.gframe.run;

import com.welrarix.gframe.common.dc.DCFactory;
import com.welrarix.gframe.common.dc.DCUtil;
import com.welrarix.gframe.common.dc.zookeeper.ZKHealthCheckThread;
import com.welrarix.gframe.common.dc.zookeeper.ZKUtilImpl;
import com.welrarix.gframe.controller.ControllerStartMain;
import com.welrarix.gframe.executor.ExecutorStartMain;
import com.welrarix.gframe.util.SysInfoAuto;
import com.welrarix.gframe.util.db.SqlUtil;
import com.welrarix.gframe.common.config.ConfigUtil;
import com.welrarix.gframe.common.constant.SysEnvVar;

/**
 * Test launcher: the setup StartMain.main does, then what it calls once a licence passes
 * (ControllerStartMain.startController or ExecutorStartMain.startExecutor), for the role and port
 * given as arguments. The licence check itself is not run, and nothing stands in for it.
 */
public class NodeMain {
	public static void main(String[] args) throws Exception {
		StartMain.initLog4j();
		StartMain.initLogBack();
		DCUtil dcUtil = new ZKUtilImpl(StartMain.readZkServerList(), false);
		new ZKHealthCheckThread(dcUtil).start();
		SqlUtil.getInstance().init();
		DCFactory.setIsYarn("false");
		ConfigUtil cfg = ConfigUtil.getInstance();
		DCFactory.setIp(SysInfoAuto.getIP());
		DCFactory.setInstallDir(SysEnvVar.GFRAME_DIR_HOME);
		DCFactory.setUser(cfg.get("user", "0default0"));
		DCFactory.setSpecifyIp(cfg.get("specifyIp", "0default0"));
		DCFactory.setServerName(cfg.get("servername", "0default0"));
		int port = Integer.parseInt(args[1]);
		if ("controller".equals(args[0])) {
			StartMain.identity = StartMain.IDENTITY_CONTROLLER;
			ControllerStartMain.startController(port, port);
		} else {
			StartMain.identity = StartMain.IDENTITY_EXECUTOR;
			ExecutorStartMain.startExecutor(port, port);
		}
	}
}

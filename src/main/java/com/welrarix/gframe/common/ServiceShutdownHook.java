package com.welrarix.gframe.common;

import com.welrarix.gframe.common.constant.SysEnvVar;
import com.welrarix.gframe.util.helper.FileHelper;

/**
 * 进程退出时清除启动成功标志
 */
public class ServiceShutdownHook extends Thread {
	public ServiceShutdownHook() {
		super("Service Shutdown Hook");
	}

	public void run() {
		new FileHelper(SysEnvVar.GFRAME_DIR_CMD + ".success").disable();
	}
}

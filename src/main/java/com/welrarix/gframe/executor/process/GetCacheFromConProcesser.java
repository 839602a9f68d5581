/*
 * Asks one controller once a minute for this executor's group information. Each pass reads the
 * controller names and picks one by getCount modulo the list size. It reuses or creates a queue
 * client for that controller on the ExeGroupInfoChannel channel, then writes a JSON request
 * carrying this node's name. A failure in a pass is logged, and the loop still waits the minute
 * before the next try.
 */
package com.welrarix.gframe.executor.process;

import com.welrarix.gframe.common.DataProcessThread;
import com.welrarix.gframe.common.dc.DCFactory;
import com.welrarix.gframe.common.dc.DCUtil;
import com.welrarix.gframe.common.dc.util.IPConfigCache;
import com.welrarix.gframe.common.dc.vo.node.ControllerDataVO;
import com.welrarix.gframe.common.socketmq.client.JsonQueueClient;
import com.welrarix.gframe.common.socketmq.client.JsonQueueFactory;
import com.welrarix.gframe.util.helper.SysHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class GetCacheFromConProcesser extends DataProcessThread {

	public static String ExeGroupInfoChannel = "REMOTE://ExeGroupInfoChannel";

	private int getCount = 0;

	/**
	 * Clients are cached by controller name and never removed, so a later address change for a
	 * known name keeps the old client.
	 */
	public Map<String, JsonQueueClient> exeGroupMap = new HashMap<String, JsonQueueClient>();

	@Override
	public void dispose() {
		while (this.isStart()) {
			try {
				sendGetExeGroupRequest();

			} catch (Exception e) {
				this.log.error("sendGetExeGroupRequest fail", e);
			}

			SysHelper.waitIt(this, 60 * 1000);// 1分钟
		}
	}

	/**
	 * 向控制器发送获取执行组信息的请求.
	 * @throws Exception Exception
	 */
	private void sendGetExeGroupRequest() throws Exception {
		DCUtil dcUtil = DCFactory.getDcUtil();

		List<String> names = dcUtil.getControllerList();

		// With no controllers, nothing is sent in this pass.
		if (names == null || names.size() == 0) {
			return;
		}
		int index = 0;
		// Math.abs keeps the index in range if the count is negative; e.g. a count of 5 over 3
		// names gives index 2.
		index = this.getCount % names.size();
		index = Math.abs(index);
		String controllerName = names.get(index);

		JsonQueueClient client = null;
		if (this.exeGroupMap.containsKey(controllerName)) {
			client = this.exeGroupMap.get(controllerName);
		} else {
			ControllerDataVO controllerData = dcUtil.getControllerData(controllerName);
			// The socket address is resolved through IPConfigCache from the controller's ip,
			// socket port and id, while the port is used as stored.
			String socketServerIp = IPConfigCache.getInstance().getIP(controllerData.getIp(),
					controllerData.getSocketServerPort(), controllerData.getId());
			int socketServerPort = controllerData.getSocketServerPort();

			JsonQueueFactory jsonQueueFactory = JsonQueueFactory.getInstance();
			client = jsonQueueFactory.getQueueClient(socketServerIp, socketServerPort,
					GetCacheFromConProcesser.ExeGroupInfoChannel);
			this.exeGroupMap.put(controllerName, client);
		}

		JSONObject json = new JSONObject();
		json.put("exe_name", DCFactory.getNodeName());
		// Writes a single field, exe_name, holding this node's name.
		client.writeData(json.toString());

		this.log.info("send get exeGroup info[" + json.toString() + "] to controller[" + controllerName + "]");
	}

}

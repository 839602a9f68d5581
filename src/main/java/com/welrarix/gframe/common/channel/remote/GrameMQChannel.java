/*
 * Exposes a remote socket message queue through the DataChannel read and write calls, with
 * elements carried as strings. Each instance obtains a JsonQueueClient from the shared
 * JsonQueueFactory for its server host, port and channel name. The host and port come from the
 * constructor, or from the current node's controller data. Client errors are logged, then returned
 * as null or false instead of being thrown.
 */
package com.welrarix.gframe.common.channel.remote;

import com.welrarix.gframe.common.channel.DataChannel;
import com.welrarix.gframe.common.dc.DCFactory;
import com.welrarix.gframe.common.dc.DCUtil;
import com.welrarix.gframe.common.dc.util.IPConfigCache;
import com.welrarix.gframe.common.dc.vo.node.ControllerDataVO;
import com.welrarix.gframe.common.socketmq.client.JsonQueueClient;
import com.welrarix.gframe.common.socketmq.client.JsonQueueFactory;
import com.welrarix.gframe.util.helper.ExceptionHelper;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>
 * Description: 远程MQ数据通道为本地代理,针对远程的数据通信及MQ
 * </p>
 */
public class GrameMQChannel<E> extends DataChannel<E> {
	private static Log log = LogFactory.getFactory().getInstance(GrameMQChannel.class);
	private JsonQueueClient client = null;
	/**
	 * These defaults remain in use when init cannot read the controller configuration.
	 */
	private String serverhost = "127.0.0.1";// 服务器地址
	private int port = 5555;// 端口号

	public GrameMQChannel(String channelName, String serverhost, int port) {
		super(channelName);
		this.serverhost = serverhost;
		this.port = port;
		JsonQueueFactory jsonQueueFactory = JsonQueueFactory.getInstance();
		client = jsonQueueFactory.getQueueClient(serverhost, port, channelName);

	}
	
	/**
	 * 服务器地址和端口从当前节点的控制器配置中获取
	 * @param channelName
	 */
	public GrameMQChannel(String channelName) {
		super(channelName);
		// init must run before the client is requested, so the client is built with the resolved
		// host and port.
		init();
		JsonQueueFactory jsonQueueFactory = JsonQueueFactory.getInstance();
		client = jsonQueueFactory.getQueueClient(serverhost, port, channelName);
	}

	/**
	 * 初始化
	 */
	private void init() {
		try {
			DCUtil dcUtil = DCFactory.getDcUtil();
			ControllerDataVO controllerData = dcUtil.getControllerData(DCFactory.getNodeName());
			// The host is resolved through IPConfigCache from the controller's ip, socket port and
			// id rather than used directly.
			serverhost = IPConfigCache.getInstance().getIP(controllerData.getIp(),controllerData.getSocketServerPort(),controllerData.getId());
			port = controllerData.getSocketServerPort();
		} catch (Exception e) {
			// If any step throws, the fields keep the values they already had.
			log.error("初始化DC异常！",e);
		}
	}

	@Override
	public E readData() {
		String data = null;
		try {
			data = client.readData();
		} catch (Exception e) {
			log.error("读取数据异常[" + this.getName() + "]" + ExceptionHelper.createExeptionStr(e));
		}
		if (data == null) {
			return null;
		}
		// The client returns a String, which is cast unchecked to E, so the channel is meant to be
		// used with E as String.
		return (E) data;
	}

	/**
	 * 批量读取数据
	 * 
	 * @param num
	 * @return
	 */
	public List<E> readData(int num) {
		List<String> data = null;
		try {
			data = client.readData(num);
		} catch (Exception e) {
			log.error("读取数据异常[" + this.getName() + "]" + ExceptionHelper.createExeptionStr(e));
		}
		if (data == null) {
			return null;
		}
		// Up to num elements in one call; null if the client call fails.
		return (List<E>) data;
	}

	@Override
	public boolean writeData(E data) {
		if (data != null) {
			try {
				// A non-String element fails the cast; the exception is caught and false is
				// returned.
				client.writeData((String) data);
				return true;
			} catch (Exception e) {
				log.error("写入数据异常[" + this.getName() + "]" + ExceptionHelper.createExeptionStr(e));
				return false;
			}
		} else {
			log.error("传入数据为null[" + this.getName() + "]");
			return false;
		}
	}

	@Override
	public boolean isReadable() {
		return true;
	}

	@Override
	public boolean isWritable() {
		// Nothing is checked locally; write failures show up only as false from writeData.
		return true;
	}

	@Override
	public int size() {
		return 0;
	}

	@Override
	public void removeAllData() {
	}
}

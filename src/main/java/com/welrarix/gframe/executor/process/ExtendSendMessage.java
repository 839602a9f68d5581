/*
 * Fans messages out to external socket servers grouped by label. Other components call add, which
 * queues a message on each started sender for that label. The outer thread's dispose loop rereads
 * the server list every minute, and it creates and starts a sender thread for each server name not
 * yet held in the shared static map. Each DcSocketServerSender owns one connection and one queue,
 * and it sends from the head of that queue. When a write throws, the message is put back at the
 * head.
 */
package com.welrarix.gframe.executor.process;

import com.welrarix.gframe.common.DataProcessThread;
import com.welrarix.gframe.common.channel.ChannelFactory;
import com.welrarix.gframe.common.channel.DataChannel;
import com.welrarix.gframe.common.dc.DCFactory;
import com.welrarix.gframe.common.dc.DCUtil;
import com.welrarix.gframe.common.dc.vo.node.DCSocketServerVO;
import com.welrarix.gframe.util.helper.SysHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 外挂扩展模块的数据发送组件,所有流程组件如果存在需要发送到外挂模块的数据,全部调用ExtendSendMessage的add方法，并指定label，由当前线程把数据统一发送到外挂模块.
 * 
 */
public class ExtendSendMessage extends DataProcessThread {
	private final static Log log = LogFactory.getFactory().getInstance(
			ExtendSendMessage.class);

	/* 外挂模块列表,当查到新的外挂模块时加载外挂模块的配置信息到map */
	private static Map<String, List<DcSocketServerSender>> map = new HashMap<String, List<DcSocketServerSender>>();

	/**
	 * 供其他流程组件调用的添加消息接口.如果有需要往外挂模块发送消息的,直接统一调用ExtendSendMessage.add();
	 * 
	 * @param label
	 *            外挂模块的标签
	 * @param msg
	 *            发送的消息体
	 */
	public synchronized static void add(String label, String msg) {
		if (map.containsKey(label)) {
			List<DcSocketServerSender> list = map.get(label);
			for (DcSocketServerSender server : list) {
				if (server.isStart()) {
					server.addMsg(msg);
				}
			}
		} else {
			log.debug("由于接收服务没有建立，丢弃消息[" + label + "][" + msg + "]");
		}
	}

	/* 定时更新adapter之间链接广播列表 */
	@Override
	public void dispose() {
		while (true) {// 检查并修改通信列表
			try {

				// /////////////////////////////////////////////////////////////////////////////////////////////////////
				// //////////////////////////////////////// 根据控制数据检查外挂列表是否有新建广播任务 /////////////////////////////////////////////////////////////////////
				// /////////////////////////////////////////////////////////////////////////////////////////////////////
				DCUtil dcUtil = DCFactory.getDcUtil();
				// The list holds server names; each name is looked up for its ip, port and label.
				List<String> list = dcUtil.getDCSocketServerList();// 加载外挂模块配置列表
				log.debug("获取到[" + list.size() + "]个外挂SocketServer");
				for (String name : list) {
					log.debug("name = " + name);
					DCSocketServerVO svo = dcUtil.getDCSocketServerVO(name);// 取得外挂模块的具体配置信息
					String label = svo.getLable();// 获得到外挂模块label

					// 如果map当前标签为空,则新建立一个List<DcSocketServerSender>,并添加到map中
					if (!map.containsKey(label)) {
						// First server seen for this label: a one-entry list is built around a
						// newly started sender.
						List<DcSocketServerSender> servers = new ArrayList<DcSocketServerSender>();
						DcSocketServerSender server = new DcSocketServerSender();
						server.setServerName(name);// 设置名称
						server.setIp(svo.getIp()); // 设置ip
						server.setPort(svo.getPort()); // 设置端口号
						server.setLabel(svo.getLable());// 设置label号
						server.start();
						log.debug("外挂消息发送线程已启动");
						servers.add(server);
						map.put(label, servers);
					} else {// 如果map当前标签不为空,并且原来没有当前服务
						List<DcSocketServerSender> servers = map.get(label);
						boolean find = false;
						// Senders are matched by server name, not by address, so a changed ip or
						// port for a known name is not picked up while its sender is started.
						for (DcSocketServerSender server : servers) {
							if (name.equals(server.getServerName())) {
								find = true;
								if (server.isStart()) {
									continue;
								} else {
									server = new DcSocketServerSender();
									server.setServerName(name);// 设置名称
									server.setIp(svo.getIp()); // 设置ip
									server.setPort(svo.getPort()); // 设置端口号
									server.setLabel(svo.getLable());// 设置label号
									server.start();
									log.debug("外挂消息发送线程已启动!");
									break;
								}
							}
						}
						// A new name under a known label gets its own sender appended to that
						// label's list.
						if (!find) {
							DcSocketServerSender server = new DcSocketServerSender();
							server.setServerName(name);// 设置名称
							server.setIp(svo.getIp()); // 设置ip
							server.setPort(svo.getPort()); // 设置端口号
							server.setLabel(svo.getLable());// 设置label号
							server.start();
							log.debug("外挂消息发送线程已启动#");
							servers.add(server);
						}
					}
				}
				/* 线程休息 */
				SysHelper.waitIt(this, 60000L);
				// ////////////////////////////////////////////////////////////////////////////////////////////////////////
				// ////////////////////////////////////// end 根据控制数据检查外挂列表是否有新建广播任务 /////////////////////////////////////////////////////////
				// ////////////////////////////////////////////////////////////////////////////////////////////////////////

			} catch (Exception e) {
				// A failure anywhere in one pass is logged and the loop waits the same minute, so
				// one bad record delays the rest of the list.
				log.error("检测外挂模块出错", e);
				/* 线程休息 */
				SysHelper.waitIt(this, 60000L);
			}
		}
	}

	/* 消息发送线程终端 */
	public static class DcSocketServerSender extends DataProcessThread {
		/* 远程数据通道 */
		private DataChannel gmq = null;
		/** 外挂模块名. */
		private String serverName;
		/** 外挂模块IP. */
		private String ip;
		/** 外挂模块接收端口号. */
		private int port;
		/** 外挂模块标示. */
		private String label;
		/** 消息队列. */
		private List<String> list = new ArrayList<String>();

		public String getServerName() {
			return serverName;
		}

		public void setServerName(String serverName) {
			this.serverName = serverName;
		}

		public String getIp() {
			return ip;
		}

		public void setIp(String ip) {
			this.ip = ip;
		}

		public int getPort() {
			return port;
		}

		public void setPort(int port) {
			this.port = port;
		}

		public String getLabel() {
			return label;
		}

		public void setLabel(String label) {
			this.label = label;
		}

		/* 添加消息入消息队列. */
		public synchronized void addMsg(String msg) {
			list.add(msg);
		}

		/* 消息放回消息队列头部. */
		public synchronized void regainMsg(String msg) {
			// Used after a write throws, so the failed message is the next one taken and the order
			// is kept.
			list.add(0, msg);
		}

		/* 从消息队列头部取出消息. */
		public synchronized String getMsg() {
			// Returns null on an empty queue, which dispose treats as a signal to wait.
			if (list.size() > 0) {
				return list.remove(0);
			} else {
				return null;
			}
		}

		/* 初始化,建立socket连接 */
		private void init() {
			// The channel name is built from the label, so all senders of one label use the same
			// channel name, each on its own ip and port.
			gmq = ChannelFactory.connect("REMOTE://" + this.label, this.ip,
					this.port);
			log.debug("初始化外挂模块socket连接[" + this.label + "][" + ip + "][" + port
					+ "]");
		}

		// 当前发送线程的消息发送结果标志,发送成功是true,失败是false,初始化false
		private boolean sendFlag = false;
		// 最后一次消息发送成功的时间,当连续一分钟一条消息都未发送成功时,认为对端socket服务没有启动,则停止本次发送线程
		private long startTime = System.currentTimeMillis();

		/* 发送线程主要方法. */
		@Override
		public void dispose() {
			// Connects once before the loop; the catch block below reconnects after a failed
			// write.
			init();
			/* 主要方法,判断当前线程是否已经start,死亡后不再继续执行 */
			while (isStart()) {
				String msg = "";
				msg = getMsg();
				if (msg == null) {
					// With an empty queue, the loop pauses two seconds before looking again.
					SysHelper.waitIt(this, 2000);
					continue;
				}
				log.debug("发送线程接收到消息:" + msg);
				try {
					// A false result drops the message; only a thrown exception puts it back.
					sendFlag = gmq.writeData(msg);
					if (sendFlag) {// 如果消息发送成功,sendFlag为true，记录当前最后一次消息发送时间startTime
						log.debug("消息[" + msg + "]发送成功");
						startTime = System.currentTimeMillis();
					} else {// 消息发送失败,sendFlag为false
						// 查看距最后一次发送成功是否已超过一分钟
						if (System.currentTimeMillis() - startTime > 60000L) {
							// 提示信息
							log
									.debug("发送接口失败超时，外挂模块已停止，停止发送线程");
							// startTime starts at construction, so with no success at all, a
							// failure 61 seconds after the sender was created reaches this call.
							interrupt();// 停止发送线程
						}
					}
				} catch (Exception e) {
					sendFlag = false;
					log.error("发送消息失败", e);
					// The message goes back at the head and the connection is rebuilt, so the next
					// pass retries it without waiting.
					regainMsg(msg);
					init();
				}
			}
		}
	}


	public static void main(String[] args) {
		DcSocketServerSender sender = new DcSocketServerSender();
		Thread t = new Thread(sender);
		t.start();
	}
}

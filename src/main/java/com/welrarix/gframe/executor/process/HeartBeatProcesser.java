/*
 * Sends a heartbeat JSON message every thirty seconds to a queue on a configured socket server.
 * The message names this executor by its local IPv4 address and home directory. dispose connects
 * lazily through init, and after any failure it clears initFlag so the next pass reconnects. getIp
 * scans the network interfaces for the first address that matches no ignored prefix, and the
 * result is cached in IP.
 */
package com.welrarix.gframe.executor.process;

import com.welrarix.gframe.common.DataProcessThread;
import com.welrarix.gframe.common.config.ConfigUtil;
import com.welrarix.gframe.common.constant.SysEnvVar;
import com.welrarix.gframe.common.socketmq.client.JsonQueueClient;
import com.welrarix.gframe.common.socketmq.client.JsonQueueFactory;
import com.welrarix.gframe.vo.HeartBeatVO;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@Deprecated
/**
 * 心跳监控模块. 参数：执行容器ID
 * 
 * 
 */
public class HeartBeatProcesser extends DataProcessThread {
	private static Log log = LogFactory.getFactory().getInstance(
			HeartBeatProcesser.class);
	/** 数据队列客户端 */
	private JsonQueueClient client = null;

	/** 数据队列服务端ip */
	private String socketServerIp = "10.12.1.191";

	/** 数据队列服务端port */
	private int socketServerPort = 5555;
	/** 执行容器标示 */
	private String mdId = "";
	/** 执行容器名称 */
	private String mdName = "";

	/** 执行容器IP */
	private String hostIp = "";

	/** 是否初始化 */
	private boolean initFlag = false;

	/**
	 * Static fields initialize in text order, so ignoreIP must stay above executorID, whose getIp
	 * call reads it; the null check in getIp covers an unset list.
	 */
	private static String IP =null;
	//如果本机有多个ip，需要过滤故IP列表,多个IP用”;“分开
	private static String[] ignoreIP = ConfigUtil.getInstance().get("Executor.ignoreIP", "127.0;192.168").split(
			";");

	/** 执行容器标示 */
	private static String executorID = getIp() + "_"
			+ SysEnvVar.GFRAME_DIR_HOME;

	static {
		// executorID's initializer already ran getIp while IP was still null, so this call scans
		// the interfaces a second time and stores the result.
		IP = getIp();
	}

	/**
	 * 初始化函数,配置连接数据队列
	 * 
	 * @throws Exception
	 *             Exception
	 */
	private void init() throws Exception {
		// Server ip and port come from configuration with built-in defaults. The client must exist
		// before dispose writes to it, and initFlag guards that.
		this.socketServerIp = ConfigUtil.getInstance().get(
				"Executor.socketserverip", "10.32.2.102");
		this.socketServerPort = ConfigUtil.getInstance().get(
				"Executor.socketserverport", 5555);
		this.mdId = getIp() + "_" + SysEnvVar.GFRAME_DIR_HOME;
		this.mdName = this.mdId;
		this.hostIp = getIp();
		JsonQueueFactory jsonQueueFactory = JsonQueueFactory.getInstance();
		this.client = jsonQueueFactory.getQueueClient(this.socketServerIp,
			this.socketServerPort, "REMOTE://HEARTBEAT_Q");
		this.initFlag = true;
	}

	/**
	 * 流程组件的主要动作.异常后仍保持线程工作状态.
	 */
	@Override
	public void dispose() {
		// Stays true until a heartbeat has been written and its wait has ended, so every heartbeat
		// before then reports a restart.
		boolean isRestartFlag = true;
		while (true) {
			try {
				if (!this.initFlag) {
					init();
				}
				HeartBeatVO vo = new HeartBeatVO();
				vo.setIp(this.hostIp);
				vo.setMd_id(this.mdId);
				vo.setMd_name(this.mdName);
				vo.setDescription(this.hostIp + ":心跳消息");
				vo.setRestartFlag(isRestartFlag);
				vo.setReporttime(System.currentTimeMillis());

				// wait releases the class lock for up to thirty seconds, so a notify on
				// HeartBeatProcesser.class ends the pause early.
				synchronized (HeartBeatProcesser.class) {					
					client.writeData(vo.toJson());				
					log.debug("执行容器一条心跳发送成功");
					HeartBeatProcesser.class.wait(30000);// 等待30秒
					isRestartFlag = false;
				}

			} catch (Exception e) {
				log.debug("心跳监控出错", e);
				// Clearing the flag makes init build a fresh client on the next pass, after a
				// five-second pause.
				this.initFlag = false;
				try {
					Thread.currentThread();
					Thread.sleep(5000);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
			}
		}
	}

	public static String getExecutorID() {
		return executorID;
	}

	/**
	 * Returns the cached IP once the static block has set it; before that, each call rescans the
	 * interfaces.
	 */
	public static synchronized String getIp() {
		if( IP !=null ){
			return IP;
		}
		String ip = "127.0.0.1";
		try {
			// Within one interface, ip ends as its last IPv4 address. If that address starts with
			// an ignored prefix, ip is reset to the loopback default and the next interface is
			// tried. The first surviving non-loopback address is returned, and if none survives
			// the result is the loopback default.
			for (Enumeration en = NetworkInterface.getNetworkInterfaces(); en
					.hasMoreElements();) {
				NetworkInterface ni = null;
				try{
					ni=(NetworkInterface) en.nextElement();
				}catch (Exception e){
					continue;
				}
				
				for (Enumeration enumIpAddr = ni.getInetAddresses(); enumIpAddr
						.hasMoreElements();) {
					InetAddress ia = null;
					try{
						ia = (InetAddress) enumIpAddr.nextElement();
					}catch (Exception e){
						continue;
					}
					
					if (ia instanceof Inet6Address)
						continue;// 只取ipv4地址
					ip = ia.getHostAddress();
				}
				if( ignoreIP != null && ignoreIP.length >0 ){
					boolean ignore = false ;
					for (String ig : ignoreIP) {
						// Blank entries are skipped, since every address starts with an empty
						// string.
						if (ig.trim().length() > 0 && ip.startsWith(ig)) {
							ignore = true;
							log.debug("过滤IP：" + ip);
							ip = "127.0.0.1";
							break;
						}
					}
					if( ignore ){
						continue;
					}
				}
				//取第一个未被过滤的网卡的IP
				if(!ip.equals("127.0.0.1"))
					return ip;
			}
		} catch (SocketException e) {
			log.error(e.getMessage(),e);			
		}
		return ip;

	}
}

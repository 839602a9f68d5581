/*
 * Keeps a license string as the data of a ZooKeeper node that has a digest ACL, and answers
 * license checks from it. initMercuryUtil builds the process-wide instance; getMercuryUtil throws
 * until that has happened. Every operation opens a new connection through getConnection, adds the
 * digest credentials, reads or writes SAFE_NODE and closes the connection in finally.
 * registLicense refuses a license whose expiry day is today or earlier before it stores the
 * string. The query methods parse the stored string into a GFrameLicense through LicenseManager
 * and return false or 0 when nothing is stored.
 */
package com.welrarix.gframe.util;

import com.welrarix.gframe.util.license.common.LicenseManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.data.ACL;
import org.apache.zookeeper.data.Id;
import org.apache.zookeeper.data.Stat;
import org.apache.zookeeper.server.auth.DigestAuthenticationProvider;

/**
 * zookeeper操作工具类
 * 
 */
public class MercuryUtil {
	/** 特权者信息 **/
	private static final String DIGEST_USER = "ChangeAndKeep";
	/** 特权者信息 **/
	private static final String DIGEST_PASSWORD = "<DIGEST_PASSWORD>";
	
	/** license持久化节点 **/
	private static final String SAFE_NODE = "/Gframe_safe";
	/** license持久化节点下的license节点 **/
	private static final String LICENSE_NODE = "/Gframe_safe/license";

	/** 全局单例对象 **/
	private static MercuryUtil mercuryUtil = null;
	/** 成功标志 */
	private static final boolean FLAG_ON = true;
	/** 失败标志 */
	private static final boolean FLAG_OFF = false;
	/** 初始化信号 */
	private CountDownLatch connectedSignal;
	/** zk服务器列表 */
	private String serverList;
	/** zk连接超时时间 */
	private int timeout;
	/**
	 * 
	 * @param serverList zk服务器列表 例如:node1:2181,node2:2181,node3:2181
	 * @param timeout zk连接超时时间
	 * @throws Exception 初始化失败
	 */
	public static void initMercuryUtil(String serverList, Integer timeout) throws Exception{
		// Replaces any earlier instance. The constructor connects at once, so this call fails or
		// ends the process when ZooKeeper is unreachable.
		mercuryUtil = new MercuryUtil(serverList, timeout);
	}
	
	public static MercuryUtil getMercuryUtil() throws Exception{
		if (mercuryUtil == null) {
			throw new Exception("util is not be init");
		}
		
		return mercuryUtil;
	}
	
    /**
     * 
     * @param serverList zk服务器列表 例如:node1:2181,node2:2181,node3:2181
     * @param timeout zk连接超时时间
     * @throws Exception 初始化失败
     */
	public MercuryUtil(String serverList, Integer timeout) throws Exception{
		this.serverList = serverList;
		// The same value serves as the session timeout and as the longest wait for a connection;
		// null means 30000 ms.
		if (timeout == null) {
			this.timeout = 30000;
		} else {
			this.timeout = timeout;
		}
		
		init();
	}
	
	/**
	 * 获取zk连接
	 * @return zk连接
	 * @throws Exception 连接初始化超时
	 */
	private ZooKeeper getConnection() throws Exception{
		// A new latch is made on each call, and the watcher below counts it down.
		connectedSignal = new CountDownLatch(1);
		//连接，监听是否连接上信号量
		ZooKeeper zkTmp = new ZooKeeper(serverList, timeout, new Watcher() {
			@Override
			public void process(WatchedEvent event) {
				// Only SyncConnected releases the wait; other connection states are ignored.
				if (event.getState() == Event.KeeperState.SyncConnected) {
					connectedSignal.countDown();
				}
			}
		});
		//阻塞，等待连接上
		if (!connectedSignal.await(timeout, TimeUnit.MILLISECONDS)) {
			// When the wait times out, the code prints a message and stops the JVM instead of
			// throwing.
			System.out.println("初始化MercuryUtil超时，请检查cfg/zkServerList.conf");
			System.exit(-1);
		}
		return zkTmp;
	}
	
	
	//初始化license持久化节点
	private void init() throws Exception{
		ZooKeeper zk = null;
		try {
			zk = getConnection(); 	//获得连接
			//zk密码设置
			zk.addAuthInfo("digest", (DIGEST_USER + ":" + DIGEST_PASSWORD).getBytes());
			Stat stat = zk.exists(SAFE_NODE, false);
			// Nodes are created only when SAFE_NODE is missing; if it exists, LICENSE_NODE is not
			// checked.
			if (stat == null) {
				List<ACL> acls = new ArrayList<ACL>(1);
				// The ACL identity is the digest of "user:password", which ZooKeeper's digest
				// scheme compares with the credentials added through addAuthInfo.
				Id id = new Id("digest", DigestAuthenticationProvider.generateDigest(DIGEST_USER + ":"
						+ DIGEST_PASSWORD));
				ACL acl = new ACL(ZooDefs.Perms.ALL, id);
				acls.add(acl);
				// The parent has to exist before the child. Both nodes are persistent and start
				// with empty data, so until a license is registered readMeFromGate returns the
				// empty string.
				zk.create(SAFE_NODE, new byte[0], acls, CreateMode.PERSISTENT);
				zk.create(LICENSE_NODE, new byte[0], acls, CreateMode.PERSISTENT);
			}
			
		} finally {
			if (zk != null) {
				zk.close();
			}
		}
	}	
	
    /**
     * Shows the day-only comparison that registLicense uses, and prints false when today is not
     * before the parsed day.
     */
    public static void main(String[] args) throws Exception{	
    	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd 00:00:00");
    	SimpleDateFormat dateFormatSrc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    	Date ldate = dateFormatSrc.parse("2017-03-16 15:00:01");
    	
    	
    	Date now = new Date();
    	String idateStr = dateFormat.format(ldate);
    	ldate = dateFormat.parse(idateStr);
    	
    	String nowStr = dateFormat.format(now);
    	now = dateFormat.parse(nowStr);
		if (now.after(ldate) || now.equals(ldate)) {
			System.out.println(false);
		}
		
    }
    
    
    
	/**
	 * 注册license
	 * @param licenseStr 字符串格式
	 * @return true || false
	 * @throws Exception 数据读取异常
	 * 
	 */
	public boolean registLicense(String licenseStr) throws Exception{
		LicenseManager manager = new LicenseManager();
		// The license string is parsed into the bean that is passed in, and the result is cast
		// back to GFrameLicense.
		GFrameLicense license = (GFrameLicense)manager.getLicense(licenseStr, new GFrameLicense());
		
		//判断是否过期，只比较日期部分
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd 00:00:00");
		Date ldate = license.getEffectiveData();
		Date now = new Date();
		
    	// Formatting with a literal 00:00:00 and parsing again drops the time of day. An expiry at
    	// 15:00:01 becomes midnight of the same day, so only calendar days are compared.
    	String idateStr = dateFormat.format(ldate);
    	ldate = dateFormat.parse(idateStr);
    	
    	String nowStr = dateFormat.format(now);
    	now = dateFormat.parse(nowStr);
		// A license that expires today is refused; only a future day gets stored.
		if (now.after(ldate) || now.equals(ldate)) {
			return false;
		}
		
		// Stored as UTF-8 data on SAFE_NODE, which replaces any earlier license.
		writeMeToGate(licenseStr);
		return true;
	}
	
	/**
	 * cpu,mac是否正确
	 * @param cpu
	 * @param mac
	 * @return true || false
	 * @throws Exception 数据读取异常
	 */
	public boolean isCPUMacEffective(String cpu, String mac) throws Exception{
		String myself = readMeFromGate();
		// No stored license means the check fails.
		if (myself == null || myself.equals("")) {
			return false;
		}
		
		LicenseManager manager = new LicenseManager();
		GFrameLicense license = (GFrameLicense)manager.getLicense(myself, new GFrameLicense());
		// Both values are compared after trimming, in any letter case, and both must match.
		if (license.getCPU().trim().equalsIgnoreCase(cpu.trim())
				&& license.getMac().trim().equalsIgnoreCase(mac.trim())) {
			return true;
		} 
		
		return false;
	}
	
	
	/**
	 * 本机cpu,mac是否正确
	 * @return true || false
	 * @throws Exception 数据读取异常
	 */
	public boolean isCPUMacEffective() throws Exception{
		String myself = readMeFromGate();
		if (myself == null || myself.equals("")) {
			return false;
		}
		
		LicenseManager manager = new LicenseManager();
		GFrameLicense license = (GFrameLicense)manager.getLicense(myself, new GFrameLicense());
		SystemHardInfo info = new SystemHardInfo();
		
		String cpu = info.getCPUInfo();
		if (license.getCPU().trim().equalsIgnoreCase(cpu.trim())) {
			//cpu匹配成功，开始mac的验证
			List<String> macInfo = SysInfoAuto.getAllMac();
			// The check passes if any local MAC address matches the licensed one.
			for (String mac : macInfo) {
				if (license.getMac().trim().equalsIgnoreCase(mac.trim())) {
					return true;
				}
			}
	     
		} else {
			return false;
		}
		
		// Reached when the CPU matched but no MAC did.
		return false;
	}	
	
	/**
	 * 获取剩余的使用天数
	 * @return 剩余天数，未注册时为0
	 * @throws Exception 数据读取异常
	 */
	public long getlastDay() throws Exception{
		//注册了path，判断是否超过规定天数
		String myself = readMeFromGate();
		if (myself == null || myself.equals("")) {
			return 0;
		}
		
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd 00:00:00");
		LicenseManager manager = new LicenseManager();
		GFrameLicense license = (GFrameLicense)manager.getLicense(myself, new GFrameLicense());
		// The expiry keeps its time of day, but today is cut to midnight.
		Long time = license.getEffectiveData().getTime();
		
		Date now = dateFormat.parse(dateFormat.format(new Date()));
		long nowLong = now.getTime();
		
		// Integer division truncates toward zero. An expiry 3.5 days away gives 3, and one half a
		// day in the past gives 0.
		long ms = (time - nowLong) / (1000l*60*60*24);
		
		return ms;
	}
	
	/**
	 * 获取最大允许的服务器数
	 * @return 数字
	 * @throws Exception 数据读取异常
	 */
	public long getSoldierNum() throws Exception{
		//注册了path，判断最大允许的服务器数
		String myself = readMeFromGate();
		if (myself == null || myself.equals("")) {
			return 0;
		}
		
		LicenseManager manager = new LicenseManager();
		GFrameLicense license = (GFrameLicense)manager.getLicense(myself, new GFrameLicense());
		// The Integer from the license is unboxed and widened to long.
		return license.getServerNum();
	}
	
	
	/**
	 * 是否开启相应功能
	 * @param eClassName 用法例如 com.welrarix.gframe.vtask.abstraction.DefaultEngineServerService
	 * @return true || false
	 * @throws Exception 数据读取异常
	 */
	public boolean isEWelcom(String eClassName) throws Exception{
		//注册了path，判断是否开启相应功能
		String myself = readMeFromGate();
		if (myself == null || myself.equals("")) {
			return false;
		}
		
		LicenseManager manager = new LicenseManager();
		GFrameLicense license = (GFrameLicense)manager.getLicense(myself, new GFrameLicense());
		List<String> function = license.getFunctionList();
		// An exact, case-sensitive string match against the licensed class names.
		if (function.contains(eClassName)) {
			return true;
		}
		
		return false;
	}	
	
	/**
	 *  从门卫中获取自己
	 * @return 数据值，节点不存在时为空串
	 * @throws Exception 
	 */
	private String readMeFromGate() throws Exception {
		ZooKeeper zk = null;
		String tmpStr = null;
		try {
			zk = getConnection();
			//zk密码设置
			zk.addAuthInfo("digest", (DIGEST_USER + ":" + DIGEST_PASSWORD).getBytes());
			Stat stat = zk.exists(SAFE_NODE, false);
			// A missing node gives the empty string, not null, and callers treat both the same
			// way.
			if (stat == null) {
				return "";
			}
			byte[] tmpByteData = zk.getData(SAFE_NODE, false, new Stat());
			// The node data is decoded as UTF-8, the charset that writeMeToGate uses.
			tmpStr = new String(tmpByteData, "utf-8");
		} finally {
			if (zk != null) {
				zk.close();
			}
		}

		return tmpStr;
	}

	/**
	 *  将自己写进门卫中
	 * @param myself 数据信息
	 * @throws Exception 数据写入失败
	 */
	private void writeMeToGate(String myself) throws Exception {
		ZooKeeper zk = null;
		try {
			zk = getConnection();
			//zk密码设置
			zk.addAuthInfo("digest", (DIGEST_USER + ":" + DIGEST_PASSWORD).getBytes());
			byte[] tmpByte = null;
			//写入zk的data，utf-8
			tmpByte = myself.getBytes("utf-8");
			// Version -1 writes whatever the node's current version is. The node has to exist
			// already, which init ensures.
			zk.setData(SAFE_NODE, tmpByte, -1);
		} finally {
			if (zk != null) {
				zk.close();
			}
		}
	}
}

/*
 * Keeps process-wide static state for the distributed data center: the one DCUtil instance, this
 * node's name and role, and its address and install settings. initUtil may run only once and must
 * come before reSet. The getters for the util, name and role throw until each value is set, while
 * the other settings come back as stored. createControllerData and createExecutorData copy these
 * settings into the descriptor of a controller or executor node.
 */
package com.welrarix.gframe.common.dc;

import com.welrarix.gframe.common.config.ConfigUtil;
import com.welrarix.gframe.common.dc.vo.node.ControllerDataVO;
import com.welrarix.gframe.common.dc.vo.node.ExecutorDataVO;

public class DCFactory
{
	/**
	 * Role codes kept in identity; isIdIdentityChange compares them with equals.
	 */
	public static final Integer CONTROLLER				= 0;	// 主控节点
	public static final Integer EXECUTOR				= 1;	// 执行节点

	private static DCUtil		dcUtil;							// 数据中心工具
	private static String		nodeName;						// 节点名
	private static Integer		identity;						// 节点角色，参考CONTROLLER和EXECUTOR

	/**
	 * Filled through the setters and copied into every descriptor built by the create methods;
	 * none of these values is checked when set.
	 */
	private static String ip;
	private static int port;
	private static String installDir;
	private static String user;

	/**
	 * The create methods compare this with the literal "0default0". Any other value is published
	 * as the specify_ip advanced setting, which IPConfigCache later prefers over the node's listed
	 * IPs.
	 */
	private static String specifyIp;

	private static String serverName;
	private static String isYarn;

	/**
	 * 初始化动态数据中心
	 * @param dcUtil
	 * @throws Exception 重复初始化时抛出
	 */
	public static void initUtil(DCUtil dcUtil) throws Exception
	{
		// A second call throws instead of replacing the util, so the instance seen by other
		// classes stays fixed once set.
		if (DCFactory.dcUtil != null)
			throw new Exception("初始化方法重复调用！请检查");
		DCFactory.dcUtil = dcUtil;
	}

	/**
	 * 初始化节点标志
	 * @param nodeName
	 * @param identity
	 */
	public static void initNodeName(String nodeName, Integer identity)
	{
		DCFactory.nodeName = nodeName;
		DCFactory.identity = identity;
	}

	/**
	 * 重置节点标志，须在初始化动态数据中心之后调用
	 * @param nodeName
	 * @param identity
	 * @throws Exception 尚未初始化时抛出
	 */
	public static void reSet(String nodeName, Integer identity) throws Exception
	{
		if (DCFactory.dcUtil == null)
			throw new Exception("没有初始化，请先初始化后才可重置");
		initNodeName(nodeName, identity);
	}

	/**
	 * 获取分布式工具
	 */
	public static DCUtil getDcUtil() throws Exception
	{
		if (dcUtil == null)
			throw new Exception("分布式工具没有初始化！请初始化后使用！初始化方法：调用initUtil");
		return dcUtil;
	}

	/**
	 * 获取节点名
	 */
	public static String getNodeName() throws Exception
	{
		if (nodeName == null)
			throw new Exception("分布式工具没有初始化！请初始化后使用！初始化方法：调用initUtil");
		return nodeName;
	}

	/**
	 * 获取节点角色（主控节点或者执行节点）
	 */
	public static Integer getIdentity() throws Exception
	{
		if (identity == null)
			throw new Exception("分布式工具没有初始化！请初始化后使用！初始化方法：调用initUtil");
		return identity;
	}

	/**
	 * 判断节点角色是否变动
	 * @param identity 角色类型
	 * @return 返回true时表示角色已经变动（或者当前角色没有初始化），否则返回false
	 */
	public static boolean isIdIdentityChange(Integer identity)
	{
		// An unset role counts as changed, so the first check after startup returns true. A null
		// argument against a set role also returns true.
		if (DCFactory.identity == null)
			return true;
		if (DCFactory.identity.equals(identity))
			return false;
		else
			return true;
	}

	
	public static String getIp() {
		return ip;
	}

	
	public static void setIp(String ip) {
		DCFactory.ip = ip;
	}
	
	public static int getPort()
	{
		return port;
	}

	public static void setPort( int port )
	{
		DCFactory.port = port;
	}

	public static String getInstallDir()
	{
		return installDir;
	}

	public static void setInstallDir( String installDir )
	{
		DCFactory.installDir = installDir;
	}

	public static String getUser()
	{
		return user;
	}

	public static void setUser( String user )
	{
		DCFactory.user = user;
	}

	public static String getSpecifyIp()
	{
		return specifyIp;
	}

	public static void setSpecifyIp( String specifyIp )
	{
		DCFactory.specifyIp = specifyIp;
	}
	public static String getServerName()
	{
		return serverName;
	}

	public static void setServerName( String serverName )
	{
		DCFactory.serverName = serverName;
	}
	
	public static String getIsYarn()
	{
		return isYarn;
	}

	public static void setIsYarn( String isYarn )
	{
		DCFactory.isYarn = isYarn;
	}
	
	public static ControllerDataVO createControllerData(){
		ControllerDataVO controllerData = new ControllerDataVO();
		if(serverName.equals("0default0")){
			String sname = "server_"+ip+"_"+port;
			ConfigUtil.getInstance().set("servername", sname);
			controllerData.setServerName(sname);
		}else{
			controllerData.setServerName(serverName);
		}
		controllerData.setIp(ip);
		controllerData.setSocketServerPort(port);
		controllerData.setInstallDir(installDir);
		controllerData.setUser(user);
		if(!specifyIp.equals("0default0"))
			controllerData.addCfgAdvanced("specify_ip", specifyIp);
		controllerData.setIsYarnEnv(isYarn);
		return controllerData;
	}
	public static ExecutorDataVO createExecutorData(){
		ExecutorDataVO executorData = new ExecutorDataVO();
		// Applies the same naming rule and config write as createControllerData, here to an
		// executor descriptor.
		if(serverName.equals("0default0")){
			String sname = "server_"+ip+"_"+port;
			ConfigUtil.getInstance().set("servername", sname);
			executorData.setServerName(sname);
		}else{
			executorData.setServerName(serverName);
		}
		executorData.setIp(ip);
		executorData.setSocketServerPort(port);
		executorData.setInstallDir(installDir);
		executorData.setUser(user);
		if(!specifyIp.equals("0default0"))
			executorData.addCfgAdvanced("specify_ip", specifyIp);
		executorData.setIsYarnEnv(isYarn);
		return executorData;
	}
}

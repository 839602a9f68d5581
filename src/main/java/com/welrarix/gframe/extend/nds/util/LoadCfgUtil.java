/*
 * Builds the database, FTP and socket settings from data returned by DCFactory's DCUtil, and keeps
 * them in one shared instance that getCfgUtil creates on first use. The constructor reads the core
 * data first and derives the database and FTP settings from it. It then picks controller or
 * executor node data, depending on DCFactory.getIdentity, to fill the socket settings. After
 * construction, the three value objects are only read through their getters.
 */
package com.welrarix.gframe.extend.nds.util;

import com.welrarix.gframe.common.dc.DCFactory;
import com.welrarix.gframe.common.dc.DCUtil;
import com.welrarix.gframe.common.dc.util.IPConfigCache;
import com.welrarix.gframe.common.dc.vo.node.ControllerDataVO;
import com.welrarix.gframe.common.dc.vo.node.CoreDataVO;
import com.welrarix.gframe.common.dc.vo.node.ExecutorDataVO;
import com.welrarix.gframe.extend.nds.util.vo.CfgDBVO;
import com.welrarix.gframe.extend.nds.util.vo.CfgFTPVO;
import com.welrarix.gframe.extend.nds.util.vo.CfgSocketVO;

/**
 * 加载配置
 */
public class LoadCfgUtil {

	private static LoadCfgUtil cfgUtil; //加载配置的工具类实例

	private CfgDBVO cfgDBVO; //数据库配置VO

	private CfgFTPVO cfgFTPVO; //FTP配置VO
	
	private CfgSocketVO cfgSocketVO; //Socket配置VO
	

	public static LoadCfgUtil getCfgUtil() throws Exception {
		// The instance is built on the first call and reused afterwards. If the constructor
		// throws, nothing is stored and the next call tries again.
		if (cfgUtil == null) {
			//获取配置加载器对象
			cfgUtil = new LoadCfgUtil();
		}
		return cfgUtil;
	}

	/**
	 * 隐藏的构造函数
	 */
	private LoadCfgUtil() throws Exception {
		DCUtil dcUtil = DCFactory.getDcUtil();
		CoreDataVO coreDataVO = dcUtil.getCoreData();
		//获取数据库配置
		cfgDBVO = loadCfgDBVO(coreDataVO);
		//获取FTP配置
		cfgFTPVO = loadCfgFtpVO(coreDataVO);
		//获取Socket配置
		Integer identity = DCFactory.getIdentity();
		// Any identity other than CONTROLLER is treated as an executor.
		if(identity.equals(DCFactory.CONTROLLER)){
			ControllerDataVO controllerDataVO = dcUtil.getControllerData(DCFactory.getNodeName());
			cfgSocketVO = loadCfgSocketVO(controllerDataVO);
		}else{
			ExecutorDataVO executorDataVO = dcUtil.getExecutorData(DCFactory.getNodeName());
			cfgSocketVO = loadCfgSocketVO(executorDataVO);
		}
	}

	/**
	 * 获取数据库配置
	 */
	private CfgDBVO loadCfgDBVO(CoreDataVO coreDataVO) {
		CfgDBVO cfgDBVO = new CfgDBVO();
		String driverName = coreDataVO.getBaseDriver();
		String url = coreDataVO.getBaseUrl();
		String user = coreDataVO.getBaseUser();
		String password = coreDataVO.getBasePassword();

		cfgDBVO.setDriverName(driverName);
		cfgDBVO.setUrl(url);
		cfgDBVO.setUser(user);
		cfgDBVO.setPassword(password);

		return cfgDBVO;
	}

	/**
	 * Prints a protocalData path derived from a sample element path by cutting it at web_server.
	 */
	public static void main(String[] args){
		String str = "/home/gframe/gd_env_test/web_server/webapps/GFrame-web/data/bundle/elements/";
		String oo = str.substring(0, str.indexOf("web_server"));
		String srcPath = oo + "web_server/webapps/GFrame-web/protocalData";
		System.out.println(srcPath);
	}
	
	/**
	 * 获取FTP配置
	 */
	private CfgFTPVO loadCfgFtpVO(CoreDataVO coreDataVO) {

		CfgFTPVO cfgFTPVO = new CfgFTPVO();

		Integer connectionType;
		String ftpTypeStr = coreDataVO.getFtpType();
		// Only the text ftp, in any letter case, selects plain FTP; every other value selects
		// SFTP.
		if (ftpTypeStr.equalsIgnoreCase("ftp")) {
			connectionType = NDSFileDownloadUtil.FTP;
		} else {
			connectionType = NDSFileDownloadUtil.SFTP;
		}

		String ip = coreDataVO.getFtpIP();
		String portStr = coreDataVO.getFtpPort();
		// The port arrives as text and is parsed here, so a non-numeric value throws
		// NumberFormatException.
		Integer port = Integer.valueOf(portStr);
		String userName = coreDataVO.getUserName();
		String passWord = coreDataVO.getPassWord();
		String encoding = "GBK";

		int timeOut = 120000;

		String elementPath = coreDataVO.getElementPath();
		//优先使用web_path参数，未配置时从elementPath中截取
		String webServerHome = coreDataVO.getWebPath();

		if(webServerHome == null || webServerHome.equals("")){
			// Keeps everything before the first occurrence of GFrame. For example,
			// /opt/app/GFrame-web/elements/ gives /opt/app/.
			webServerHome = elementPath.substring(0, elementPath.indexOf("GFrame"));
		}
		String srcPath;
		// A separator is added only when the base path lacks one, so both /opt/app/ and /opt/app
		// yield /opt/app/protocalData.
		if(webServerHome.endsWith("/")){
			srcPath = webServerHome + "protocalData";
		}else{
			srcPath = webServerHome + "/protocalData";
		}

		cfgFTPVO.setConnectionType(connectionType);
		cfgFTPVO.setIp(ip);
		cfgFTPVO.setPort(port);
		cfgFTPVO.setUserName(userName);
		cfgFTPVO.setPassWord(passWord);
		cfgFTPVO.setEncoding(encoding);

		cfgFTPVO.setTimeOut(timeOut);
		cfgFTPVO.setSrcPath(srcPath);

		return cfgFTPVO;
	}

	/**
	 * 获取Socket配置
	 */
	private CfgSocketVO loadCfgSocketVO(ControllerDataVO controllerData) throws Exception {
		CfgSocketVO cfgSocketVO = new CfgSocketVO();
		// The address is resolved through IPConfigCache from the node's IP, socket server port and
		// id, instead of being used as given.
		String ip = IPConfigCache.getInstance().getIP(controllerData.getIp(), controllerData.getSocketServerPort(), controllerData.getId());
		Integer port = controllerData.getSocketServerPort();

		cfgSocketVO.setIp(ip);
		cfgSocketVO.setPort(port);
		return cfgSocketVO;
	}

	/**
	 * 获取Socket配置
	 */
	private CfgSocketVO loadCfgSocketVO(ExecutorDataVO executorData) throws Exception {
		CfgSocketVO cfgSocketVO = new CfgSocketVO();
		String ip = IPConfigCache.getInstance().getIP(executorData.getIp(), executorData.getSocketServerPort(), executorData.getId());
		Integer port = executorData.getSocketServerPort();

		cfgSocketVO.setIp(ip);
		cfgSocketVO.setPort(port);
		return cfgSocketVO;
	}

	public CfgDBVO getCfgDBVO() {
		return cfgDBVO;
	}

	public CfgFTPVO getCfgFTPVO() {
		return cfgFTPVO;
	}

	public CfgSocketVO getCfgSocketVO() {
		return cfgSocketVO;
	}

}

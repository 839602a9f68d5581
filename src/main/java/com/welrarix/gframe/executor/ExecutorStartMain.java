/*
 * Boots an executor node and loads the flows it will run. startExecutor binds a socket queue
 * server on a port taken from a range and registers the node through DCUtil. It then syncs
 * component, flow, support-jar and module zip archives from a local directory or an FTP/SFTP
 * server, loads them, starts the background worker and monitor threads, and writes marker files.
 * initFlow turns each flow directory's XML files into FlowInfo or GlobalFlowInfo entries, parsing
 * each file as GBK first and then as UTF-8. A flow directory with a protocol file also gets a
 * standing test task queued in SystemFlowManager. The static worker fields connect startExecutor
 * to stopExecutor, so stopping must follow a start.
 */
package com.welrarix.gframe.executor;

import com.welrarix.gframe.common.LogCleanAndCompressThread;
import com.welrarix.gframe.common.ServiceShutdownHook;
import com.welrarix.gframe.common.config.ConfigUtil;
import com.welrarix.gframe.common.constant.SysEnvVar;
import com.welrarix.gframe.common.dc.DCFactory;
import com.welrarix.gframe.common.dc.DCUtil;
import com.welrarix.gframe.common.dc.DCWatcher;
import com.welrarix.gframe.common.dc.util.IPConfigCache;
import com.welrarix.gframe.common.dc.vo.node.CoreDataVO;
import com.welrarix.gframe.common.dc.vo.node.ExecutorDataVO;
import com.welrarix.gframe.common.dc.zookeeper.watcher.ExeControllersWatcher;
import com.welrarix.gframe.common.dispatch.DataDispatcher;
import com.welrarix.gframe.common.socketmq.server.QueueAcceptor;
import com.welrarix.gframe.executor.flow.FlowInfo;
import com.welrarix.gframe.executor.flow.GlobalFlowInfo;
import com.welrarix.gframe.executor.flow.WorkFlowManager;
import com.welrarix.gframe.executor.model.ComponentManager;
import com.welrarix.gframe.executor.model.ComponentProxy;
import com.welrarix.gframe.executor.moudle.MoudleManager;
import com.welrarix.gframe.executor.process.ExecutorIPUpdateThread;
import com.welrarix.gframe.executor.process.FlowTaskManager;
import com.welrarix.gframe.executor.process.GetCacheFromConProcesser;
import com.welrarix.gframe.executor.process.MessageProcesser;
import com.welrarix.gframe.executor.process.SubProStatusProcesser;
import com.welrarix.gframe.executor.process.SystemFlowManager;
import com.welrarix.gframe.executor.process.TaskStatusSender;
import com.welrarix.gframe.executor.process.zk.FixedMsgProcesser;
import com.welrarix.gframe.executor.process.zk.GetTaskProcesser;
import com.welrarix.gframe.extend.ExtendStartMain;
import com.welrarix.gframe.monitor.MachineMemoryMonitor;
import com.welrarix.gframe.monitor.MemoryMonitor;
import com.welrarix.gframe.monitor.SubProcessMonitor;
import com.welrarix.gframe.util.ftp.AFtpRemoteFile;
import com.welrarix.gframe.util.ftp.FTPSrv;
import com.welrarix.gframe.util.ftp.SFTPSrv;
import com.welrarix.gframe.util.helper.FileHelper;
import com.welrarix.gframe.util.zip.UnZip;
import com.welrarix.gframe.vo.PolicyVO;
import com.welrarix.gframe.vo.TaskVO;
import com.welrarix.script.Script;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * Static-only holder of the executor's startup and shutdown steps; no instance state is used.
 */
public class ExecutorStartMain {
	private static Log log = LogFactory.getFactory().getInstance(
			ExecutorStartMain.class);

	/**
	 * These worker references stay null until startExecutor assigns them, and stopExecutor reads
	 * four of them, so stopExecutor must only run after startExecutor has passed the thread-start
	 * steps.
	 */
	private static GetTaskProcesser getTaskProcesser = null;
	private static FlowTaskManager flowTaskManager = null;
	private static TaskStatusSender taskStatusSender = null;
	private static FixedMsgProcesser fixedMsgProcesser = null;
	private static MessageProcesser messageProcesser = null;
	/**
	 * Held in a field, unlike the machine-memory and subprocess monitors below, which live only in
	 * locals of startExecutor.
	 */
	private static MemoryMonitor memoryMonitor = null;


	/**
	 * 启动执行容器
	 * 
	 * @throws Exception
	 */
	public static void startExecutor(int portStart, int portEnd)
			throws Exception {
		// Any exception escaping the steps below lands in the outer catch, which writes the .fail
		// marker and ends the JVM with System.exit(0).
		try {
			// 获取DCUtil单实例
			DCUtil dcUtil = DCFactory.getDcUtil();
			// 启动队列服务器
			QueueAcceptor acp = QueueAcceptor.getInstance();
			// The real port is only known after bind picks one from portStart..portEnd, so getPort
			// is read after bind and stored in DCFactory before createExecutorData runs.
			acp.setPort(portStart, portEnd);
			// 绑定套接字
			acp.bind();
			// 设置动态获取的端口号至DCFactory中
			DCFactory.setPort(acp.getPort());
			// 开始服务
			acp.start();

			// 创建ExecutorDataVO对象
			ExecutorDataVO executorData = DCFactory.createExecutorData();
			// 解析浮动ip
			String finalIp = IPConfigCache.getInstance().floatIpFilter(executorData.getIp());
			// 将动态获取的端口号补充至zk目录后缀
			String suf = finalIp + "_"
					+ executorData.getSocketServerPort();
			// 设置脚本的内置类，以供脚本中使用
			Script.setBuiltInClass("com.welrarix.gframe.util.FuncUtil");

			// 加载通道配置
			DataDispatcher.loadCfg();

			// initVersion must run before registerExecutor so the version string is already on
			// executorData when it is registered; initVersion never throws, so a missing version
			// file does not stop startup.
			log.debug("解析通道配置已完成");

			// 初始化版本号
			initVersion(executorData);

			// 在DataCollect中注册执行容器数据
			String nodeName = dcUtil.registerExecutor(executorData, suf);
			// 初始化当前节点名信息
			DCFactory.initNodeName(nodeName, DCFactory.EXECUTOR);
			// 注册Controller相关Watcher，监控所有Controller信息的变化
			DCWatcher controllersWatcher = new ExeControllersWatcher();
			// The watcher is registered only after initNodeName, so the node name is set by the
			// time controller changes are watched.
			dcUtil.registWatcher(controllersWatcher);

			// 未配置servername时将nodepath写入配置中
			String path = "/GFrame/Core/Executor/" + nodeName;
			// When no servername is configured, the registry path of this node is written under
			// the key nodepath; for example, node name n1 gives /GFrame/Core/Executor/n1.
			String serverName = (String) ConfigUtil.getParamFromSystem(
					"servername", false, null);
			if (StringUtils.isBlank(serverName))
				ConfigUtil.getInstance().set("nodepath", path);

			
			// A failed sync is only logged, and startup goes on with whatever component and flow
			// files already sit in the local directories.
			try{
				// 同步执行器的组件、流程、支撑包与模块
				synchComponentAndFlow();
			}catch(Exception e){
				log.error("download flow componet supportJar moudle fail",e);
			}
			
			// Load order: support jars, then components, then flows, then modules. A failure
			// anywhere in this block skips the remaining steps of the block but is logged and is
			// not fatal.
			try {
				ComponentManager manager = ComponentManager
						.getComponentManager(true);
				manager.initSupportJar(SysEnvVar.GFRAME_DIR_SUPPORT);
				manager.initComponent(SysEnvVar.GFRAME_DIR_COMPONENT);
				// 初始化流程
				initFlow();
				MoudleManager.initMoudles();
			} catch (Exception e) {
				log.error("初始化组件或流程出错", e);
			}

			// 启动ip更新线程
			new ExecutorIPUpdateThread().start();
			log.debug("已启动ip更新线程");

			// 启动任务主动获取线程
			getTaskProcesser = new GetTaskProcesser();
			getTaskProcesser.start();
			log.debug("已启动任务主动获取线程");

			// 启动任务执行线程
			flowTaskManager = new FlowTaskManager();
			flowTaskManager.start();
			log.debug("已启动任务执行线程");

			// 启动任务状态循环反馈线程
			taskStatusSender = new TaskStatusSender();
			// The value 10 is passed straight to TaskStatusSender.start; what it controls is
			// decided inside that class.
			taskStatusSender.start(10);
			log.debug("已启动任务状态反馈线程");

			// 启动任务定向消息处理线程(zk消息)
			fixedMsgProcesser = new FixedMsgProcesser();
			fixedMsgProcesser.start();
			log.debug("已启动定向消息接收线程");

			// 启动消息处理线程(通道消息)
			messageProcesser = new MessageProcesser();
			messageProcesser.start();
			log.debug("已启动消息处理线程");
			
			memoryMonitor = new MemoryMonitor();
			memoryMonitor.start();
			log.debug("已启动jvm内存监控线程");
			
			MachineMemoryMonitor machineMemoryMonitor = new MachineMemoryMonitor();
			machineMemoryMonitor.start();
			log.debug("already start machine memory monitor thread!");
			
			SubProStatusProcesser subProStatusProcesser = new SubProStatusProcesser();
			subProStatusProcesser.start();
			log.debug("already start SubProcess status monitor thread!");
			
			SubProcessMonitor subProcessMonitor = new SubProcessMonitor();
			subProcessMonitor.start();
			log.debug("already start SubProcess Monitor thread!");
			
			LogCleanAndCompressThread cleanAndCompress=new LogCleanAndCompressThread();
			cleanAndCompress.start();
			log.debug("start logClean logCompress thread!");
			
			
			GetCacheFromConProcesser getCacheFromCon = new GetCacheFromConProcesser();
			getCacheFromCon.start();
			log.debug("start every one min get exeGroup info thread!");
			
			// Extension startup runs after every built-in thread has been started; an exception
			// here still counts as a failed start.
			ExtendStartMain.startExtendExcu();
			log.debug("executor外挂内容已经启动");
			
			// The marker files are reached only if nothing above threw. .success is enabled,
			// controller.role is disabled and executor.role is enabled, so the cmd directory
			// reflects this node's role.
			FileHelper fh = new FileHelper(SysEnvVar.GFRAME_DIR_CMD
					+ ".success");
			// 标识启动成功
			fh.enable();
			// 标识非主控节点
			fh = new FileHelper(SysEnvVar.GFRAME_DIR_CMD + "controller.role");
			fh.disable();
			// 标识执行器节点
			fh = new FileHelper(SysEnvVar.GFRAME_DIR_CMD + "executor.role");
			fh.enable();

			// 添加程序结束时执行的hook程序
			Runtime.getRuntime().addShutdownHook(new ServiceShutdownHook());
		} catch (Exception e) {
			// A failure while writing the .fail marker is printed and swallowed, so the exit below
			// still happens.
			try {
				FileHelper fh = new FileHelper(SysEnvVar.GFRAME_DIR_CMD
						+ ".fail");
				// 标识启动失败
				fh.enable();
			} catch (Exception e2) {
				e2.printStackTrace();
			}
			log.error("执行容器启动出错,退出!", e);
			// 出错退出
			System.exit(0);
		}
	}

	/**
	 * 停止执行容器
	 * 
	 * @throws Exception
	 */
	public static void stopExecutor() throws Exception {
		// Only clears the start flag of four workers; the monitors, message processor, IP update,
		// cache and log threads are not touched here.
		log.debug("准备停止执行容器");

		getTaskProcesser.setStart(false);
		flowTaskManager.setStart(false);
		taskStatusSender.setStart(false);
		fixedMsgProcesser.setStart(false);
	}

	/**
	 * 同步执行器的组件、流程、支撑包与模块，从本地目录或远程ftp/sftp获取并解压
	 * 
	 * @throws Exception
	 */
	private static void synchComponentAndFlow() throws Exception {
		// The core data read from the registry supplies the four source paths and the FTP login
		// fields used below.
		DCUtil dcUtil = DCFactory.getDcUtil();
		// 从zk上获取核心数据
		CoreDataVO coreDataVO = dcUtil.getCoreData();
		// 组件下载路径
		String comPath = coreDataVO.getElementPath();
		// 流程路径
		String flowPath = coreDataVO.getProcessPath();
		String supportJarPath = coreDataVO.getSupportJarPath();
		String moudlePath = coreDataVO.getModulePath();
		
		log.info("remote comPath["+comPath+"],flowPath["+flowPath+"],supportJarPath["+supportJarPath+"],moudlePath["+moudlePath+"]");
		// The local-or-remote choice rests only on whether comPath exists on this machine;
		// flowPath and the other two paths are then treated the same way as comPath.
		if (new File(comPath).exists()) {
			// 如果本地相对应目录下存在，则从本地目录复制文件到执行目录
			mvAndUnzipFileFromLocal(comPath, SysEnvVar.GFRAME_DIR_COMPONENT);
			mvAndUnzipFileFromLocal(flowPath, SysEnvVar.GFRAME_DIR_FLOW);
			// A blank support-jar or module path is logged and skipped. comPath and flowPath are
			// used without this check.
			if (StringUtils.isNotBlank(supportJarPath)) {
				mvAndUnzipFileFromLocal(supportJarPath,
						SysEnvVar.GFRAME_DIR_SUPPORT);
			} else {
				log.error("from zk path[/GFrame/Core]get supportJarPath is null,please check it,the supportJarPath should be web write it!");
			}
			if (StringUtils.isNotBlank(moudlePath)) {
				mvAndUnzipFileFromLocal(moudlePath,
						SysEnvVar.GFRAME_DIR_MOUDLE);
			} else {
				log.error("from zk path[/GFrame/Core]get moudlePath is null,please check it,the moudlePath should be web write it!");
			}
		}else{
			// The password is written as asterisks; only protocol, host, port and user reach the
			// log.
			log.info("remote download file login info[protocol:"+coreDataVO.getFtpType()+"ip:"+coreDataVO.getFtpIP()+",port:"+coreDataVO.getFtpPort()+",user:"+coreDataVO.getUserName()+",passwd:"+"******"+"]");
			
			// Only the type "ftp", in any letter case, selects plain FTP; null or any other value
			// goes to SFTP.
			if(coreDataVO.getFtpType() != null && "ftp".equalsIgnoreCase(coreDataVO.getFtpType())){
				FTPSrv ftpserv = new FTPSrv();
				// A non-numeric port makes Integer.parseInt throw, which leaves this method and is
				// logged by the sync catch in startExecutor. The last two arguments are the GBK
				// charset and 1000 * 120 = 120000.
				ftpserv.login(coreDataVO.getFtpIP(),
						Integer.parseInt(coreDataVO.getFtpPort()),
						coreDataVO.getUserName(), coreDataVO.getPassWord(), "GBK",
						1000 * 120);
				ftpDown(ftpserv, comPath, SysEnvVar.GFRAME_DIR_COMPONENT);
				ftpDown(ftpserv, flowPath, SysEnvVar.GFRAME_DIR_FLOW);
				if(StringUtils.isNotBlank(supportJarPath)){
					ftpDown(ftpserv,supportJarPath,SysEnvVar.GFRAME_DIR_SUPPORT);
				}else{
					log.error("from zk path[/GFrame/Core]get supportJarPath is null,please check it,the supportJarPath should be web write it!");
				}
				if(StringUtils.isNotBlank(moudlePath)){
					ftpDown(ftpserv,moudlePath,SysEnvVar.GFRAME_DIR_MOUDLE);
				}else{
					log.error("from zk path[/GFrame/Core]get moudlePath is null,please check it,the moudlePath should be web write it!");
				}
			}else{
				SFTPSrv ftpserv = new SFTPSrv();
				ftpserv.login(coreDataVO.getFtpIP(),
						Integer.parseInt(coreDataVO.getFtpPort()),
						coreDataVO.getUserName(), coreDataVO.getPassWord(), "GBK",
						1000 * 120);

				// Same four-path sequence as the FTP branch; keep both branches in step when one
				// changes.
				sftpDown(ftpserv, comPath, SysEnvVar.GFRAME_DIR_COMPONENT);
				sftpDown(ftpserv, flowPath, SysEnvVar.GFRAME_DIR_FLOW);
				if(StringUtils.isNotBlank(supportJarPath)){
					sftpDown(ftpserv,supportJarPath,SysEnvVar.GFRAME_DIR_SUPPORT);
				}else{
					log.error("from zk path[/GFrame/Core]get supportJarPath is null,please check it,the supportJarPath should be web write it!");
				}
				if(StringUtils.isNotBlank(moudlePath)){
					sftpDown(ftpserv,moudlePath,SysEnvVar.GFRAME_DIR_MOUDLE);
				}else{
					log.error("from zk path[/GFrame/Core]get moudlePath is null,please check it,the moudlePath should be web write it!");
				}
			}
		}
	}

	/**
	 * Copies each .zip in srcDirPath into destDirPath and extracts it into a folder named after
	 * the archive. Example: a.zip with destination /x/comp/ gives a copy at /x/comp/a.zip and
	 * contents in /x/comp/a. Entries that are not zip files are ignored.
	 */
	private static void mvAndUnzipFileFromLocal(String srcDirPath,
			String destDirPath) {
		// 从本地目录复制压缩包到执行目录并解压
		File srcDir = new File(srcDirPath);
		File[] srcFiles = srcDir.listFiles();

		File destFile = new File(destDirPath);
		// The destination directory is created when it does not exist.
		if (!destFile.exists() || destFile.isFile()) {
			destFile.mkdirs();
		}

		for (File file : srcFiles) {
			// 判断是否是zip文件
			if (file.getName().endsWith(".zip")) {
				// Each archive has its own try, so one bad archive is logged and the loop moves to
				// the next.
				try {
					log.info("local exist file" + file.getAbsolutePath());
					// Paths are joined with no separator added, so destDirPath must already end
					// with one.
					String local_file = destDirPath + file.getName();
					// 将压缩包复制到本地目录下
					FileHelper.copyFile(file.getAbsolutePath(), local_file);
					// 将文件解压到相应文件夹中
					String dirName = file.getName().substring(0,
							file.getName().lastIndexOf("."));
					UnZip unZip = new UnZip(local_file, destDirPath + dirName);
					// 解压当前文件
					unZip.deCompress();
				} catch (Exception e) {
					log.error(
							"local move and unzip[" + file.getAbsolutePath()
									+ "]fail", e);
				}
			}
		}
	}

	/**
	 * Unlike the local copy, each archive is downloaded into its own extraction folder. Example:
	 * remote flowA.zip with destination D/ is saved as D/flowA/flowA.zip and extracted into
	 * D/flowA. A failure of chdir or list ends the method, while a failure on one file is only
	 * logged.
	 */
	private static void ftpDown(FTPSrv ftpserv, String srcDirPath,
			String destDirPath) throws Exception {
		File destFile = new File(destDirPath);
		if (!destFile.exists() || destFile.isFile()) {
			destFile.mkdirs();
		}
		ftpserv.chdir(srcDirPath);
		AFtpRemoteFile[] comFiles = ftpserv.list();
		for (AFtpRemoteFile comFile : comFiles) {
			// 判断是否是zip文件
			if (comFile.getFileName().endsWith(".zip")) {
				// Declared outside the try so the error log can name the local target; it is still
				// null if the failure came before the path was built.
				String local_file = null;
				try {
					// 将文件解压到相应文件夹中
					String dirName = comFile.getFileName().substring(0,
							comFile.getFileName().lastIndexOf("."));
					// 创建解压目录
					String local_path = destDirPath + dirName + "/";
					new File(local_path).mkdirs();

					local_file = local_path + comFile.getFileName();
					// 下载当前文件
					ftpserv.retrive(comFile.getAbsFileName(), local_file);
					log.info("ftp download remote file["
							+ comFile.getAbsFileName() + "]" + "to local["
							+ local_file + "]succ");
					// 创建解压对象
					UnZip unZip = new UnZip(local_file, destDirPath + dirName);
					// 解压当前文件
					unZip.deCompress();
				} catch (Exception e) {
					log.error("ftp download remote file["
							+ comFile.getAbsFileName() + "]" + "to local["
							+ local_file + "] and unzip fail", e);
				}
			}
		}
	}
	
	/**
	 * Mirrors ftpDown line for line but uses the SFTP client; changes to one should be copied to
	 * the other.
	 */
	private static void sftpDown(SFTPSrv ftpserv, String srcDirPath,
			String destDirPath) throws Exception {
		File destFile = new File(destDirPath);
		if (!destFile.exists() || destFile.isFile()) {
			destFile.mkdirs();
		}
		ftpserv.chdir(srcDirPath);
		AFtpRemoteFile[] comFiles = ftpserv.list();
		for (AFtpRemoteFile comFile : comFiles) {
			// 判断是否是zip文件
			if (comFile.getFileName().endsWith(".zip")) {
				String local_file = null;
				try {
					// 将文件解压到相应文件夹中
					String dirName = comFile.getFileName().substring(0,
							comFile.getFileName().lastIndexOf("."));
					// 创建解压目录
					String local_path = destDirPath + dirName + "/";
					new File(local_path).mkdirs();

					local_file = local_path + comFile.getFileName();
					// 下载当前文件
					ftpserv.retrive(comFile.getAbsFileName(), local_file);
					log.info("sftp download remote file["
							+ comFile.getAbsFileName() + "]" + "to local["
							+ local_file + "]succ");
					// 创建解压对象
					UnZip unZip = new UnZip(local_file, destDirPath + dirName);
					// 解压当前文件
					unZip.deCompress();
				} catch (Exception e) {
					log.error("sftp download remote file["
							+ comFile.getAbsFileName() + "]" + "to local["
							+ local_file + "] and unzip fail", e);
				}
			}
		}
	}

	/**
	 * Each subdirectory of the flow directory is treated as one flow, and plain files at the top
	 * level are skipped. A missing root is logged and nothing is loaded. An error in one directory
	 * is logged and the loop goes on to the next.
	 */
	private static void initFlow() throws Exception {
		String path = SysEnvVar.GFRAME_DIR_FLOW;
		File root = new File(path);
		if (!root.exists()) {
			log.error("initFlow,but dir[" + path + "] is not exists");
			return;
		}
		File[] dirs =
		root.listFiles(new FileFilter() {
			public boolean accept(File file) {
				if (file.isDirectory())
					return true;
				else
					return false;
			}
		});
		for (File dir : dirs) {
			try {
				FlowInfo flowInfo;
				String protocolPath = null;
				String flowName = "";
				// A directory named globalflow, in any letter case, only feeds GlobalFlowInfo. Its
				// activities become static components and its _config.xml files are mapped by id;
				// no FlowInfo is registered and no protocol task is made for it.
				if ("globalflow".equals(dir.getName().toLowerCase())) {
					for(File f : dir.listFiles()){
						if (f.getName().endsWith("flow_ui.xml")) {
							// 没有加入到流程池，在加入原子组件操作中使用
							Document doc = null;
							Reader reader = null;
							SAXReader saxReader = null;
							// readFlag records whether the GBK parse worked; on a
							// DocumentException the same file is parsed again as UTF-8.
							boolean readFlag = true;
							try {
								saxReader = new SAXReader();
								FileInputStream in = new FileInputStream(new File(
										f.getAbsolutePath()));
								reader = new InputStreamReader(in, "GBK");
								doc = saxReader.read(reader);
							} catch (DocumentException e) {
								readFlag = false;
								log.error("加载流程配置文件[" + f.getName() + "]编码方式[GBK]出错，准备使用UTF-8方式重新读取");
							} finally {
								// Closing the InputStreamReader also closes the FileInputStream it
								// wraps, so the stream is not closed separately here.
								if (reader != null) {
									reader.close();
									reader = null;
								}
							}
							if(!readFlag){
								try{
									saxReader = new SAXReader();
									FileInputStream in = new FileInputStream(new File(
											f.getAbsolutePath()));
									reader = new InputStreamReader(in, "UTF-8");
									doc = saxReader.read(reader);
								} catch (DocumentException e) {
									readFlag = false;
									log.error(
											"加载流程配置文件["+f.getName()+"]编码方式[UTF-8]出错", e);
								} finally {
									if (reader != null) {
										reader.close();
										reader = null;
									}
								}
							}
							
							Element rootElt = doc.getRootElement();
							// Activities are read from the design child of the root; each needs
							// the iden, nodeName, nodetypeName and objectName attributes.
							List<Element> list = rootElt.element("design").elements(
									"activity");
							for (Element e : list) {
								String nodeId = e.attributeValue("iden");
								String nodeName = e.attributeValue("nodeName");
								String nodeTypeName = e.attributeValue("nodetypeName");
								String objectName = e.attributeValue("objectName");


								// Each activity becomes a component proxy of type 3 with no
								// backing object and is stored under its nodeName.
								ComponentProxy cp = new ComponentProxy(null);
								cp.setComponentType(3);
								cp.setId(nodeId);
								cp.setName(nodeTypeName);
								cp.setNodeName(nodeName);
								cp.setObjectName(objectName);
								GlobalFlowInfo.addStaticComponent(cp, nodeName);
							}	
						}else if(f.getName().endsWith("_config.xml")){
							// The component id is the file name up to the first underscore:
							// 1001_config.xml gives 1001, and a_b_config.xml gives a.
							String componentId = f.getName().substring(0,
									f.getName().indexOf("_"));
							String componentFilePath = f.getAbsolutePath();
							GlobalFlowInfo.putNodeConfigPathMap(componentId, componentFilePath);
						}
					}
				}else{
					// A regular flow directory. Every file inside is checked by suffix and fills
					// one FlowInfo before parseFlow runs.
					flowInfo = new FlowInfo();

					// 循环目录下所有文件，在其中寻找原子组件配置文件和流程配置文件
					for (File f : dir.listFiles()) {
						// If several files end in flow_ui.xml, the last one listed sets the flow
						// name, file path and directory.
						if (f.getName().endsWith("flow_ui.xml")) {
							Document doc = null;
							Reader reader = null;
							SAXReader saxReader = null;
							boolean readFlag = true;
							try {
								saxReader = new SAXReader();
								FileInputStream in = new FileInputStream(new File(
										f.getAbsolutePath()));
								reader = new InputStreamReader(in, "GBK");
								doc = saxReader.read(reader);
							} catch (DocumentException e) {
								readFlag = false;
								log.error("加载流程配置文件[" + f.getName() + "]编码方式[GBK]出错，准备使用UTF-8方式重新读取");
							} finally {
								if (reader != null) {
									reader.close();
									reader = null;
								}
							}
							if(!readFlag){
								try{
									saxReader = new SAXReader();
									FileInputStream in = new FileInputStream(new File(
											f.getAbsolutePath()));
									reader = new InputStreamReader(in, "UTF-8");
									doc = saxReader.read(reader);
								} catch (DocumentException e) {
									readFlag = false;
									log.error(
											"加载流程配置文件["+f.getName()+"]编码方式[UTF-8]出错", e);
								} finally {
									if (reader != null) {
										reader.close();
										reader = null;
									}
								}
							}
							
							Element rootElt = doc.getRootElement();
							// flowName also keys the protocol task after the loop; it stays empty
							// when the directory has no flow_ui.xml.
							flowName = rootElt.attributeValue("flowName");
							flowInfo.setFlowName(flowName);
							
							String flowFilePath = f.getAbsolutePath();
							flowInfo.setFlowFilePath(flowFilePath);
							flowInfo.setFlowDir(dir.getAbsolutePath());
						} else if (f.getName().endsWith("flow_param.xml")) {
							// 如果此目录下存在流程参数文件，则将流程参数文件名称放置到flowInfo中
							String flowParaFilePath = f.getAbsolutePath();
							flowInfo.setFlowParaFilePath(flowParaFilePath);
							// Parameters are read only when the file is longer than 10 bytes; a
							// shorter file still has its path recorded on flowInfo but adds no
							// parameters.
							if(new File(flowParaFilePath).length() > 10){
								SAXReader sax = new SAXReader();
								FileInputStream in = null;
								Reader reader = null;
								Document xmlDoc = null;
								boolean readFlag = true;
								try {
									in = new FileInputStream(new File(flowParaFilePath));
									reader = new InputStreamReader(in, "GBK");
									xmlDoc = sax.read(reader);
								} catch (Exception e) {
									readFlag = false;
									log.warn("使用GBK编码方式解析flow_param.xml出错，使用UTF-8方式尝试");
								}finally{
									if (reader != null) {
										reader.close();
										reader = null;
									}
									if (in != null) {
										in.close();
										in = null;
									}
								}
								// Unlike the flow_ui parse, a UTF-8 failure here is rethrown,
								// which abandons this directory through the outer catch.
								if(!readFlag){
									try{
										in = new FileInputStream(new File(flowParaFilePath));
										reader = new InputStreamReader(in, "UTF-8");
										xmlDoc = sax.read(reader);
									} catch (Exception e) {
										log.warn("使用UTF-8编码方式解析flow_param.xml出错");
										throw e;
									} finally {
										if (reader != null) {
											reader.close();
											reader = null;
										}
										if (in != null) {
											in.close();
											in = null;
										}
									}
								}
	
								Element rootElt = xmlDoc.getRootElement();
								List<Element> flowParams = rootElt
										.elements("flowParam");
								// Each flowParam contributes its flowParamEname, trimmed, in
								// document order.
								for (Element ele : flowParams) {
									flowInfo.addPara(ele
											.attributeValue("flowParamEname").trim());
								}
							}
						} else if (f.getName().endsWith("_config.xml")) {
							// 是原子组件配置文件,存放到此流程信息中
							log.debug("---------------元件xmlpath="
									+ f.getName());
							String componentId = f.getName().substring(0,
									f.getName().indexOf("_"));
							String componentFilePath = f.getAbsolutePath();
							flowInfo.addComponentFile(componentId,
									componentFilePath);
							log.debug("---------------元件componentId="
									+ componentId + ",path="
									+ componentFilePath);
						} else if (f.getName().endsWith("Potocol.xml")) {
							protocolPath = f.getAbsolutePath();
						}
					}
	
					// parseFlow runs after every file in the directory has been collected, and the
					// flow is then registered under its name.
					flowInfo.parseFlow();
					// 流程信息放入流程池
					WorkFlowManager.addFlowInfo(flowInfo.getFlowName(), flowInfo);
				}
				
				// The protocol task is built only after the flow itself has been registered.
				if (protocolPath != null) {
					protocol(protocolPath, flowName);
				}

			} catch (Exception e) {
				log.error("初始化流程，目录[" + dir.getAbsolutePath() + "]出错", e);
			}
		}
	}

	/**
	 * Builds a standing test task for a flow from its protocol XML, pointing it at this node's
	 * socket server and the core database settings, and queues it in SystemFlowManager under the
	 * flow name.
	 */
	private static void protocol(String xmlPath, String flowName)
			throws Exception {
		DCUtil dcUtil = DCFactory.getDcUtil();
		String nodeName = DCFactory.getNodeName();
		Long minID = Long.MAX_VALUE;
		List<String> executorNames = dcUtil.getExecutorList();
		for (String executorName : executorNames) {
			ExecutorDataVO executorData = dcUtil.getExecutorData(executorName);
			Long tmpID = executorData.getId();
			if (tmpID < minID) {
				minID = tmpID;
			}
		}
		SAXReader sax = new SAXReader();
		FileInputStream in = null;
		Reader reader = null;
		Document xmlDoc = null;
		boolean readFlag = true;
		// Same GBK-then-UTF-8 parse as the flow files; a UTF-8 failure is rethrown to initFlow,
		// which logs it for this directory.
		try {
			in = new FileInputStream(new File(xmlPath));
			reader = new InputStreamReader(in, "GBK");
			xmlDoc = sax.read(reader);
		} catch (Exception e) {
			readFlag = false;
			log.warn("使用GBK编码方式解析flow_ui.xml出错，使用UTF-8方式尝试");
		}finally{
			if (reader != null) {
				reader.close();
				reader = null;
			}
			if (in != null) {
				in.close();
				in = null;
			}
		}
		if(!readFlag){
			try{
				in = new FileInputStream(new File(xmlPath));
				reader = new InputStreamReader(in, "UTF-8");
				xmlDoc = sax.read(reader);
			} catch (Exception e) {
				log.warn("使用UTF-8编码方式解析flow_ui.xml出错");
				throw e;
			} finally {
				if (reader != null) {
					reader.close();
					reader = null;
				}
				if (in != null) {
					in.close();
					in = null;
				}
			}
		}

		Element rootElt = xmlDoc.getRootElement();
		String SystmeName = rootElt.elementText("name");

		// The flow instance id is the flow name plus -test, so billing gives billing-test; the
		// task id and task time both come from the current clock in milliseconds.
		TaskVO task = new TaskVO();
		task.setFlow_id(flowName);
		task.setFlow_ins_id(flowName + "-test");
		task.setTask_id(System.currentTimeMillis() + "");
		task.setTaskTime(System.currentTimeMillis());

		ExecutorDataVO executorData = dcUtil.getExecutorData(nodeName);
		// This node's socket server IP is resolved through IPConfigCache from the registered IP,
		// port and id.
		String socketServerIp = IPConfigCache.getInstance().getIP(executorData.getIp(), executorData.getSocketServerPort(), executorData.getId());
		
		int socketServerPort = executorData.getSocketServerPort();
		String channelName = "REMOTE://" + SystmeName;
		CoreDataVO coreDataVO = dcUtil.getCoreData();
		String url = coreDataVO.getBaseUrl();
		String username = coreDataVO.getBaseUser();
		String password = coreDataVO.getBasePassword();
		log.info("系统流程参数信息[" + socketServerIp + "][" + socketServerPort + "][" + channelName + "][" + url + "][" + username + "][" + "******" + "]");
		// The URL is added under both oURL and oUrl, so either key spelling finds it.
		task.addPara("dcIP", socketServerIp);
		task.addPara("dcPort", socketServerPort + "");
		task.addPara("dcChannelName", channelName);
		task.addPara("oURL", url);
		task.addPara("oUrl", url);
		task.addPara("db_user", username);
		task.addPara("db_pwd", password);

		// The policy id also comes from the clock, so it can match the task id taken a moment
		// earlier.
		PolicyVO policy = new PolicyVO();
		policy.setPolicy_id(System.currentTimeMillis() + "");

		policy.setAction(0);
		policy.setFlow_ins_id(flowName + "-test");
		policy.setSubFlow(false);
		policy.setPolicy_type("standing");
		policy.setCycle_regular("");
		policy.setExecutor_id("");
		policy.setUpdateTime(new Timestamp(System.currentTimeMillis()));
		task.setPolicyvo(policy);
		SystemFlowManager.putTask(flowName, task);
	}

	/**
	 * Reads only the first line of version.cfg using the platform default charset. An empty file
	 * gives no version. A missing or unreadable file is logged and leaves the version unset, and
	 * the method never throws.
	 */
	private static void initVersion(ExecutorDataVO executorData) {
		InputStream is = null;
		BufferedReader br = null;
		try {
			String fileName = SysEnvVar.GFRAME_DIR_VERSION + "version.cfg";
			log.debug("version.cfg文件在：" + fileName);
			is = new FileInputStream(new File(fileName));
			br = new BufferedReader(new InputStreamReader(is));
			String version = br.readLine();
			if (version == null)
				version = "no version";
			executorData.setVersion(version);
		} catch (Exception e) {
			log.error("启动初始化版本号出错", e);
		} finally {
			try {
				if (br != null)
					br.close();
				if (is != null)
					is.close();
			} catch (IOException e) {
				log.error("version.cfg  close is error:" + e);
				e.printStackTrace();
			}
		}

	}
	
	
	/**
	 * Standalone demo of float-IP filtering. It splits a semicolon list, removes every entry that
	 * also appears in the float list, and joins the rest with semicolons. With three entries of
	 * which two are float IPs, only the third is printed.
	 */
	public static void main(String[] args) {
		String finalIp = "192.168.1.111;192.168.1.113;192.168.1.112";
		String floatIp = "192.168.1.111;192.168.1.113";
		String[] ips = finalIp.split(";");
		// A list with a single entry is printed unchanged, even if that entry is a float IP.
		if(ips.length>1){
			List<String> newIps = new ArrayList<String>();
			newIps.addAll(Arrays.asList(ips));
			List<String> flowIpList = Arrays.asList(floatIp.split(";"));
			if(! flowIpList.isEmpty()){
				for(String ip : ips){
					for(String fip : flowIpList){
						if(ip.equals(fip)){
							// The outer loop visits every occurrence in ips, so a repeated float
							// IP has each of its copies removed.
							newIps.remove(ip);
						}
					}
				}
				// Filtering may not leave the list empty; if every entry is a float IP, a
				// RuntimeException is thrown instead of printing.
				if(newIps.isEmpty()){
					throw new RuntimeException("经过浮动IP过滤后，IP列表为空");
				}
				finalIp = StringUtils.join(newIps, ";");
			}
		}
		
		System.out.println(finalIp);
	}

}

/*
 * Starts a child process that runs one flow task given as a JSON argument. main parses the task
 * into the static flowTask field and configures log4j and logback. It then writes a pid file,
 * connects the Mercury and ZooKeeper clients, resolves the local IP and passes the host settings
 * to DCFactory. Next it loads support jars and components, and builds the global flow and the
 * task's own flow from XML read through loadFlowXml. initFlow reads flowTask, so main must set
 * that field first. Finally it fills ParentExeProcessData and starts the status sender, the memory
 * collector and a worker thread, then returns.
 */
package com.welrarix.gframe.subprocess.innerflow;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;

import com.welrarix.gframe.common.config.ConfigUtil;
import com.welrarix.gframe.common.constant.SysEnvVar;
import com.welrarix.gframe.common.dc.DCFactory;
import com.welrarix.gframe.common.dc.util.IPConfigCache;
import com.welrarix.gframe.common.dc.zookeeper.ZKUtilImpl;
import com.welrarix.gframe.executor.flow.FlowInfo;
import com.welrarix.gframe.executor.flow.GlobalFlowInfo;
import com.welrarix.gframe.executor.flow.WorkFlowManager;
import com.welrarix.gframe.executor.model.ComponentManager;
import com.welrarix.gframe.executor.model.ComponentProxy;
import com.welrarix.gframe.executor.process.FlowTaskManager;
import com.welrarix.gframe.run.StartMain;
import com.welrarix.gframe.subprocess.common.ParentExeProcessData;
import com.welrarix.gframe.subprocess.common.SubProcessMemoryCollector;
import com.welrarix.gframe.subprocess.common.TaskStatus2ExecutorSender;
import com.welrarix.gframe.util.MercuryUtil;
import com.welrarix.gframe.util.StringUtil;
import com.welrarix.gframe.util.SysInfoAuto;
import com.welrarix.gframe.vo.TaskVO;
import com.welrarix.script.Script;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.xml.DOMConfigurator;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.json.JSONException;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

/**
 * 自定义流程子进程的启动运行类。<br/>
 *      通过参数(TaskVO json字符串)获取要执行的流程任务，初始化运行环境后启动工作线程执行该任务。<br/>
 */
public class SubProcessStartMain {

	private static Log log = LogFactory.getFactory().getInstance(
			SubProcessStartMain.class);

	/**
	 * Task parsed by main and shared with initFlow (which reads flowPath from it),
	 * ParentExeProcessData and the worker. It stays null until main has parsed args[0].
	 */
	private static TaskVO flowTask = null;

	
	/**
	 * 子进程独立运行的main方法<br/>
	 * <br/>
	 * 程序执行到此处有以下操作: <br/>
	 * 1、解析TaskVO，init log4j,logback，写进程号文件 <br/>
	 * 2、readZkServerList, Integer timeOut, initMercuryUtil <br/>
	 * 3、new ZKUtilImpl <br/>
	 * 4、filterIP,checkNull（cfgIp、后面设置到DCFactory<br/>
	 * 5、initJar,init component <br/>
	 * 6、init GlobalFlow,flow <br/>
	 * 7、set para to ParentExeProcessData <br/>
	 * 8、启动状态发送线程、内存采集线程和任务工作线程 <br/>
	 *  
	 * @param args args[0]为TaskVO的json字符串
	 */
	public static void main(String[] args) throws Exception {


		// A null or empty argument array prints a message and exits with status 1. Only args[0] is
		// used, and any further arguments are ignored.
		if (args != null) {
			if (args.length >= 1) {
				flowTask = new TaskVO();
				try {
					// A parse failure exits with status 1 before logging is configured, so the
					// message goes only to stdout.
					flowTask.fromJson(args[0]);
				} catch (JSONException e) {
					String info = "from json str to TaskVO fail,"
							+ StringUtil.createExeptionStr(e);
					System.out.println(info);
					System.exit(1);
				}
				// Both loggers are configured before the first log call below. Each init method
				// catches its own errors and only prints them, so a missing config file does not
				// stop startup.
				initLog4j();
				initLogBack();
				
				//将子进程的进程号写入进程文件中，以方便执行者调用kill -9 命令
				//杀死流点的子进程
				writeSubProcessPidFile();
				log.info("rec one task \n" + args[0]);
				
				// The same server list feeds both MercuryUtil and the ZooKeeper client. 30000 is
				// the fallback passed for a missing timeout key.
				String serverList = StartMain.readZkServerList();
				Integer timeOut = ConfigUtil.getInstance().get("timeout", 30000);
				MercuryUtil.initMercuryUtil(serverList,timeOut);
				//创建客户端zookeeper连接
				boolean zkIsDigest = ConfigUtil.getInstance().get("zkIsDigest",
						false);
				// The new instance is not assigned, so only its constructor's effects are relied
				// on here.
				new ZKUtilImpl(serverList,zkIsDigest);
				String cfgIp = SysInfoAuto.getIP();
				
				// A null result exits with status 1. Otherwise the filtered value replaces the
				// detected IP before it reaches DCFactory.
				String iplist = IPConfigCache.getInstance().ipListFilter(cfgIp);
				
				if(iplist != null){
					cfgIp = iplist;
					
				}else{
					log.error("ipFilter is null ,please check invalid_network_segment or invalid_ips! exit system ");
					System.out.println("ipFilter is null ,please check invalid_network_segment or invalid_ips! exit system ");
					System.exit(1);
				}
				
				ConfigUtil cfgUtil = ConfigUtil.getInstance();
				String specifyIp = cfgUtil.get("specifyIp", "0default0");
				String user = cfgUtil.get("user", "0default0");
				String serverName = cfgUtil.get("servername", "0default0");
				

				// These DCFactory settings are in place before any component or flow is
				// initialised in the try block below.
				DCFactory.setIp(cfgIp);
				DCFactory.setInstallDir(SysEnvVar.GFRAME_DIR_HOME);
				DCFactory.setUser(user);
				DCFactory.setSpecifyIp(specifyIp);
				DCFactory.setServerName(serverName);
				
				
				// Support jars are loaded before components, and the global flow before the task
				// flow. An exception escaping any step exits with status 1. initGlobalFlowInfo,
				// however, logs and swallows errors per directory by itself.
				try {
					ComponentManager manager = ComponentManager
							.getComponentManager(true);
					
					manager.initSupportJar(SysEnvVar.GFRAME_DIR_SUPPORT);
				   manager.initComponent(SysEnvVar.GFRAME_DIR_COMPONENT, false);
					
					initGlobalFlowInfo();
					initFlow();
				} catch (Exception e1) {
					log.error(
							"init flow,GlobalFlow,component,supportJar fail,process exit",
							e1);
					System.exit(1);
				}
				log.info("init flow,GlobalFlow,component,supportJar succ");
				
				//为脚本提供内置执行类
				Script.setBuiltInClass("com.welrarix.gframe.util.FuncUtil");
				
				// Parent executor settings are applied only when all three task parameters are
				// non-blank. A non-numeric port makes Integer.valueOf throw, and that exception
				// propagates out of main.
				String parent_executor_port = flowTask.getPara("parent_executor_port");
				String parent_executor_ip = flowTask.getPara("parent_executor_ip");
				String parent_executor_name = flowTask.getPara("parent_executor_name");
				if(StringUtils.isNotBlank(parent_executor_port) && StringUtils.isNotBlank(parent_executor_ip) && StringUtils.isNotBlank(parent_executor_name)){
					Integer parent_executor_port_ = Integer.valueOf(parent_executor_port);
					ParentExeProcessData.setParentExeNodePort(parent_executor_port_);
					ParentExeProcessData.setParentExeNodeIp(parent_executor_ip);
					ParentExeProcessData.setParentExeNodeName(parent_executor_name);
				}
				
				// The flag and the task are set before any of the three threads below is started.
				ParentExeProcessData.setSubProcessFlag(true);
				ParentExeProcessData.setFlowTask(flowTask);
				
				//新建子线程，用于把子进程任务状态发送到父节点，以便执行者维护任务状态
				TaskStatus2ExecutorSender taskStatus2ExecutorSender = new TaskStatus2ExecutorSender();
				taskStatus2ExecutorSender.start();
				SubProcessMemoryCollector subProcessMemoryCollector = new SubProcessMemoryCollector();
				subProcessMemoryCollector.start();
				
				Thread worker = null;
				
					// The worker thread inherits main's non-daemon status, so the JVM keeps
					// running after main returns while the task executes.
					worker = new Thread(new FlowTaskManager.Worker(flowTask));
					//子线程的线程名称和vo里面的task_id是一致的
					worker.setName(flowTask.getTask_id());
					worker.start();
	
				
			} else {
				System.out.println("input params is null!");
				System.exit(1);
			}
		} else {
			System.out.println("input params is null!");
			System.exit(1);
		}
	
	}
	
	/**
	 * 将子进程的进程号写入进程文件中
	 * @throws IOException 
	 */
	public static void writeSubProcessPidFile() throws IOException {
		String subProcessPid = getProcessID();
		// The pid goes into process.pid under the working directory (user.dir). FileOutputStream
		// is opened without append, so each start overwrites the previous pid.
		File file = new File(System.getProperty("user.dir")+ SysEnvVar.SYS_FILE_SPARATOR + "process.pid");
		BufferedWriter bw = null;
		try {
			bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file)));
			bw.write(subProcessPid);
			log.info("Under dir[" + System.getProperty("user.dir") + "] write Current child process pid[" + subProcessPid + "] to process.pid file");
		} finally {
			// Flush and close each catch and print their own IOException. An IOException from
			// write itself still propagates to main, which does not catch it.
			if (bw != null) {
				try {
					bw.flush();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				try {
					bw.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		}
	}
	
		
	/**
	 * On common JVMs the runtime name has the form pid@host, so "12345@node1" yields "12345". A
	 * name without '@' is returned whole.
	 */
	public static String getProcessID() {
		RuntimeMXBean runtimeMXBean = ManagementFactory.getRuntimeMXBean();
		return runtimeMXBean.getName().split("@")[0];
	}
	
	
	
	/**
	 * Scans the task's flowPath directory once and sorts each file by name suffix into the flow
	 * definition, parameter file, component configs or protocol file. If several files end in
	 * flow_ui.xml, the last one listed sets the flow name and path.
	 */
	private static void initFlow() throws Exception {
		String protocolPath = null;
		
		String flowName = "";
	
		FlowInfo flowInfo = new FlowInfo();
		String flowPath = flowTask.getPara("flowPath");						
		File flowDirFile = new File(flowPath);
		
		for (File f : flowDirFile.listFiles()) {

			if (f.getName().endsWith("flow_ui.xml") ){
				Document doc = loadFlowXml(f);
				Element rootElt = doc.getRootElement();
				flowName = rootElt.attributeValue("flowName");

				flowInfo.setFlowName(flowName);
				String flowFilePath = f.getAbsolutePath();
				flowInfo.setFlowFilePath(flowFilePath);
				flowInfo.setFlowDir(flowDirFile.getAbsolutePath());

			}else if (f.getName().endsWith("flow_param.xml")) {
				String flowParaFilePath = f.getAbsolutePath();
				flowInfo.setFlowParaFilePath(flowParaFilePath);

				File flowParaFile = new File(flowParaFilePath);

				// 只解析大于10字节的文件
				if (flowParaFile.length() > 10) {
					Document xmlDoc = loadFlowXml(flowParaFile);
					Element rootElt = xmlDoc.getRootElement();
					List<Element> flowParams = rootElt
							.elements("flowParam");
					for (Element ele : flowParams) {
						flowInfo.addPara(ele.attributeValue("flowParamEname").trim());
					}
				}
			}
			else if (f.getName().endsWith("_config.xml")) {
				log.debug("---------------元件xmlpath="+f.getName());
				// The component id is the file name up to the first underscore: "A01_config.xml"
				// gives "A01", while "A_01_config.xml" gives "A".
				String componentId = f.getName().substring(0,
						f.getName().indexOf("_"));
				String componentFilePath = f.getAbsolutePath();
				flowInfo.addComponentFile(componentId,
						componentFilePath);
				log.debug("---------------元件componentId=" + componentId
						+ ",path=" + componentFilePath);

			} else if (f.getName().endsWith("Potocol.xml")){
				protocolPath = f.getAbsolutePath();
			}
		}		
		
		// Parsing runs only after every file in the directory has been sorted. The result is then
		// registered in WorkFlowManager under the flow name read from flow_ui.xml.
		flowInfo.parseFlow();
		
		WorkFlowManager.addFlowInfo(flowInfo.getFlowName(), flowInfo);

	}

	/**
	 * 先按GBK读取流程配置文件，失败后再按UTF-8读取
	 */
	private static  Document loadFlowXml(File f) throws FileNotFoundException, UnsupportedEncodingException {
		// readFlag turns false only when the GBK parse throws DocumentException, which triggers
		// one retry as UTF-8 with a fresh reader. If both parses fail, the error is logged and
		// null is returned. A FileNotFoundException from opening the file is not caught here and
		// reaches the caller.
		Document doc = null;
		Reader reader = null;
		SAXReader saxReader = null;
		boolean readFlag = true;
		try {
			saxReader = createSaxReader();
			FileInputStream in = new FileInputStream(new File(f.getAbsolutePath()));
			reader = new InputStreamReader(in, "GBK");
			doc = saxReader.read(reader);
		
		} catch (DocumentException e) {
			readFlag =false;
			log.error("加载流程配置文件[" + f.getName() + "]编码方式[GBK]出错，准备使用UTF-8方式重新读取");
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				reader = null;
			}
		}
		
		
		// The retry builds a new SAXReader and a new stream, because the GBK reader was closed in
		// the finally block above.
		if (readFlag == false) {
			try {
				saxReader = createSaxReader();
				FileInputStream in = new FileInputStream(new File(f.getAbsolutePath()));
				reader = new InputStreamReader(in, "UTF-8");
				doc = saxReader.read(reader);
			} catch (DocumentException e) {
				log.error("加载流程配置文件[" + f.getName() + "]编码方式[UTF-8]出错", e);
			} finally {
				if (reader != null) {
					try {
						reader.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					reader = null;
				}
			}
		}
		return doc;
	}

	/**
	 * 创建不解析外部实体的SAXReader
	 */
	private static SAXReader createSaxReader() {
		// Turns off external general entities, external parameter entities and loading of external
		// DTDs. If the parser rejects a feature, the SAXException is logged as a warning. The
		// reader is still returned, with whichever features were applied before the failure.
		SAXReader saxReader = new SAXReader();
		try {
			saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			saxReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (SAXException e) {
			log.warn("disable xml external entities fail", e);
		}
		return saxReader;
	}
	
	// 初始化全局流程信息（全局流程的静态组件及元件配置文件路径）
	private static void initGlobalFlowInfo() {
		// A missing flow root directory is logged and the method returns without touching
		// GlobalFlowInfo.
		String path = SysEnvVar.GFRAME_DIR_FLOW;
		File root = new File(path);
		if (!root.exists()) {
			log.error("initFlow dir[" + path + "] is not exists");
			return;
		}
		File[] dirs = root.listFiles(new FileFilter() {

			public boolean accept(File file) {
				if (file.isDirectory()) {
					return true;
				}
				return false;
			}
		});
		// Each subdirectory has its own try, so an error in one is logged and the remaining
		// directories are still processed.
		for (File dir : dirs) {
			try {

				String protocolPath = null;
				String flowName = "";

				// Only a directory whose name equals "globalflow", ignoring case, is read; all
				// other subdirectories are skipped.
				if ("globalflow".equals(dir.getName().toLowerCase())) {
					for (File f : dir.listFiles()) {
						if (f.getName()
								.endsWith((new StringBuilder("flow_ui.xml"))
										.toString())) {
							Document doc1 = loadFlowXml(f);
							Element rootElt = doc1.getRootElement();
							// Every activity under the root's design element becomes a
							// ComponentProxy of type 3. Its attributes map as iden to id,
							// nodetypeName to name, nodeName and objectName. Each proxy is
							// registered as a static component under its nodeName.
							List<Element> list = ((Element) rootElt
									.element("design"))
									.elements("activity");
							for (Iterator<Element> iterator = list.iterator(); iterator
									.hasNext();) {
								Element e = (Element) iterator.next();
								String nodeId = e.attributeValue("iden");
								String nodeName = e
										.attributeValue("nodeName");
								String nodeTypeName = e
										.attributeValue("nodetypeName");
								String objectName = e
										.attributeValue("objectName");
								ComponentProxy cp = new ComponentProxy(
										null);
								cp.setComponentType(3);
								cp.setId(nodeId);
								cp.setName(nodeTypeName);
								cp.setNodeName(nodeName);
								cp.setObjectName(objectName);
								GlobalFlowInfo
										.addStaticComponent(cp,
												nodeName);
							}
						} else if (f.getName().endsWith(
								(new StringBuilder("_config.xml"))
										.toString())) {
							// The same rule as in initFlow applies: the component id is the text
							// before the first underscore, and it maps to the config file's
							// absolute path.
							String componentId = f.getName().substring(
									0,
									f.getName()
											.indexOf("_"));
							String componentFilePath = f
									.getAbsolutePath();
							GlobalFlowInfo.putNodeConfigPathMap(
									componentId,
									componentFilePath);
						}
					}
				}
			} catch (Exception e) {
				log.error((new StringBuilder("初始化流程，目录["))
						.append(dir.getAbsolutePath()).append("]出错")
						.toString(), e);
			}
		}

	}
	
	/**
	 * 初始化log4j
	 */
	public static void initLog4j() {
		// The config is looked up first in cfg/dev under GFRAME_DIR_HOME, then ./cfg/dev, then
		// ../cfg/dev, and the first existing file is used. If none exists, the thrown exception is
		// caught and printed and log4j stays unconfigured. The finally block reports the last path
		// tried.
		String filePath = null;

		try {
			System.out.println("*****initLog4j begin*******");

			File file = new File(SysEnvVar.GFRAME_DIR_HOME,
					"cfg/dev/subProcessLog4j.xml");
			
			if (!file.exists()) {
				file = new File("./cfg/dev/subProcessLog4j.xml");
			}
			
			if (!file.exists()) {
				file = new File("../cfg/dev/subProcessLog4j.xml");
			}

			filePath = file.getAbsolutePath();
			if (!file.exists()) {
				System.out.println("*****initLog4j log4j.xml not exists*******,filePath:" + filePath);
				throw new Exception("log4j.properties file not exists.filePath:" + filePath);
			}
			
		    DOMConfigurator.configure(filePath);
		    	
		} catch (Exception e) {
			System.out.println("init Log4j filePath=" + filePath + "fail "
					+ e.getMessage());
			e.printStackTrace();
		} finally {
			System.out.println("*****initLog4j end*******" + "filePath="
					+ filePath);
		}
	}
	
	
	/**
	 * 初始化logback
	 */
	public static void initLogBack() {

		// Uses the same three-place lookup as initLog4j, this time for subProcessLogback.xml. Any
		// failure is only printed to stdout.
		InputStream inputStream = null;
		String filePath = null;

		try {
			System.out.println("*****initLogBack begin*******");

			File file = new File(SysEnvVar.GFRAME_DIR_HOME,
					"cfg/dev/subProcessLogback.xml");
			
			if (!file.exists()) {
				file = new File("./cfg/dev/subProcessLogback.xml");
			}
			
			if (!file.exists()) {
				file = new File("../cfg/dev/subProcessLogback.xml");
			}

			filePath = file.getAbsolutePath();
			if (!file.exists()) {
				System.out.println("*****initLogBack logback.xml not exists*******,filePath:" + filePath);
				throw new Exception("logback.xml file not exists.filePath:" + filePath);
			}

			inputStream = new FileInputStream(file);

			JoranConfigurator configurator = new JoranConfigurator();
			LoggerContext loggerContext = (LoggerContext) LoggerFactory
					.getILoggerFactory();
			configurator.setContext(loggerContext);
			// The context is reset before doConfigure so that appenders and levels from the
			// default or an earlier configuration do not stay active alongside the new ones.
			loggerContext.reset();
			configurator.doConfigure(inputStream);
		

		} catch (Exception e) {
			System.out.println("initLogBack,filePath=" + filePath + ",exception."
					+ e.getMessage());
			e.printStackTrace();
		} finally {
			// The stream is closed whether or not configuration succeeded, and an IOException from
			// close is ignored.
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					;
				}
			}
			System.out.println("*****initLogBack end*******" + ",filePath="
					+ filePath);
		}
	}

	
}

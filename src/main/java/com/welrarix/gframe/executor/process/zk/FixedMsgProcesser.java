/*
 * Runs as a long-lived thread that reads JSON text from this node's directed remote channel and
 * routes each message by the type name it contains. Registration messages fetch a package by local
 * copy, FTP or SFTP, check that the target folder and every archive entry stay inside the type
 * folder, unzip it, and load it as a component, support library, module or flow. Flow packages may
 * carry a protocol file that yields a standing system-flow task held in SystemFlowManager; a later
 * SysTaskStart message writes those tasks back out through the same channel. Task, stop and plain
 * message types are handed to FlowTaskManager or MessageProcesser, and other messages start
 * interactive Request threads.
 */
package com.welrarix.gframe.executor.process.zk;

import com.welrarix.gframe.common.DataProcessThread;
import com.welrarix.gframe.common.channel.ChannelFactory;
import com.welrarix.gframe.common.channel.DataChannel;
import com.welrarix.gframe.common.config.ConfigUtil;
import com.welrarix.gframe.common.constant.SysEnvVar;
import com.welrarix.gframe.common.dc.DCFactory;
import com.welrarix.gframe.common.dc.DCUtil;
import com.welrarix.gframe.common.dc.util.IPConfigCache;
import com.welrarix.gframe.common.dc.vo.node.CoreDataVO;
import com.welrarix.gframe.common.dc.vo.node.ExecutorDataVO;
import com.welrarix.gframe.executor.flow.FlowInfo;
import com.welrarix.gframe.executor.flow.GlobalFlowInfo;
import com.welrarix.gframe.executor.flow.WorkFlowManager;
import com.welrarix.gframe.executor.model.ComponentManager;
import com.welrarix.gframe.executor.model.ComponentProxy;
import com.welrarix.gframe.executor.moudle.MoudleManager;
import com.welrarix.gframe.executor.process.FlowTaskManager;
import com.welrarix.gframe.executor.process.MessageProcesser;
import com.welrarix.gframe.executor.process.SystemFlowManager;
import com.welrarix.gframe.executor.process.interactive.ActiveFlowComponentsLogRequest;
import com.welrarix.gframe.executor.process.interactive.ActiveFlowComponentsResultRequest;
import com.welrarix.gframe.executor.process.interactive.ActiveFlowComponentsStatusRequest;
import com.welrarix.gframe.executor.process.interactive.ComponentsLogRequest;
import com.welrarix.gframe.executor.process.interactive.ComponentsResultRequest;
import com.welrarix.gframe.executor.process.interactive.ComponentsStatusRequest;
import com.welrarix.gframe.executor.process.interactive.FlowLogRequest;
import com.welrarix.gframe.executor.process.interactive.Request;
import com.welrarix.gframe.util.ftp.FTPSrv;
import com.welrarix.gframe.util.ftp.SFTPSrv;
import com.welrarix.gframe.util.helper.FileHelper;
import com.welrarix.gframe.util.helper.SysHelper;
import com.welrarix.gframe.util.zip.UnZip;
import com.welrarix.gframe.vo.MessageVO;
import com.welrarix.gframe.vo.PolicyVO;
import com.welrarix.gframe.vo.RegisterVO;
import com.welrarix.gframe.vo.SubTaskVO;
import com.welrarix.gframe.vo.TaskStopVO;
import com.welrarix.gframe.vo.TaskVO;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.sql.Timestamp;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.json.JSONException;
import org.json.JSONObject;

public class FixedMsgProcesser extends DataProcessThread {
	private static Log log = LogFactory.getFactory().getInstance(FixedMsgProcesser.class);
	

	/**
	 * Created lazily by init() on the loop thread and used both to read in dispose() and to write
	 * in startSysFlow(), which is only reached after init() has succeeded.
	 */
	private DataChannel gmq = null;
	/**
	 * Set only after connect returns, so a failed connect leaves it false and the next loop pass
	 * retries after the 2 second error wait.
	 */
	private boolean initFlag = false;

	/**
	 * 初始化
	 * @throws Exception
	 */
	private void init() throws Exception {
		log.debug(new StringBuilder("初始化执行容器定向接收通道[")
				.append(ZKUtil.getCurrentNodeName()).append("][").append(ZKUtil.getCurrentNodeIp())
				.append("][").append(ZKUtil.getCurrentNodePort())
				.append("]").toString());
		gmq= ChannelFactory.connect(new StringBuilder("REMOTE://MD_")
				.append(ZKUtil.getCurrentNodeName()).toString(),
				ZKUtil.getCurrentNodeIp(), ZKUtil.getCurrentNodePort());
		initFlag = true;
	}

	/**
	 * 创建不加载外部实体的XML解析器
	 */
	private static SAXReader newSaxReader() throws Exception {
		// Each parse gets a fresh reader with external general and parameter entities turned off,
		// so package XML is parsed without resolving external entity references.
		SAXReader sax = new SAXReader();
		sax.setFeature("http://xml.org/sax/features/external-general-entities", false);
		sax.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		return sax;
	}

	/**
	 * 判断目标路径是否位于基础目录之下
	 */
	private static boolean isInside(File base, File target) throws IOException {
		// Canonical paths resolve ".." and symbolic links before comparing; the separator is
		// appended so base "/a/b" does not accept "/a/bc/x".
		String basePath = base.getCanonicalPath();
		if (!basePath.endsWith(File.separator)) {
			basePath = basePath + File.separator;
		}
		// A target equal to the base returns false, since its canonical path lacks the trailing
		// separator: base "/a/b" becomes "/a/b/", target "/a/b" does not start with it.
		return target.getCanonicalPath().startsWith(basePath);
	}

	@Override
	public void dispose() {
		// Holds the time of the last received message; after 300000 ms (5 minutes) without one, an
		// idle line is logged and the clock restarts.
		long timeout = System.currentTimeMillis();
		
		while(isStart()){
			try{
				if(System.currentTimeMillis()-timeout>300000){
		    		log.info("FixedMsgProcesser已超过5分钟没有接收到新的消息");
		    		timeout = System.currentTimeMillis();
		    	}
				/*
				 * 初始化数据通道
				 */
				if(!initFlag){
					init();
				}
				/*
				 * 读取记录
				 */
				Object obj = gmq.readData();
				String json = null;
				if(obj==null){
					SysHelper.waitIt(this, 1000);
					continue;
				}else{
					// The cast requires String data; anything else throws and lands in the outer
					// catch with a 2 second wait.
					json= (String)obj;
				}
				log.info(new StringBuilder("收到json消息").append(json).toString());
				timeout = System.currentTimeMillis();
				/*
				 * 获取消息类型，并处理
				 */
				if(json.contains("RegisterVO")){//注册到容器
					register(json);
				}else if(json.contains("MessageVO")){//消息处理
					MessageVO msg = new MessageVO();	
					msg.fromJson(json);
					MessageProcesser.addMessageVO(msg);
				}else if(json.contains("TaskVO")){//任务处理
					TaskVO fto = new TaskVO();	
					fto.fromJson(json);
					
					/*
					 * 只执行进程级任务的容器收到线程级任务时，拒绝并告知控制器
					 */
					boolean result = ConfigUtil.isProcessExecutor();
					// A process-only executor refuses tasks whose "process" parameter is "thread",
					// reports status -1 to the controller, and skips queuing via continue.
					if(result&&StringUtils.isNotBlank(fto.getPara("process"))&&fto.getPara("process").equals("thread")){
						log.warn(new StringBuilder("该容器只执行进程级任务,该任务丢弃").append(json).toString());
						ZKControllerManager.sendTaskStatus(json, -1, "该容器只执行进程级任务,该任务丢弃");
						continue;
					}
					
					// The policy must be present here; a null policy throws and is logged by the
					// outer handler as a read failure.
					PolicyVO policy = fto.getPolicyvo();
					// Only a standing policy with action 1 is a stop; standing with action 0 and
					// every other policy type go on to be queued.
					if("standing".equals(policy.getPolicy_type())&& policy.getAction() == 1){//常驻任务且停止
						FlowTaskManager.stopStandingTask(fto);
					} else {
						
						/**
						 * 系统流程启动任务时延迟5秒再执行
						 */
						String systemFlow=fto.getPara("_system_flow");
						// Tasks built by protocol() carry _system_flow "true" and action 0, so
						// they match here; the 5000 ms sleep pauses the whole receive loop.
						if(systemFlow!=null && "true".equals(systemFlow) && fto.getPolicyvo().getAction() == 0){
							log.info("系统流程启动任务["+fto.getTask_id()+"]");
							Thread.sleep(5000);
						}
						
						FlowTaskManager.addFlowTask(fto);
						// Success is reported only after addFlowTask returns; an exception there
						// skips the report.
						ZKControllerManager.sendTaskStatusOfTaskGetSucc(json);
					}
					
				}else if(json.contains("TaskStopVO")){//任务停止
					TaskStopVO tso = new TaskStopVO();
					tso.fromJson(json);
					// An id not known to FlowTaskManager is ignored without a reply.
					TaskVO task = FlowTaskManager.getTaskById(tso.getTaskId());
					if(task != null){
						// 根据PolicyType判断任务停止的类型，常驻任务时，需要调用常驻任务的停止
						if(task.getPolicyvo()!= null){
							// Standing tasks use the standing stop unless they are SubTaskVO
							// instances; subtasks and non-standing tasks are stopped by id with
							// flag 1.
							if("standing".equals(task.getPolicyvo().getPolicy_type())
									&&!(task instanceof SubTaskVO)){
								FlowTaskManager.stopStandingTask(task);
							}else {
								FlowTaskManager.stopTask(tso.getTaskId(), 1);
							}
						}else {
							log.warn("任务无policy，按非常驻处理");
							FlowTaskManager.stopTask(tso.getTaskId(), 1);
						}
					}
				}else if(json.contains("SysTaskStart")){//通知此容器启动系统流程
					log.debug("通知此容器启动系统流程");
					startSysFlow();
				}
				else{//通用维护任务或其他
					try {
						// Failures here are logged in place, so an unknown message does not
						// trigger the 2 second back-off.
						processMsg(json);
					} catch (Exception e) {
						log.error(new StringBuilder("收到不能识别的json消息[").append(json).append("]").toString(),e);
					}
				}
			}catch(Exception e1){
				log.error("获取消息失败",e1);
				SysHelper.waitIt(this, 2000);
			}catch(Error e2){
				try {
					log.error("消息处理异常",e2);
					SysHelper.waitIt(this, 2000);
				} catch (Exception e) {
					log.error("消息处理异常",e);
				}
			}
			
		}
	}
	
	/**
	 * 处理进程级请求
	 * @param json
	 * @throws Exception
	 */
	private void processMsg(String json) throws Exception{
		// org.json throws if "msgtype" is missing, which fails the message before any Request is
		// made.
		JSONObject obj = new JSONObject(json);
		String msgType = obj.getString("msgtype");
		Request request = null;
		if("componentsStatusRequest".equals(msgType)){
			log.debug("收到元件状态请求");
			request = new ComponentsStatusRequest();
		}else if("componentsResultRequest".equals(msgType)){
			 request = new ComponentsResultRequest();
		}else if("componentsLogRequest".equals(msgType)){
			 request = new ComponentsLogRequest();
		}else if("flowLogRequest".equals(msgType)){
			 request = new FlowLogRequest();
		}else if("activeFlowComponentsStatusRequest".equals(msgType)){
			 request = new ActiveFlowComponentsStatusRequest();
		}else if("activeFlowComponentsLogRequest".equals(msgType)){
			 request = new ActiveFlowComponentsLogRequest();
		}else if("activeFlowComponentsResultRequest".equals(msgType)){
			 request = new ActiveFlowComponentsResultRequest();
		}
		if(request != null ){
			request.setJsonObject(obj);
			// Each recognised request runs on its own new thread, so the receive loop does not
			// wait for it and requests may overlap.
			new Thread(request).start();
		}else {
			// An unrecognised type throws, which dispose() logs as an unreadable message.
			throw new Exception("没有消息类型["+msgType+"]");
		}
	}
	/**
	 * 注册组件、流程、支持库或模块：获取安装包，解压后进行加载
	 * @param json
	 * @throws Exception 
	 */
	private void register(String json) throws Exception {
		RegisterVO registervo = new RegisterVO();	
		registervo.fromJson(json);
		// 根据注册类型确定本地目录
		String local_path = "";
		// The type picks the base folder; an unknown type logs and returns before anything on disk
		// is touched.
		if(registervo.getType().equals(RegisterVO.component)) {
			local_path =SysEnvVar.GFRAME_DIR_COMPONENT;
		}else if(registervo.getType().equals(RegisterVO.flow)){
			local_path =SysEnvVar.GFRAME_DIR_FLOW;
		}else if(registervo.getType().equals(RegisterVO.supportJar)){
			local_path =SysEnvVar.GFRAME_DIR_SUPPORT;
		}else if(registervo.getType().equals(RegisterVO.moudle))
		{
			local_path =SysEnvVar.GFRAME_DIR_MOUDLE;
		}else {
			log.error("register only contains[component,flow,supportJar,javaModular]");
			return ;
		}
		
		/*
		 * 本地路径：类型目录/包名/
		 */
		String package_path = registervo.getPakcage_path();
		// Folder and file names come from the last path segment, e.g. "/pkg/comp_a.zip" gives
		// folder "comp_a" and file "comp_a.zip"; a last segment without a dot makes substring
		// throw.
		String dirName = package_path
				.substring(package_path.lastIndexOf("/") + 1,package_path.lastIndexOf("."));
		String fileName = package_path.substring(package_path.lastIndexOf("/") + 1);
		String base_path = local_path;
		local_path = local_path + dirName+"/";
		File dir = new File(local_path);
		// Both checks must pass, e.g. "/x/..zip" gives folder "." whose canonical path equals the
		// base, so it is rejected before any delete or download.
		if (!isInside(new File(base_path), dir) || !isInside(dir, new File(local_path + fileName))) {
			log.error("package path is outside register dir[" + package_path + "]");
			return ;
		}
		/*
		 * 如果存在文件夹中的文件都删除，不存在创建。
		 */
		if (dir.exists() && dir.isDirectory()) {
			// 删除文件夹中文件
			for (File f : dir.listFiles()) {
				f.delete();
			}
		}else {
			new File(local_path).mkdirs();
		}
		String local_file = local_path + fileName;
		// 本地存在该文件时直接复制
		if (new File(package_path).exists()) {
			log.info("本地存在文件"+package_path);
			FileHelper.copyFile(package_path, local_file);
		} else {
			// 通过控制器FTP，远程下载到本地路径
			DCUtil dcUtil = DCFactory.getDcUtil();
			CoreDataVO coreDataVO =  dcUtil.getCoreData();
			log.info("远程下载文件"+package_path+"登陆信息[协议："+coreDataVO.getFtpType()+"ip:"+coreDataVO.getFtpIP()+",port:"+coreDataVO.getFtpPort()+",user:"+coreDataVO.getUserName()+",passwd:"+"******"+"]");
			// Only a type equal to "ftp" ignoring case uses FTP; null or any other value falls
			// through to SFTP. The port must parse as an int and the timeout is 60*2*1000 = 120000
			// ms.
			if(coreDataVO.getFtpType() != null && "ftp".equalsIgnoreCase(coreDataVO.getFtpType())) {
				// ftp 下载
				FTPSrv ftpserv = new FTPSrv();
				ftpserv.login(coreDataVO.getFtpIP(), Integer.parseInt(coreDataVO.getFtpPort()), coreDataVO.getUserName(), coreDataVO.getPassWord(), "GBK", 60*2*1000);
				ftpserv.retrive(package_path, local_file);
				log.info("下载到本地路径["+local_file+"]");
				ftpserv.logout();
			}else {
				// sftp 下载
				SFTPSrv sftp = new SFTPSrv();
				sftp.login(coreDataVO.getFtpIP(), Integer.parseInt(coreDataVO.getFtpPort()),
						coreDataVO.getUserName(), coreDataVO.getPassWord(), "GBK", 60 * 2 * 1000);
				sftp.retrive(package_path, local_file);

				log.info("下载到本地路径[" + local_file + "]");
				sftp.logout();
			}

		}

		/*
		 * 远程路径下载后，进行解压
		 */
		UnZip unZip = new UnZip(local_file,local_path);
		// The entry list is read before extraction so every entry can be checked; one entry such
		// as "../x.jar" aborts registration with only the archive left in the folder.
		UnZip.CompressDetail[] dts = unZip.getCompressDetail();
		for (UnZip.CompressDetail detail : dts) {
			if (!isInside(dir, new File(local_path + detail.itemPathName))) {
				log.error("package entry is outside package dir[" + detail.itemPathName + "]");
				return ;
			}
		}
		// Extraction runs only after all entries passed the containment check.
		unZip.deCompress();
		// 如果为组件，直接进行组件初始化
		if(registervo.getType().equals(RegisterVO.component)) {
			ComponentManager manager = ComponentManager.getComponentManager(true);
			manager.regComponent(local_path);
		}else if(registervo.getType().equals(RegisterVO.supportJar))
		{
		   ComponentManager manager = ComponentManager.getComponentManager(true);
		   manager.regSupport(local_path);	
		}else if(registervo.getType().equals(RegisterVO.moudle))
		{
		   MoudleManager.initMoudle(local_path);
		}else if(registervo.getType().equals(RegisterVO.flow)) {
			// 解析流程包中的ui、param等文件,需要按照解压文件逐个判断。
			FlowInfo flowInfo = new FlowInfo();
			// Entries are scanned in archive order; isGlobal, protocolPath and flowName carry
			// results out of the loop, and flowName stays "" if no flow_ui.xml is found.
			boolean isGlobal = false;
			String protocolPath=null;
			String flowName="";
			for(UnZip.CompressDetail detail : dts){
				if(detail.itemPathName.endsWith("flow_ui.xml")){
					// 采用GBK UTF-8两种方式进行解析，防止编码解码问题
					SAXReader sax = newSaxReader();
					FileInputStream in = null;
					Reader reader   = null; 
					Document xmlDoc = null;
					// GBK is tried first; on any failure the file is read again as UTF-8, and a
					// UTF-8 failure is rethrown and ends registration.
					boolean readFlag = true;//GBK 解析成功标识
					try{
						// 这里采用GBK编码格式
						in = new FileInputStream(new File(local_path+detail.itemPathName));
						reader = new InputStreamReader(in, "GBK");
						xmlDoc = sax.read(reader);
					}catch(Exception e){
						readFlag = false;
						
						log.warn("使用GBK编码方式解析flow_ui.xml出错，使用UTF-8方式尝试");
					}finally{
					
						if(reader!=null){
							reader.close();
							reader = null;
						}
						if(in!=null){
							in.close();
							in = null;
						}
					}
					
					// GBK方式失败时，采用UTF-8进行解析
					if(!readFlag){
						try{
							in = new FileInputStream(new File(local_path+detail.itemPathName));
							reader  = new InputStreamReader(in,"UTF-8");
							xmlDoc = sax.read(reader);
						}catch(Exception e){
							log.warn("使用UTF-8编码方式解析flow_ui.xml出错");
							throw e;
						}finally{
							if(reader!=null){
								reader.close();
								reader = null;
							}
							if(in!=null){
								in.close();
								in = null;
							}
						}
					}
					
					// xmlDoc is set at this point, because either the GBK read succeeded or the
					// UTF-8 read did, or an exception already left the method.
					Element rootElt = xmlDoc.getRootElement();
					flowName = rootElt.attributeValue("flowName");
					// 判断流程是否是全局流程，如果是，需要根据全局流程产生的静态组件列表进行数据更新。 全局流程的命名规范：globalflow
					if("globalflow".equals(flowName.toLowerCase())||"glowbalflow".equals(flowName.toLowerCase())) {
						// The static component set is cleared before the loop, so it is replaced
						// by this package's activities, not merged; the design element must exist.
						GlobalFlowInfo.clearAll();
						List<Element> list = rootElt.element("design").elements("activity");
						for(Element e :list ) {
							String nodeId = e.attributeValue("iden");
							String nodeName = e.attributeValue("nodeName");
							String nodeTypeName = e.attributeValue("nodetypeName");
							String objectName = e.attributeValue("objectName");
							ComponentProxy cp = new ComponentProxy(null);
							// Type 3 marks the proxy as a static component with no backing
							// instance.
							cp.setComponentType(3);// 标识为静态元件
							cp.setId(nodeId);
							cp.setName(nodeTypeName);

							cp.setNodeName(nodeName);
							cp.setObjectName(objectName);

							// 根据全局流程中定义的元件，进行静态元件更新处理
							GlobalFlowInfo.addStaticComponent(cp, nodeName);
						}
						isGlobal = true;
						
					}else {
					
						flowInfo.setFlowName(flowName);
						String flowFilePath = local_path+detail.itemPathName;
						flowInfo.setFlowFilePath(flowFilePath);
						flowInfo.setFlowDir(local_path);
					}
				}else if(detail.itemPathName.endsWith("flow_param.xml")){
					String flowParaFilePath = local_path+detail.itemPathName;
					flowInfo.setFlowParaFilePath(flowParaFilePath);
					
					File file= new File(flowParaFilePath);
					// Files of 10 bytes or less are not parsed, though their path is still
					// recorded; each flowParamEname is trimmed and must be present.
					if(file.length()>10){
						SAXReader sax = newSaxReader();
						FileInputStream in = null;
						Reader reader   = null; 
						Document xmlDoc = null;
						boolean readFlag = true;
						try{
							in = new FileInputStream(new File(flowParaFilePath));
							reader = new InputStreamReader(in,"GBK");
							xmlDoc = sax.read(reader);
						}catch(Exception e){
							readFlag = false;
							log.warn("使用GBK编码方式解析flow_param.xml出错，使用UTF-8方式尝试");
						}finally{
							if(reader!=null){
								reader.close();
								reader = null;
							}
							if(in!=null){
								in.close();
								in = null;
							}
						}
						if(!readFlag){
							try{
								in = new FileInputStream(new File(flowParaFilePath));
								reader  = new InputStreamReader(in,"UTF-8");
								xmlDoc = sax.read(reader);
							}catch(Exception e){
								log.warn("使用UTF-8编码方式解析flow_param.xml出错");
								throw e;
							}finally{
								if(reader!=null){
									reader.close();
									reader = null;
								}
								if(in!=null){
									in.close();
									in = null;
								}
							}
						}
						
						Element rootElt = xmlDoc.getRootElement();

						List<Element> flowParams = rootElt.elements("flowParam");
						for(Element ele:flowParams){
							flowInfo.addPara(ele.attributeValue("flowParamEname").trim());
						}
					}
				}else if(detail.itemPathName.endsWith("config.xml")){
					// The component id is the text before the first underscore, e.g.
					// "n12_config.xml" gives "n12"; a name without an underscore makes substring
					// throw.
					String componentId = detail.itemPathName.substring(0, detail.itemPathName.indexOf("_"));
					String componentFilePath = local_path+detail.itemPathName;
					flowInfo.addComponentFile(componentId, componentFilePath);
				}else if(detail.itemPathName.endsWith("Potocol.xml")){
					// If several entries match, only the last protocol path is kept.
					protocolPath=local_path+detail.itemPathName;
				}
			}
			// A global flow contributes only its component file map and is not parsed or
			// registered as a work flow; any other flow is parsed and stored under its name.
			if(isGlobal){
				// 全局采集文件
				GlobalFlowInfo.putAllNodeConfigPathMap(flowInfo.getComponentFileMap());
			}else{
				// 单点流程创建
				flowInfo.parseFlow();
				WorkFlowManager.addFlowInfo(flowInfo.getFlowName(), flowInfo);
			}
			// The protocol is handled after the flow is loaded, using the flowName read from
			// flow_ui.xml.
			if(protocolPath!=null){
			//解析协议，并存储为任务
			protocol(protocolPath,registervo,flowName);}
			
		}
	}
	/**
	 * 解析协议文件，生成系统流程任务并保存
	 * @throws Exception 
	 */
	private void protocol(String xmlPath,RegisterVO registervo,String flowName) throws Exception{
		DCUtil dcUtil = DCFactory.getDcUtil();
		String nodeName = DCFactory.getNodeName();
		Long minID = Long.MAX_VALUE;
		List<String> executorNames = dcUtil.getExecutorList();
		for(String executorName :executorNames){
			ExecutorDataVO  executorData = dcUtil.getExecutorData(executorName);
			Long tmpID = executorData.getId();
			if(tmpID<minID){
				minID = tmpID;
			}
		}
		SAXReader sax = newSaxReader();
		FileInputStream in = null;
		Reader reader   = null; 
		Document xmlDoc = null;
		boolean readFlag = true;
		try{
			in = new FileInputStream(new File(xmlPath));
			reader = new InputStreamReader(in,"GBK");
			xmlDoc = sax.read(reader);
		}catch(Exception e){
			readFlag = false;
			log.warn("使用GBK编码方式解析flow_ui.xml出错，使用UTF-8方式尝试");
		}finally{
			if(reader!=null){
				reader.close();
				reader = null;
			}
			if(in!=null){
				in.close();
				in = null;
			}
		}
		if(!readFlag){
			try{
				in = new FileInputStream(new File(xmlPath));
				reader  = new InputStreamReader(in,"UTF-8");
				xmlDoc = sax.read(reader);
			}catch(Exception e){
				log.warn("使用UTF-8编码方式解析flow_ui.xml出错");
				throw e;
			}finally{
				if(reader!=null){
					reader.close();
					reader = null;
				}
				if(in!=null){
					in.close();
					in = null;
				}
			}
		}
		
		Element rootElt = xmlDoc.getRootElement();
		String SystmeName=rootElt.elementText("name");
		TaskVO task = new TaskVO();
		task.setFlow_id(flowName);
		// The instance id is flowName with "-test" appended, and task and policy ids come from the
		// current time in milliseconds.
		task.setFlow_ins_id(flowName+"-test");
		task.setTask_id(System.currentTimeMillis()+"");
		task.setTaskTime(System.currentTimeMillis());
		
		ExecutorDataVO  executorData = dcUtil.getExecutorData(nodeName);
		// The address is resolved through IPConfigCache from this node's own executor record and
		// socket server port.
		String socketServerIp = IPConfigCache.getInstance().getIP(executorData.getIp(),executorData.getSocketServerPort(),executorData.getId());
		int socketServerPort = executorData.getSocketServerPort();
		String channelName = "REMOTE://"+SystmeName;
		// 基础库连接信息
		CoreDataVO coreDataVO =  dcUtil.getCoreData();
		String url = coreDataVO.getBaseUrl();
		String username = coreDataVO.getBaseUser();
		String password = coreDataVO.getBasePassword();
		log.info("系统流程参数信息["+socketServerIp+"]["+socketServerPort+"]["+channelName+"]["+url+"]["+username+"]["+"******"+"]");
		// dc容器参数
		task.addPara("dcIP", socketServerIp);
		task.addPara("dcPort",socketServerPort+"");
		task.addPara("dcChannelName", channelName);
		// 基础库
		task.addPara("oURL", url);
		task.addPara("oUrl", url);
		task.addPara("db_user", username);
		task.addPara("db_pwd", password);
		// 系统流程标识
		task.addPara("_system_flow", "true");
		
		PolicyVO policy = new PolicyVO();
		policy.setPolicy_id(System.currentTimeMillis()+"");
		policy.setAction(0); //启动
		policy.setFlow_ins_id(flowName+"-test");
		policy.setSubFlow(false);//是否子流程。false否
		// Being standing means a later TaskStopVO for it is routed to the standing stop.
		policy.setPolicy_type("standing");//常驻任务
		policy.setCycle_regular("");
		policy.setExecutor_id("");
		policy.setUpdateTime(new Timestamp(System.currentTimeMillis()));
		task.setPolicyvo(policy);
		// Tasks are stored keyed by flowName until a SysTaskStart message asks for them to be
		// sent.
		SystemFlowManager.putTask(flowName, task);
	}
	
	/**
	 * 下发所有已保存的系统流程任务
	 */
	private void startSysFlow() {
		// Each saved task is serialised and written to the channel; a failure on one task is
		// logged and the rest are still sent.
		Map<String ,TaskVO> taskMap = SystemFlowManager.getTaskMap();
		Set<String> systemNames = taskMap.keySet();
		for(String systemName :systemNames) {
			TaskVO task = taskMap.get(systemName);
			try{
				gmq.writeData(task.toJson());
				log.debug("系统流程["+systemName+"]已下发任务["+task.toJson()+"]");
			}catch(Exception e){
				try {
					// toJson itself may throw JSONException, so the log call sits in its own try.
					log.error("系统流程["+systemName+"]下发出错["+task.toJson()+"]",e);
				} catch (JSONException e1) {
					log.error(e1);
				}
			}
		}
	}
}

/*
 * Base for flow debuggers: start loads components from the component and support directories,
 * registers the global flow's activities and config paths with GlobalFlowInfo, then parses the
 * debugged flow directory into a FlowInfo that is registered with WorkFlowManager, and copies
 * parameter defaults into the task. Static maps keyed by debug task id link running code back to
 * its debugger: ctxMap holds each task's FlowContext and dfMap holds its debugger, so
 * reportResult, cleanResult and reportNodeStatus need a subclass to have registered itself with
 * addDebugFlowMap first. Node results build up per node as newline-joined text, while node status
 * arrays pass through a blocking queue that reportStatus drains one entry at a time. setNodeXml
 * and nodeDebug need the task's FlowContext to already hold the component maps, task time and
 * unique id; they substitute parameters into node XML and rebuild a node's component for
 * inspection.
 */
package com.welrarix.gframe.executor.debug;

import com.welrarix.gframe.executor.flow.FlowContext;
import com.welrarix.gframe.executor.flow.FlowInfo;
import com.welrarix.gframe.executor.flow.GlobalFlowInfo;
import com.welrarix.gframe.executor.flow.WorkFlowManager;
import com.welrarix.gframe.executor.model.Component;
import com.welrarix.gframe.executor.model.ComponentManager;
import com.welrarix.gframe.executor.model.ComponentProxy;
import com.welrarix.gframe.vo.TaskVO;
import com.welrarix.script.Script;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * 流程调试抽象类
 *
 */
public abstract class AbstractDebugFlow implements DebugFlow{

	//调试标志
	public static boolean DEBUG_FLAG = false;

	//调试任务流程上下文映射表通过调试任务号获取flowcontext
	public static final Map<String,FlowContext> ctxMap = new HashMap<String,FlowContext>();

	/**
	 * 通过调试任务号获得任务流程上下文
	 * @param taskId 调试任务id
	 * @return
	 */
	public static FlowContext getFlowContext(String taskId){
		// The first request for a task id creates and stores an empty FlowContext, and every later
		// call with that id returns the same instance, so all callers for one task share one
		// context.
		if(ctxMap.containsKey(taskId)){
			return ctxMap.get(taskId);
		}
		FlowContext ctx = new FlowContext();
		ctxMap.put(taskId, ctx);
		return ctx;
	}

	//调试流程映射表
	public static final Map<String,AbstractDebugFlow> dfMap = new HashMap<String,AbstractDebugFlow>();

	/**
	 * 根据任务id返回调试节点列表
	 * @param taskId
	 * @return
	 */
	public static Set<String> getDebugNodeIds(String taskId){
		// Expects a debugger registered under taskId through addDebugFlowMap; the returned set is
		// the debugger's own field rather than a copy, so later addDebugNode and cancelDebugNode
		// calls show through it.
		AbstractDebugFlow df = dfMap.get(taskId);
		return df.getDebugNodeSet();
	}

	/**
	 * 添加task映射
	 * @param taskId taskid
	 * @param df 调试流程对象
	 */
	public static void addDebugFlowMap(String taskId,AbstractDebugFlow df){
		dfMap.put(taskId, df);
	}

	/**
	 * 通过任务id取调试流程类
	 * @param taskId
	 * @return
	 */
	public static AbstractDebugFlow getDebugFlow(String taskId){
		return dfMap.get(taskId);
	}

	/**
	 * 向结果队列上报结果
	 * @param taskId 调试任务号
	 * @param nodeId 节点id
	 * @param info 结果字符串
	 */
	public static void reportResult(String taskId,String nodeId,String info){
		// Appends the text to the node's result on the debugger registered for the task, so the
		// task must already be registered with addDebugFlowMap.
		AbstractDebugFlow df = getDebugFlow(taskId);
		df.addNodeResult(nodeId, info);
	}

	/**
	 * 清空节点结果
	 * @param taskId 调试任务号
	 * @param nodeId 节点id
	 */
	public static void cleanResult(String taskId,String nodeId){
		// Resets the node's stored result to an empty string through the registered debugger.
		AbstractDebugFlow df = getDebugFlow(taskId);
		df.delResult(nodeId);
	}


	//前台调试结果集合
	private Map<String,String> nodeResMap = new HashMap<String,String>();

	public void addNodeResult(String nodeId, String info){
		// A repeated node id appends the new text on its own line, so adding a and then b stores
		// a, a line break, then b.
		if(nodeResMap.containsKey(nodeId)){
			String res = nodeResMap.get(nodeId);
			res += "\n"+info;
			nodeResMap.put(nodeId, res);
		}else{
			nodeResMap.put(nodeId, info);
		}
	}

	/**
	 * 清空节点结果
	 * @param nodeId
	 */
	public void delResult(String nodeId){
		// Stores an empty string instead of removing the key, so a later addNodeResult takes the
		// append branch: after delResult, adding x stores a line break followed by x.
		nodeResMap.put(nodeId, "");
	}
	@Override
	public String checkNodeResult(String nodeId) {
		// An unknown node id yields an empty string, the same as a cleared node.
		if(nodeResMap.containsKey(nodeId)){
			return nodeResMap.get(nodeId);
		}else{
			return "";
		}
	}

	/**
	 * 获取流程的所有调试节点
	 * @return
	 */
	public Set<String> getDebugNodeSet() {
		return debugNodes;
	}

	//需要调试的节点集合
	protected Set<String> debugNodes = new HashSet<String>();

	//节点执行状况的消息队列
	private LinkedBlockingQueue<String[]> queue = new LinkedBlockingQueue<String[]>();

	protected String flowName; //流程名称

	protected String flowPath; //流程定义路径

	protected String globalFlowPth; //全局流程定义路径

	protected String comDir; //元件目录

	protected String supDir; //支持包目录

	/**
	 * 额外添加节点状态信息
	 * @param info
	 */
	public void addNodeStatus(String[] info){
		// The queue is unbounded, so add does not block; entries wait until reportStatus polls
		// them, first in, first out.
		queue.add(info);
	}

	/**
	 * 向队列添加节点状态信息
	 * @param taskId 任务id
	 * @param info 信息
	 */
	public static void reportNodeStatus(String taskId,String[] info){
		// Routes a status array to the debugger registered under taskId; like reportResult, it
		// needs addDebugFlowMap to have run.
		AbstractDebugFlow df = getDebugFlow(taskId);
		df.addNodeStatus(info);
	}

	/**
	 * 依次获取队列中的节点执行状况信息
	 */
	public String[] reportStatus() {
		String[] res = null;
		try {
			// Blocks up to five minutes for the next status entry and returns null if none
			// arrives; an interrupt is printed and also yields null.
			res = queue.poll(5, TimeUnit.MINUTES);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}

	/**
	 * Subclasses fill this in; its task id is the key for the ctxMap lookups in setNodeXml and
	 * nodeDebug, and loadFlow adds each flow parameter's default value to it.
	 */
	protected TaskVO task = new TaskVO(); //构造的任务对象

	/**
	 * 启动调试
	 */
	public void start() {

		// The flag is static, so starting any debugger turns debug mode on for all code that reads
		// it, and nothing in this class sets it back.
		DEBUG_FLAG = true;
		System.out.println("流程开始调试flowname="+flowName+",flowpath="+flowPath);

		//初始化组件
		try {
			// Component loading failures are printed and swallowed, so flow loading below still
			// runs.
			ComponentManager manager = ComponentManager.getComponentManager(false);
			manager.initSupportJar(supDir);
			manager.initComponent(comDir, false);
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("元件加载出错");
		}

		//加载流程
		try {
			//初始化全局流程
			loadGlobalFlow();

			//加载流程
			loadFlow();


		} catch (Exception e) {
			// An exception from either loader is printed and start returns normally; if
			// loadGlobalFlow throws, loadFlow is skipped.
			e.printStackTrace();
			System.out.println("流程加载出错");
		}


		System.out.println("debugid-------------------------");
		for(String debugId : debugNodes){
			System.out.println(debugId);
		}

	}


	/**
	 * 添加调试节点
	 * @param nodeId
	 */
	public void addDebugNode(String nodeId) {
		// A duplicate id is ignored because debugNodes is a set.
		debugNodes.add(nodeId);
	}

	/**
	 * 取消调试节点
	 * @param nodeId
	 */
	public void cancelDebugNode(String nodeId) {
		debugNodes.remove(nodeId);
	}


	/**
	 * 用主程序提交的xml替换当前流程中节点的xml，以便调试使用
	 * @param nodeId
	 * @param xml
	 */
	public void setNodeXml(String nodeId, String xml) {

		// Needs the context stored in ctxMap under this task's id to hold _component_xml_map,
		// _flow_task_time and _flow_task_uniqueid; the time is unboxed to long, so it must be
		// present.
		FlowContext ctx = ctxMap.get(task.getTask_id());
		Map<String,String> cpXmlMap = (Map<String,String>)ctx.get("_component_xml_map");
		long time = (Long)ctx.get("_flow_task_time");
		String uniqueid = (String)ctx.get("_flow_task_uniqueid");
		try {
			// The submitted XML gets parameter, uniqueid and task_time substitution before it
			// replaces the node's entry; if substitution throws, the stack trace is printed and
			// the previous XML stays in the map.
			String newXml = repXmlValue(xml,ctx,time,uniqueid);
			cpXmlMap.put(nodeId, newXml);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * 取调试节点，如果类为DebugWatcher则返回此类供主程序调用
	 * @param nodeId
	 * @return
	 */
	public DebugWatcher nodeDebug(String nodeId) {
		// Reads the node's proxy and its current XML, including any XML replaced through
		// setNodeXml, from the task's context.
		FlowContext ctx = ctxMap.get(task.getTask_id());
		Map<String,ComponentProxy> cpMap = (Map<String,ComponentProxy>)ctx.get("_component_proxy_map");
		Map<String,String> cpXmlMap = (Map<String,String>)ctx.get("_component_xml_map");
		ComponentProxy cp = cpMap.get(nodeId);

		System.out.println("nodeDebug nodeid="+nodeId);

		DebugWatcher dw = null;
		try {
			String componentName = cp.getName();
			System.out.println("nodeDebug componentName="+componentName);
			ComponentManager manager = ComponentManager.getComponentManager(false);
			// A new component instance is created from the proxy's component name and initialized
			// with the shared context and the stored XML, separate from the proxy held in the map.
			Class<?> clazz = manager.getClass(componentName);
			Component com = (Component)clazz.newInstance();
			String xml = cpXmlMap.get(nodeId);
			com.init(ctx, xml);
			// Only components that implement DebugWatcher are returned; any other component, and
			// any failure along the way, including an unknown node id, gives null.
			if(com instanceof DebugWatcher){
				dw = (DebugWatcher)com;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		System.out.println("DebugWatcher:"+dw);
		return dw;
	}

	/**
	 * 加载流程定义目录下的流程、参数及元件配置
	 * @throws Exception
	 */
	protected void loadFlow() throws Exception {

		// Scans the flow directory once and sorts its files by name suffix into the flow
		// definition, parameter and component config roles; flowPath must be an existing
		// directory.
		File dir = new File(flowPath);

		FlowInfo flowInfo = new FlowInfo();

		for (File f : dir.listFiles()) {
			// For the flow definition, GBK is tried first and UTF-8 only after a
			// DocumentException; closing the InputStreamReader also closes the file stream under
			// it.
			if (f.getName().endsWith("flow_ui.xml")) {
				//读取流程配置文件，先用GBK，失败再用UTF-8
				Document doc = null;
				Reader reader = null;
				SAXReader saxReader = null;
				boolean readFlag = true;
				try {
					saxReader = new SAXReader();
					FileInputStream in = new FileInputStream(new File(f
							.getAbsolutePath()));
					reader = new InputStreamReader(in, "GBK");
					doc = saxReader.read(reader);
				} catch (DocumentException e) {
					readFlag = false;
					System.out.println("加载流程配置文件[" + f.getName()
							+ "]编码方式[GBK]出错，准备使用UTF-8方式重新读取");
				} finally {
					if (reader != null) {
						reader.close();
						reader = null;
					}
				}

				if (!readFlag) {
					try {
						saxReader = new SAXReader();
						FileInputStream in = new FileInputStream(new File(f
								.getAbsolutePath()));
						reader = new InputStreamReader(in, "UTF-8");
						doc = saxReader.read(reader);
					} catch (DocumentException e) {
						readFlag = false;
						System.out.println("加载流程配置文件[" + f.getName()
								+ "]编码方式[UTF-8]出错");
						e.printStackTrace();
					} finally {
						if (reader != null) {
							reader.close();
							reader = null;
						}
					}
				}
				// The root's flowName attribute names the FlowInfo, and that same name is the key
				// the flow is registered under at the end.
				Element rootElt = doc.getRootElement(); // 获取根节点

				// 获取流程名
				String flowName = rootElt.attributeValue("flowName");
				flowInfo.setFlowName(flowName); // 设置流程名

				// 获取流程配置文件路径
				String flowFilePath = f.getAbsolutePath();
				flowInfo.setFlowFilePath(flowFilePath); // 设置配置文件路径

				// 设置流程目录
				flowInfo.setFlowDir(dir.getAbsolutePath());
			} else if (f.getName().endsWith("flow_param.xml")) {
				// 获取流程参数配置文件路径
				String flowParaFilePath = f.getAbsolutePath();
				flowInfo.setFlowParaFilePath(flowParaFilePath); // 设置流程参数配置文件路径

				// 解析flow_param.xml文件
				if (new File(flowParaFilePath).length() > 10) {
					// The parameter file is parsed only when it is longer than 10 bytes, so a
					// near-empty file adds no parameters to the flow or the task.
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
						System.out.println("使用GBK编码方式解析flow_param.xml出错，使用UTF-8方式尝试");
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

					if (!readFlag) {
						try {
							in = new FileInputStream(new File(flowParaFilePath));
							reader = new InputStreamReader(in, "UTF-8");
							xmlDoc = sax.read(reader);
						} catch (Exception e) {
							System.out.println("使用UTF-8编码方式解析flow_param.xml出错");
							// A UTF-8 failure here is rethrown, which ends loadFlow before the
							// flow is parsed or registered; start catches it and prints it.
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

					Element rootElt = xmlDoc.getRootElement(); // 获取根节点

					// 获取参数列表
					List<Element> flowParams = rootElt
							.elements("flowParam");
					// Each flowParam adds its trimmed ename to the FlowInfo parameter list, which
					// sets the order in which repXmlValue evaluates parameters, and adds its
					// trimmed default to the task; trim is called on both attributes, so both must
					// be present.
					for (Element ele : flowParams) {
						String key = ele.attributeValue("flowParamEname").trim(); // 参数ename
						String value = ele.attributeValue("defaultValue").trim(); // 所配置的默认值
						flowInfo.addPara(key);
						task.addPara(key, value);
					}
				}
			} else if (f.getName().endsWith("_config.xml")) {
				System.out.println("---------------元件xmlpath="
						+ f.getName());

				// The component id is the file name up to the first underscore, so
				// node12_config.xml maps to node12 and a_b_config.xml maps to a.
				String componentId = f.getName().substring(0,
						f.getName().indexOf("_"));
				String componentFilePath = f.getAbsolutePath();
				flowInfo.addComponentFile(componentId, componentFilePath); // 设置组件配置文件路径，键为组件ID

				System.out.println("---------------元件componentId="
						+ componentId + ",path=" + componentFilePath);
			}
		}

		// Parsing runs only after all files have been seen, so whichever definition, parameter and
		// component paths were found are already set on the FlowInfo.
		flowInfo.parseFlow();
		WorkFlowManager.addFlowInfo(flowInfo.getFlowName(), flowInfo);
	}


/**
	 * 初始化全局流程组件集合信息
	 * @throws Exception
	 */
	protected void loadGlobalFlow() throws Exception {
		// Reads the global flow directory; a missing directory is not an error and only skips
		// global loading.
		String flowPath = this.globalFlowPth;
		File dir = new File(flowPath);

		if(!dir.exists()){
			System.out.println("没有全局变量配置，不需要加载");
			return;
		}

		for (File f : dir.listFiles()) {
			if (f.getName().endsWith("flow_ui.xml")) {
				//读取流程配置文件，先用GBK，失败再用UTF-8
				Document doc = null;
				Reader reader = null;
				SAXReader saxReader = null;
				boolean readFlag = true;
				try {
					saxReader = new SAXReader();
					FileInputStream in = new FileInputStream(new File(f
							.getAbsolutePath()));
					reader = new InputStreamReader(in, "GBK");
					doc = saxReader.read(reader);
				} catch (DocumentException e) {
					readFlag = false;
					System.out.println("加载流程配置文件[" + f.getName()
							+ "]编码方式[GBK]出错，准备使用UTF-8方式重新读取");
				} finally {
					if (reader != null) {
						reader.close();
						reader = null;
					}
				}

				if (!readFlag) {
					try {
						saxReader = new SAXReader();
						FileInputStream in = new FileInputStream(new File(f
								.getAbsolutePath()));
						reader = new InputStreamReader(in, "UTF-8");
						doc = saxReader.read(reader);
					} catch (DocumentException e) {
						readFlag = false;
						System.out.println("加载流程配置文件[" + f.getName()
								+ "]编码方式[UTF-8]出错");
						e.printStackTrace();
					} finally {
						if (reader != null) {
							reader.close();
							reader = null;
						}
					}
				}
				Element rootElt = doc.getRootElement(); // 获取根节点

				//获取节点列表
				List<Element> list = rootElt.element("design").elements("activity");
				// Each activity under the design element becomes a ComponentProxy of component
				// type 3, registered in GlobalFlowInfo under its node name, with iden as its id
				// and nodetypeName as its component name.
				for(Element e : list){
					String nodeId = e.attributeValue("iden");
					String nodeName = e.attributeValue("nodeName");
					String nodeTypeName = e.attributeValue("nodetypeName");
					String objectName = e.attributeValue("objectName");

					ComponentProxy cp = new ComponentProxy(null);
					cp.setComponentType(3);
					cp.setId(nodeId);
					cp.setName(nodeTypeName);
					cp.setNodeName(nodeName);
					cp.setObjectName(objectName);

					GlobalFlowInfo.addStaticComponent(cp, nodeName);
				}
			} else if (f.getName().endsWith("_config.xml")) {

				// Maps the component id, taken from the file name up to the first underscore, to
				// the config path in GlobalFlowInfo.
				String componentId = f.getName().substring(0,
						f.getName().indexOf("_"));
				String componentFilePath = f.getAbsolutePath();
				GlobalFlowInfo.putNodeConfigPathMap(componentId, componentFilePath);
			}
		}

	}

	/**
	 * 对元件xml进行参数替换，包括全局变量和流程变量
	 * @param xml 元件xml
	 * @param ctx 流程上下文
	 * @param time 任务时间
	 * @param uniqueid 唯一标识
	 * @return 替换后的xml
	 */
	private String repXmlValue(String xml,FlowContext ctx,long time,String uniqueid) throws Exception{

		// Needs _paras and _flow_info present in the context.
		Map<String, String> paras = (Map<String, String>)ctx.get("_paras");
		FlowInfo flowInfo = (FlowInfo)ctx.get("_flow_info");
		// Every flow parameter is declared to the script as a String variable, so a parameter
		// named date becomes date:String, and every value starts as an empty string.
		String[] vardef = new String[flowInfo.getParas().size()];
		Object[] varValues = new Object[flowInfo.getParas().size()];

		for (int i=0;i<flowInfo.getParas().size();i++) {
			vardef[i] = flowInfo.getParas().get(i) + ":String";
		}

		for (int i=0;i<flowInfo.getParas().size();i++) {
			varValues[i] = "";
		}


		// Parameters are resolved in FlowInfo order, and a value containing func_ is run as a
		// script against the values resolved so far: for parameters a then b, where b's value
		// contains func_, b's script sees a's value and an empty string for any later parameter.
		// The result replaces the value for later scripts and in paras.
		int i=0;
		for (String para : flowInfo.getParas()) {
			String value = paras.get(para);
			if (value == null) {
				value = "";
			}
			if(value.indexOf("func_")>-1){
				Script script = new Script(value,vardef);
				Object obj = script.run(varValues);

				varValues[i] = obj.toString();
				paras.put(para, obj.toString());
			}else{
				varValues[i] = value;
			}
			i++;
		}

		String keyStr = "";
		String valueStr = "";
		try {

			// For each key, spacing inside the placeholder is normalized first, and then the plain
			// form is replaced literally: with key a and value 1, ${ a } becomes ${a} and then 1.
			// Keys come from paras, so entries there that are not FlowInfo parameters are
			// substituted too.
			for (String key : paras.keySet()) {
				keyStr = key;
				valueStr = paras.get(key);

				xml = xml.replaceAll("\\$\\{\\s*" + key + "\\s*\\}",
						"\\${" + key + "}");

				xml = StringUtils.replace(xml, "${" + key + "}", paras.get(key));

			}

			// The uniqueid and task_time placeholders are replaced last, with spaces allowed
			// inside the braces, by the unique id and by the time as decimal text.
			xml = xml.replaceAll("\\$\\{\\s*uniqueid\\s*\\}", uniqueid); // 唯一标识
			xml = xml.replaceAll("\\$\\{\\s*task_time\\s*\\}", time + "");
		} catch (Exception e) {
			throw e;
		}

		return xml;
	}


}

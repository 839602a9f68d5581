/*
 * Registers components and support packages found on disk and hands out component classes by name.
 * initComponent walks each subdirectory of a root and reads its node.xml descriptor into a
 * ComponentDef. It can check a license, stores the definition by name and has JarLoaderUtil load
 * the jar. initSupportJar does the same for support packages, whose descriptors give a name, a
 * version and a jar list. getClass and getComponentDirPath look up the stored definitions, so
 * registration must come first. Messages go to commons-logging when logFlag is set and to standard
 * output otherwise.
 */
package com.welrarix.gframe.executor.model;

import com.welrarix.gframe.executor.ExecutorStartMain;
import com.welrarix.gframe.executor.flow.FlowContext;
import com.welrarix.gframe.util.MercuryUtil;
import com.welrarix.gframe.util.jarloader.JarLoaderUtil;

import java.io.File;
import java.io.FileFilter;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class ComponentManager {
	
	
	/**
	 * Logs under the ExecutorStartMain category rather than this class.
	 */
	private static Log log = LogFactory.getFactory().getInstance(ExecutorStartMain.class); 

	/**
	 * Single shared instance, created on the first getComponentManager call.
	 */
	private static ComponentManager componentManager ;
	
	//元件说明名字映射Map
	private Map<String, ComponentDef> map ;
	//日志记录标识
	private boolean logFlag;
	//加载器
	private JarLoaderUtil jarLoaderUtil;
	//安全组件验证
	private MercuryUtil mercuryUtil;
	
	
	
	/**
	 * Creates the instance on the first call only. The logFlag of that first call holds for the
	 * whole run, and later arguments are ignored.
	 */
	public static ComponentManager getComponentManager(boolean logFlag){
		if(componentManager == null){
			componentManager = new ComponentManager(logFlag);
		}
		return componentManager;
	}
	
	/**
	 * 构造方法
	 * @param logFlag
	 */
	private ComponentManager(boolean logFlag) {
		this.logFlag =  logFlag;
		// Keyed by the name read from each descriptor, not by directory name, so two components
		// that declare the same name overwrite each other.
		map = new ConcurrentHashMap<String, ComponentDef>();
		try{
			// A failure here, or in the next lookup, is only reported. The constructor still
			// finishes and leaves that helper field null.
			jarLoaderUtil = JarLoaderUtil.getJarLoaderUtil(); 
		}catch(Exception e){
			String errorMsg = "初始化JarLoader异常";
			if(logFlag){
				log.error(errorMsg,e);
			}else{
				e.printStackTrace();
				System.out.println(errorMsg);
			}
		}
		try{
			mercuryUtil = MercuryUtil.getMercuryUtil();
		}catch(Exception e){
			String errorMsg = "get safe check error";
			if(logFlag){
				log.error(errorMsg,e);
			}else{
				e.printStackTrace();
				System.out.println(errorMsg);
			}
		}
		
		
	}

	/**
	 * 通过元件名字获取信息对象
	 * @param componentName
	 * @return ComponentDef
	 */
	public ComponentDef getComponentDefByName(String componentName){
		// Returns null for a name that was never registered.
		return this.map.get(componentName);
	}
	
	/**
	 * 通过元件名获取 Class对象
	 * @param componentName 元件名
	 * @return Class 	组件类类型
	 * @throws Exception 
	 */
	public Class<?> getClass(String componentName) throws Exception{
		ComponentDef def = this.map.get(componentName);
		// Resolves the class through JarLoaderUtil, using the definition whose class name and jar
		// path were stored at registration.
		Class<?> clazz = jarLoaderUtil.getClassByExecuClassName(def);
		return clazz;
	}

	/**
	 * 组件路径
	 * @param componentName
	 * @return
	 */
	public String getComponentDirPath(String componentName){
		// The name must be registered; otherwise the lookup yields null and this call throws
		// NullPointerException. The path is the directory that held node.xml.
		return this.map.get(componentName).getDirPath();
	}	
	
	
	/**
	 * 注册对应组件所在目录中的组件
	 * @param componentDirPath
	 * @throws Exception
	 * @return boolean
	 */
	public boolean regComponent(String componentDirPath) throws Exception{
		File file = new File(componentDirPath);
		// Public registration never checks the license.
		return regComponent(file,false);
	}
	
	
	/**
	 * 注册
	 * @param compoenetDirFile 组件对应的目录
	 * @param isCheckLicense 是否检查license
	 * @return boolean
	 * @throws Exception
	 */
	private boolean regComponent(File compoenetDirFile,boolean isCheckLicense) throws Exception{

		// 当前组件包含的必要文件
		// 1. jarPath, 组件对应的jar文件
		// 2. readMePath, 组件对应的描述文件
		String jarPath = "", readMePath = "";
		
		// Scans only the directory's own files. Any name ending in "jar" (case-sensitive) becomes
		// the jar path, and any name ending in node.xml (in any case) becomes the descriptor. If
		// several files match, the last one listed wins. A missing descriptor leaves readMePath
		// empty, and parsing then fails into the catch below.
		for (File f : compoenetDirFile.listFiles()) {
			if (f.getName().endsWith("jar")) {
				jarPath = f.getAbsolutePath();
				if (logFlag) {
					log.debug(new StringBuilder().append("jarPath=").append(jarPath).toString());
				}
			}
			else if (f.getName().toLowerCase().endsWith("node.xml")) {
				readMePath = f.getAbsolutePath();
				if (logFlag) {
					log.debug(new StringBuilder().append("readMePath=").append(readMePath).toString());
				}
			}
		}
		// The directory name is used only in failure messages, because the descriptor may not have
		// been read.
		String name = compoenetDirFile.getName();
		try {
			// 解析描述文件，这里依描述文件获取名称
			ComponentDef componentDef = parseElementReadMe(readMePath);
			componentDef.setJarPath(jarPath);
			if (logFlag) {
				log.debug(new StringBuilder().append("加载元件名称为：").append(componentDef.getName()).toString());
			}
			else {
				System.out.println(new StringBuilder().append("加载元件名称为：").append(componentDef.getName()).toString());
			}
			String clazzName = componentDef.getClazz();
			// The license check runs before the definition is stored, so an unlicensed class is
			// never registered. The definition is stored before its jar is loaded, so a load
			// failure still leaves it in the map.
			if (isCheckLicense) {
				boolean welcomeFlag = mercuryUtil.isEWelcom(clazzName);
				if (!welcomeFlag) {
					throw new Exception(new StringBuilder().append("element [license][")
							.append(clazzName)
							.append("]is not regist,please request it license if you want use it").toString());
				}
			}
			// 保存说明
			map.put(componentDef.getName(), componentDef);
			// 元件加载配置信息
			jarLoaderUtil.loadElementJar(componentDef);
			if (logFlag) {
				log.info(new StringBuilder().append("Load Element[").append(componentDef.getName())
						.append("][").append(componentDef.getVersion()).append("]success").toString());
			}
			else {
				System.out.println(new StringBuilder().append("Load Element[").append(componentDef.getName())
						.append("][").append(componentDef.getVersion()).append("]success").toString());
			}
			return true;
		}
		catch (Exception e) {
			// Exceptions, and below them Errors such as linkage failures from loading the jar, are
			// reported and turned into false. One bad directory therefore does not stop
			// initComponent from trying the rest.
			if (logFlag) {
				log.error(new StringBuilder().append("Load Element[").append(name).append("]fail").toString(), e);
			}
			else {
				e.printStackTrace();
				System.out.println(new StringBuilder().append("Load Element[").append(name).append("]fail").toString());
			}
			return false;
		}
		catch (Error e) {
			if (logFlag) {
				log.error(new StringBuilder().append("Load Element[").append(name).append("]fail").toString(), e);
			}
			else {
				e.printStackTrace();
				System.out.println(new StringBuilder().append("Load Element[").append(name).append("]fail").toString());
			}
			return false;
		}
	}
	
	
	
	/**
	 * 注册支持包
	 * @param supportDirPath 支持包基本路径
	 * @return
	 * @throws Exception
	 */
	public boolean regSupport(String supportDirPath) throws Exception{
		File dir = new File(supportDirPath);
		return regSupport(dir);
	}
	

	/**
	 * 加载支持
	 * @param supportDirFile 目录文件
	 * @return
	 * @throws Exception
	 */
	private boolean regSupport(File supportDirFile) throws Exception {
		String readMePath = "";
		// Unlike regComponent, this stops at the first descriptor found and takes no jar from the
		// scan. The jars come from the descriptor's list instead.
		File[] files = supportDirFile.listFiles();
		for (File f : files)
		{
			if (f.getName().toLowerCase().endsWith("node.xml"))
			{
				readMePath = f.getAbsolutePath();
				if (logFlag)
				{
					log.debug(new StringBuilder().append("readMePath=").append(readMePath).toString());
				}
				break;
			}
		}
		String dirPath = supportDirFile.getAbsolutePath();
		// Forces a trailing slash so jar names from the descriptor can be appended directly. For
		// example, /opt/sup/foo becomes /opt/sup/foo/, and a listed a.jar resolves to
		// /opt/sup/foo/a.jar.
		if (!dirPath.endsWith("/"))
		{
			dirPath = new StringBuilder().append(dirPath).append("/").toString();
		}
		String tmpPath = dirPath.substring(0, dirPath.length() - 1);
		// Takes the last path segment together with its leading slash: /opt/sup/foo/ becomes
		// /opt/sup/foo and then /foo. It is used only in failure messages.
		String name = tmpPath.substring(tmpPath.lastIndexOf("/"), tmpPath.length());

		try
		{
			// 解析支持包描述文件
			ElementSupportJarDef elementSupportJarDef = parseSupportReadMe(dirPath, readMePath);
			String logMsg = new StringBuilder().append("支持包名称为：").append(elementSupportJarDef.getName()).toString();

			if (logFlag)
			{
				log.info(logMsg);
			}
			else
			{
				System.out.println(logMsg);
			}
			// Loading happens only after the descriptor has parsed, so a bad descriptor loads
			// nothing.
			jarLoaderUtil.loadSupportJar(elementSupportJarDef);
			logMsg = new StringBuilder().append("Load support package[").append(elementSupportJarDef.getName()).append("][")
					.append(elementSupportJarDef.getVersion()).append("]success").toString();
			if (logFlag)
			{
				log.info(logMsg);
			}
			else
			{
				System.out.println(logMsg);
			}
			return true;
		}
		catch(Exception e)
		{
			// As in regComponent, both exceptions and errors end as false, so the caller continues
			// with the next package.
			String errorMsg = new StringBuilder().append("Load support package[").append(name).append("]fail").toString();
			if (logFlag)
			{
				log.error(errorMsg, e);
			}
			else
			{
				e.printStackTrace();
				System.out.println(errorMsg);
			}
			return false;
		}
		catch(Error e)
		{
			String errorMsg = new StringBuilder().append("Load support package[").append(name).append("]fail").toString();
			if (logFlag)
			{
				log.error(errorMsg, e);
			}
			else
			{
				e.printStackTrace();
				System.out.println(errorMsg);
			}
			return false;
		}
	}

	
	/**
	 * 初始化组件
	 * @param componentDirPath
	 * @throws Exception
	 */
	public void initComponent(String componentDirPath) throws Exception{
		// Runs without the license check.
		initComponent(componentDirPath,false);
	}
	/**
	 * 注册指定目录所有组件
	 * @param componentDirPath 组件根目录
	 * @throws Exception
	 */
	public void initComponent(String componentDirPath,boolean isCheckLicense) throws Exception{
		File root = new File(componentDirPath);
		// A missing root is reported and the method returns normally rather than throwing.
		if(!root.exists()){
			if(logFlag){
				log.error(new StringBuilder().append("initComponent dir[").append(componentDirPath).append("] is not exists").toString());
			}else{
				System.out.println(new StringBuilder().append("initComponent dir[").append(componentDirPath).append("] is not exists").toString());
			}
			return;
		}
		// Only subdirectories are registered; plain files directly under the root are ignored.
		File[] dirs = root.listFiles(new FileFilter(){
			@Override
			public boolean accept(File file) {
				if (file.isDirectory()){
					return true;
				}
				return false;
			}
		});
		
		boolean expFlag = false;
		for (File dir : dirs) {
			boolean res = regComponent(dir,isCheckLicense);
			// Accumulates failures: one false anywhere switches the summary to the error text,
			// while every directory is still attempted.
			expFlag |= !res;
		}
		String descString;
		if(expFlag){
			descString = "has some error";
		}else{
			descString = "every element has load success";
		}
		String logMsg = new StringBuilder().append("[init]").append("Load Element Finished ,").append(descString).toString();
		if(logFlag){
			log.info(logMsg);
		}else{
			System.out.println(logMsg);
		}
	}	
	
	

	/**
	 * 注册解析支持包
	 * @param supportDirPath 支持包根目录
	 * @throws Exception
	 */
	public void initSupportJar(String supportDirPath) throws Exception{
		File root = new File(supportDirPath);
		if(!root.exists()){
			if(logFlag){
				log.error(new StringBuilder().append("initSupportJar dir[").append(supportDirPath).append("] is not exists").toString());
			}else{
				System.out.println(new StringBuilder().append("initSupportJar dir[").append(supportDirPath).append("] is not exists").toString());
			}
			return;
		}
		File[] dirs = root.listFiles(new FileFilter(){
			@Override
			public boolean accept(File file) {
                if (file.isDirectory()){
                    return true;
                }
                return false;
            }
		});
		
		// listFiles yields null when the path exists but is not a directory or cannot be read.
		// That case is reported and skipped.
		if (dirs == null) {
            if (logFlag) {
                log.error(new StringBuilder().append("initSupportJar from dir[").append(supportDirPath).append("] get files fail!").toString());
            }else{
                System.out.println(new StringBuilder().append("initSupportJar from dir[").append(supportDirPath).append("] get files fail!").toString());
            }
			return ;
		}
		
		boolean expFlag = false;
		for (File dir : dirs) {
			boolean res = regSupport(dir);
			expFlag |= !res;
		}
		String descString;
        if (expFlag) {
            descString = "has some error";
        }else{
            descString = "every support has load success";
        }
		String logMsg = new StringBuilder().append("[init]").append("Load support Jar Finished ,").append(descString).toString();
		if(logFlag){
			log.info(logMsg);
		}else{
			System.out.println(logMsg);
		}
	}
	
	/**
	 * 解析组件描述文档
	 * @param readMePath
	 * @return
	 * @throws Exception
	 */
	private ComponentDef parseElementReadMe(String readMePath) throws Exception{
		// External general entities, external parameter entities and external DTD loading are
		// switched off, so the parser fetches no outside resources while reading the descriptor.
		SAXReader sax = new SAXReader();//创建一个SAXReader对象  
		sax.setFeature("http://xml.org/sax/features/external-general-entities", false);
		sax.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		sax.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        File nodeFile = new File(readMePath);
		Document xmlDoc = sax.read(nodeFile);  
        //获取根节点  
        Element rootElt = xmlDoc.getRootElement();
        
        //name
        String name = rootElt.elementText("name");
        //version
        String version = rootElt.elementText("version");
        //nodeType
        String nodeType = rootElt.elementText("nodeType");
        //class
        String Clazz = rootElt.elementText("class");
        
        // elementText returns null for a missing child. A descriptor lacking name, version,
        // nodeType or class therefore yields a definition with null fields rather than an error.
        ComponentDef def = new ComponentDef();
        def.setName(name);
        def.setClazz(Clazz);
        def.setNodeType(nodeType);
        def.setVersion(version);
        // The directory that contains node.xml, later returned by getComponentDirPath.
        def.setDirPath(nodeFile.getParent());
        
        if (logFlag) {
            log.info(new StringBuilder().append("A element Info get success name=").append(name)
    				.append(",class=").append(Clazz)
    				.append(",nodetype=").append(nodeType)
    				.append(",version=").append(version)
    				.append(",DirPath=").append(nodeFile.getParent()).toString());
        }else{
            System.out.println(new StringBuilder().append("A element Info get success name=").append(name)
                    .append(",class=").append(Clazz)
                    .append(",nodetype=").append(nodeType)
                    .append(",version=").append(version)
                    .append(",DirPath=").append(nodeFile.getParent()).toString());
        }
        
        
		return def;
	}
	
	
	/**
	 * 解析支持包描述文档
	 * @param dirPath 配置文件的工作基本路径
	 * @param readMePath 配置文件路径及名字
	 * @return
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	private ElementSupportJarDef parseSupportReadMe(String dirPath,String readMePath) throws Exception{
		SAXReader sax = new SAXReader();//创建一个SAXReader对象  
		sax.setFeature("http://xml.org/sax/features/external-general-entities", false);
		sax.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		sax.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        
		// An empty readMePath, left when no descriptor was found, makes this read fail.
		Document xmlDoc = sax.read(new File(readMePath));  
        Element rootElt = xmlDoc.getRootElement();
        String name = rootElt.elementText("name");
        String version = rootElt.elementText("version");
        
        ElementSupportJarDef def = new ElementSupportJarDef();
        def.setName(name);
        def.setVersion(version);
        
        Element eJarList = rootElt.element("jarList");
        // A descriptor without a jarList element makes this line throw, which regSupport reports
        // as a failed load.
        List<Element> eJarLists = eJarList.elements("jarName");
        for(Element eJarName:eJarLists){
        	String jarName = eJarName.getTextTrim();
        	// dirPath already ends in a slash, so each trimmed jar name becomes a full path inside
        	// the package directory.
        	def.addJarPath(new StringBuilder().append(dirPath).append(jarName).toString());
        }
        
        if (logFlag) {
            log.debug(new StringBuilder().append("A Support Info get success name=").append(name)
                    .append(",version=").append(version).toString());
        }else{
            System.out.println(new StringBuilder().append("A Support Info get success name=").append(name)
                    .append(",version=").append(version).toString());
        }
		return def;
	}
	
	/**
	 * Manual run: registers components from a fixed directory and instantiates TestCom through its
	 * no-argument constructor. It then calls init, execute and clean in that order.
	 */
	public static void main(String[] args) throws Exception {
		ComponentManager manager = getComponentManager(false) ;
		manager.initComponent("C:/Users/office/Desktop/component");
		Component component = (Component)manager.getClass("TestCom").newInstance() ;
		
		component.init(new FlowContext(), "") ;
		component.execute(new FlowContext()) ;
		component.clean();
	}
}

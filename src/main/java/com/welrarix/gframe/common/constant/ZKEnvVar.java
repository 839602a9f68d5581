/*
 * Holds constants shared by code that uses zookeeper: name prefixes for controllers, executors and
 * extension modules, two timing values, a tree of node paths under /GFrame, and key names and
 * separators for special properties.
 */
package com.welrarix.gframe.common.constant;

/**
 * zookeeper常量
 *
 */
public class ZKEnvVar {
	
	/****************************   以下为路径常量 *********************************/
	
	/***控制器前缀****/
	public static final String CONTROLLER_PER = "con_";
	
	/***调度执行者前缀****/
	public static final String EXECUTOR_PER = "exe_";
	
	/***扩展模块前缀****/
	public static final String Extend_PER = "ext_";
	
	/***Session 超时时间****/
	public static final int TIME_OUT = 30000;
	
	/***重连间隔时间****/
	public static final int RECONN_TIME = 30000;
	
	/***根目录****/
	public static final String ROOT = "/GFrame";
	
	/***中间件目录****/
	public static final String MIDDLEWARE = "/GFrame/Middleware";
	
	/***核心组件目录****/
	public static final String CORE = "/GFrame/Core";
	
	/***扩展组件目录****/
	public static final String EXTEND = "/GFrame/Extend";
	
	/***Hsql 组件目录****/
	public static final String HSQL = "/GFrame/Middleware/Hsql";
	
	/***Zookeeper组件目录****/
	public static final String ZOOKEEPER = "/GFrame/Middleware/Zookeeper";
	
	/***Operator组件目录****/
	public static final String OPERATOR = "/GFrame/Core/Operator";
	
	/***Designer组件目录****/
	public static final String DESIGNER = "/GFrame/Core/Designer";
	
	/***AdminCenter组件目录****/
	public static final String ADMINCENTER = "/GFrame/Core/AdminCenter";
	
	/***Controller组件目录****/
	public static final String CONTROLLER = "/GFrame/Core/Controller";	
	
	/***Executor组件目录****/
	public static final String EXECUTOR = "/GFrame/Core/Executor";
	
	/***DCSocketServer组件目录****/
	public static final String DCSOCKETSERVER = "/GFrame/Extend/DCSocketServer";
	
	/**
	 * Sits under the Core directory, next to Controller and Executor.
	 */
	public static final String API_SERVER = "/GFrame/Core/ApiServer";
	
	
	/****************************   以下为特殊属性key常量 *********************************/
	/***组件日志级别****/
	public static final String CORE_ADV_COMPONENT_LOG_LEVEL = "component_log_level";
	
	/*****调度执行者空闲内存数****/
	public static final String CORE_ADV_EXECUTOR_MEN_FREE_NUM = "executor_mem_free_num";
	
	/**
	 * Key name strings; each value is the lower-case form of its constant name, except that MEN in
	 * the constant name appears as mem in the value.
	 */
	public static final String CORE_ADV_MACHINE_MEN_FREE_NUM = "machine_mem_free_num";
	
	public static final String CORE_ADV_ALOW_EXE_TRANSFER_CON = "alow_exe_transfer_con";
	
	public static final String CORE_ADV_INVALID_NETWORK_SEGMENT = "invalid_network_segment";

	public static final String CORE_ADV_INVALID_IPS = "invalid_ips";
	
	public static final String CORE_ADV_THREAD_NUM_LIMIT = "thread_num_limit";
	
	public static final String CORE_ADV_IPV6_EVABLE = "ipv6_enable";
	
	public static final String CORE_ADV_DATASOURCE_TYPE = "datasource_type";
	
	/**
	 * None of ";", ":" or "=" is a regular-expression metacharacter, so String.split treats each
	 * of them as a literal character.
	 */
	public static final String IP_SEPRATOR = ";";
	
	public static final String IP_PORT_SEPRATOR = ":";
	
	public static final String EQUAL_SEPRATOR = "=";
	
	/***控制器列表****/
	public static final String CONTROLLER_LIST = "controller_list";
	
	/**
	 * Its own key, separate from controller_list.
	 */
	public static final String CONTROLLER_NAME_LIST = "controller_name_list";
	
	
	/***调度执行者默认停机时间****/
	public static final String EXECUTOR_DEFAULT_DOWNTIME = "executor_default_downtime";
	
	/***各个调度执行者停机时间****/
	public static final String EXECUTOR_DOWNTIME_LIST = "executor_downtime_list";
	
	/***指定IP****/
	public static final String SPECIFY_IP = "specify_ip";
	
}

package com.welrarix.gframe.common.socketapi.server;

import java.lang.management.ManagementFactory;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 本节点JVM信息：/jvm 下的接口
 */
public class ApiHandlerJvm {

	/** 系统属性的值，没有时为空串 */
	public static String getJvmProperty(String name) {
		return System.getProperty(name, "");
	}

	/** 最大、已分配与空闲内存，单位MB，如 {"maxMemory":"512MB",...} */
	public static String getMemory(String params) throws JSONException {
		Runtime rt = Runtime.getRuntime();
		JSONObject json = new JSONObject();
		json.put("maxMemory", rt.maxMemory() / 1024 / 1024 + "MB");
		json.put("totalMemory", rt.totalMemory() / 1024 / 1024 + "MB");
		json.put("freeMemory", rt.freeMemory() / 1024 / 1024 + "MB");
		return json.toString();
	}

	/** JVM启动时间，yyyy-MM-dd HH:mm:ss */
	public static String getJvmStartTime(String params) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(ManagementFactory.getRuntimeMXBean().getStartTime()));
	}

	/** 线程id -> {name, state, stackTrace(json数组文本)}；参数非空时只取名称含该串的线程 */
	public static String getThreadInfos(String nameFilter) throws JSONException {
		JSONObject json = new JSONObject();
		for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
			Thread t = e.getKey();
			if (nameFilter != null && nameFilter.length() > 0 && !t.getName().contains(nameFilter)) {
				continue;
			}
			JSONArray stack = new JSONArray();
			for (StackTraceElement el : e.getValue()) {
				stack.put(el.toString());
			}
			JSONObject one = new JSONObject();
			one.put("name", t.getName());
			one.put("state", t.getState().toString());
			one.put("stackTrace", stack.toString());
			json.put(String.valueOf(t.getId()), one);
		}
		return json.toString();
	}

	/** 活动线程数 */
	public static String getThreadNum(String params) {
		return String.valueOf(Thread.activeCount());
	}

	/** 执行一次垃圾回收，返回回收前后的已用内存 */
	public static String gc(String params) {
		Runtime rt = Runtime.getRuntime();
		long before = (rt.totalMemory() - rt.freeMemory()) / 1024 / 1024;
		System.gc();
		long after = (rt.totalMemory() - rt.freeMemory()) / 1024 / 1024;
		return "used " + before + "MB -> " + after + "MB";
	}
}

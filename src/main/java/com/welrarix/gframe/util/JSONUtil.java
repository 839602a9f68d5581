/*
 * Reports whether text parses as JSON by passing it to readTree on one shared Jackson
 * ObjectMapper; any exception gives false.
 */
package com.welrarix.gframe.util;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * JSON数据解析工具类
 * 
 *
 */
public class JSONUtil {

	/** 单例对象 */
	private static final ObjectMapper mapper = new ObjectMapper();

	/**
	 * 私有构造器
	 */
	private JSONUtil() {
	}

	/**
	 * 判断字符串是否是合法的JSON数据.
	 * 
	 * @param json
	 *            字符串
	 * @return boolean
	 */
	public static boolean isValidJSON(String json) {
		try {

			mapper.readTree(json);
			return true;

		} catch (Exception e) {
			return false;
		}
	}
}

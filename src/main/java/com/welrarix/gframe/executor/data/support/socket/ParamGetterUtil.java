/*
 * Reads typed values from a string-to-string parameter map by key. Missing keys and text that
 * fails to parse both yield null, so callers cannot tell the two cases apart.
 */
package com.welrarix.gframe.executor.data.support.socket;

import java.util.Map;

public class ParamGetterUtil {

	private Map<String,String> params;
	
	/**
	 * Keeps the given map itself, so later changes to it are seen; a null map makes every getter
	 * throw.
	 */
	public ParamGetterUtil(Map<String,String> params){
		this.params=params;
	}
	
	
	
	
	/**
	 * 方法描述:根据key获取值
	 * 
	 * @param key
	 * @return String
	 */
	public String getString(String key) {
		String value = params.get(key);
		return value;
	}
	
	
	/**
	 * 方法描述:根据String key获取int值。
	 * 		请确保key对应的value是int字符串。如：100，-10等等。
	 * 
	 * @param key
	 * @return Integer
	 */
	public Integer getInteger(String key) {
		String valueStr = getString(key);
		if (valueStr != null) {
			try {
				// Text such as "abc", "1.5" or "3000000000", which overflows int, ends in the
				// catch and returns null.
				Integer rtValue = Integer.valueOf(valueStr);
				return rtValue;
			} catch (Exception e) {
				return null;
			}
		}
		return null;
	}
	
	
	/**
	 * 方法描述:根据String key获取long值。
	 * 		请确保key对应的value是long字符串。如：100，-10等等。
	 * 
	 * @param key
	 * @return Long
	 */
	public Long getLong(String key) {
		String valueStr = getString(key);
		if (valueStr != null) {
			try {
				// Accepts values beyond int range, so "3000000000" parses here though getInteger
				// returns null for it.
				Long rtValue = Long.valueOf(valueStr);
				return rtValue;
			} catch (Exception e) {
				return null;
			}
		}
		return null;
	}


}

/*
 * Turns an exception into its full stack trace text by delegating to StringUtil.
 */
package com.welrarix.gframe.util.helper;

import com.welrarix.gframe.util.StringUtil;

/**
 * 异常转为字符串，便于写入日志
 */
public class ExceptionHelper {
	public static String createExeptionStr(Exception e) {
		return StringUtil.createExeptionStr(e);
	}
}

/*
 * Formats and parses dates with a new SimpleDateFormat on each call, since one instance is not
 * thread-safe to share.
 */
package com.welrarix.gframe.util.helper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 时间与字符串的转换，默认格式 yyyy-MM-dd HH:mm:ss
 */
public class DateHelper {
	public static final String DEFAULT_FORMAT = "yyyy-MM-dd HH:mm:ss";

	public static String dateToString(Date date) {
		return new SimpleDateFormat(DEFAULT_FORMAT).format(date);
	}

	public static Date stringToDate(String text) throws ParseException {
		// Text not in the yyyy-MM-dd HH:mm:ss layout throws ParseException instead of returning
		// null.
		return new SimpleDateFormat(DEFAULT_FORMAT).parse(text);
	}

	public String dateFormat(long time, String format) {
		return new SimpleDateFormat(format).format(new Date(time));
	}
}

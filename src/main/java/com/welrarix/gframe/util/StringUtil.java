package com.welrarix.gframe.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 字符串与时间的转换工具，时间格式为 yyyy-MM-dd HH:mm:ss
 */
public class StringUtil {
	public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

	private static final Pattern DATE_IN_STRING = Pattern.compile("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}");

	public static String Date2String(Date date) {
		return Date2String(date, DATE_FORMAT);
	}

	public static String Date2String(Date date, String format) {
		return new SimpleDateFormat(format).format(date);
	}

	/** Throws IllegalArgumentException when the text is not yyyy-MM-dd HH:mm:ss. */
	public static Date String2Date(String text) {
		try {
			return new SimpleDateFormat(DATE_FORMAT).parse(text);
		} catch (ParseException e) {
			throw new IllegalArgumentException("not a time [" + text + "]", e);
		}
	}

	public static String longToDateStr(long time) {
		return Date2String(new Date(time));
	}

	public static String getTime(long time) {
		return longToDateStr(time);
	}

	public static String getCurrentTime() {
		return longToDateStr(System.currentTimeMillis());
	}

	/** The first time written as yyyy-MM-dd HH:mm:ss in the text, or "" when there is none. */
	public static String ParseDataInString(String text) {
		if (text == null) {
			return "";
		}
		Matcher m = DATE_IN_STRING.matcher(text);
		return m.find() ? m.group() : "";
	}

	/**
	 * Splits a status line time_componentId_successNum_failNum into its four parts; the component
	 * id may itself hold "_". A line of fewer parts comes back as they are.
	 */
	public static List<String> parseString(String line) {
		List<String> parts = new ArrayList<String>(Arrays.asList(line.split("_")));
		if (parts.size() <= 4) {
			return parts;
		}
		List<String> result = new ArrayList<String>();
		result.add(parts.get(0));
		result.add(join(parts.subList(1, parts.size() - 2), "_"));
		result.addAll(parts.subList(parts.size() - 2, parts.size()));
		return result;
	}

	public static String null2String(String text) {
		return text == null ? "" : text;
	}

	public static String createExeptionStr(Throwable e) {
		StringWriter writer = new StringWriter();
		e.printStackTrace(new PrintWriter(writer));
		return writer.toString();
	}

	private static String join(List<String> parts, String separator) {
		StringBuilder sb = new StringBuilder();
		for (String part : parts) {
			if (sb.length() > 0) {
				sb.append(separator);
			}
			sb.append(part);
		}
		return sb.toString();
	}
}

/*
 * String categories for a self-check alarm; SelfAlarmMsg starts its logicAlarmType field at OTHER,
 * and its Builder copies the type argument into that field.
 */
package com.welrarix.gframe.vo.innerjson.enums;

public class LogicAlarmType {

	public static final String DATA = "data";
	public static final String SHARE = "share";
	public static final String VENDOR = "vendor";

	public static final String COLLECT = "collect";

	public static final String ENVIRONMENT = "environment"; //执行环境
	public static final String ROUTE = "route"; //路由
	
	public static final String OTHER = "other"; // 其它
}

/*
 * Integer severity codes 1 to 4, held in SelfAlarmMsg's level field.
 */
package com.welrarix.gframe.vo.innerjson.enums;

public class AlarmLevel {

	public static final Integer SERIOUS = 1;
	public static final Integer MAJOR = 2;
	public static final Integer LIGHT = 3;
	public static final Integer WARN = 4;
	
}

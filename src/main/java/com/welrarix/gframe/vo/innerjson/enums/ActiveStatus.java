/*
 * Integer alarm states; SelfAlarmMsg treats only ACTIVE as raised and every other value as
 * cleared.
 */
package com.welrarix.gframe.vo.innerjson.enums;

public class ActiveStatus {

	public static final Integer ACTIVE = 1;
	public static final Integer SELF_CLEAR = 0;
	public static final Integer SYNC_CLEAR = 3;
	public static final Integer MANUAL_CLEAR = 4;
	
}

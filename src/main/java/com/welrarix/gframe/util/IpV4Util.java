/*
 * Converts dotted IPv4 text and hex masks between numbers and text, and tests whether two
 * addresses share a subnet by masking both.
 */
package com.welrarix.gframe.util;

/**
 * IPv4地址与掩码计算
 */
public class IpV4Util {
	public static final String DEFAULT_MASK = "255.255.255.0";

	/** The address as an unsigned 32-bit number. */
	public static long getIpV4Value(String ip) {
		long value = 0;
		for (String part : ip.trim().split("\\.")) {
			value = (value << 8) | Integer.parseInt(part);
		}
		return value;
	}

	/** A hex mask such as 0xffffff00 written as 255.255.255.0. */
	public static String hextoip(String hex) {
		// substring(2) drops the 0x prefix before the hex digits are parsed.
		long value = Long.parseLong(hex.trim().substring(2), 16);
		return ((value >> 24) & 0xff) + "." + ((value >> 16) & 0xff) + "." + ((value >> 8) & 0xff) + "." + (value & 0xff);
	}

	public static boolean checkSameSegment(String ip1, String ip2, long mask) {
		return (getIpV4Value(ip1) & mask) == (getIpV4Value(ip2) & mask);
	}

	public static boolean checkSameSegment(String ip1, String ip2, String mask) {
		return checkSameSegment(ip1, ip2, getIpV4Value(mask));
	}

	public static boolean checkSameSegmentByDefault(String ip1, String ip2) {
		return checkSameSegment(ip1, ip2, DEFAULT_MASK);
	}
}

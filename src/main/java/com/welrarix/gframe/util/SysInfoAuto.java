package com.welrarix.gframe.util;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 本机网络信息：IPv4地址与网卡MAC
 */
public class SysInfoAuto {

	/** The IPv4 addresses of the interfaces that are up, loopback excepted, joined by ";"; 127.0.0.1 when there is none. */
	public static String getIP() throws SocketException {
		StringBuilder ips = new StringBuilder();
		for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
			if (!ni.isUp() || ni.isLoopback()) {
				continue;
			}
			for (InetAddress addr : Collections.list(ni.getInetAddresses())) {
				if (addr instanceof Inet4Address) {
					ips.append(ips.length() > 0 ? ";" : "").append(addr.getHostAddress());
				}
			}
		}
		return ips.length() > 0 ? ips.toString() : "127.0.0.1";
	}

	/** The MAC of every interface that has one, as upper-case hex pairs joined by "-". */
	public static List<String> getAllMac() throws SocketException {
		List<String> macs = new ArrayList<String>();
		for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
			byte[] mac = ni.getHardwareAddress();
			if (mac == null || mac.length == 0) {
				continue;
			}
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < mac.length; i++) {
				sb.append(i > 0 ? "-" : "").append(String.format("%02X", mac[i]));
			}
			macs.add(sb.toString());
		}
		return macs;
	}
}

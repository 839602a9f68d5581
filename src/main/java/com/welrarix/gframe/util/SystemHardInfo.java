package com.welrarix.gframe.util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * 本机硬件信息
 */
public class SystemHardInfo {

	/** The processor's model name from /proc/cpuinfo, or "" where it cannot be read. */
	public String getCPUInfo() {
		try {
			for (String line : Files.readAllLines(Paths.get("/proc/cpuinfo"), StandardCharsets.UTF_8)) {
				if (line.startsWith("model name")) {
					return line.substring(line.indexOf(':') + 1).trim();
				}
			}
		} catch (IOException e) {
			// no cpuinfo on this system
		}
		return "";
	}
}

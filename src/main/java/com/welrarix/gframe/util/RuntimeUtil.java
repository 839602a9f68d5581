package com.welrarix.gframe.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * 执行外部命令并读取其输出
 */
public class RuntimeUtil {
	public static Process run(String[] envp, File dir, String[] cmds) throws IOException {
		return Runtime.getRuntime().exec(cmds, envp, dir);
	}

	/** Reads the process's standard output to its end, or its error output when errorStream is true. */
	public static String readStringReader(Process process, boolean errorStream) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(
				errorStream ? process.getErrorStream() : process.getInputStream()));
		StringBuilder sb = new StringBuilder();
		try {
			for (String line; (line = reader.readLine()) != null;) {
				sb.append(line).append('\n');
			}
		} finally {
			reader.close();
		}
		return sb.toString();
	}
}

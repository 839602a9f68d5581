package com.welrarix.gframe.common.socketapi.server;

import java.util.ArrayList;
import java.util.List;

/**
 * 命令行处理：/cmd 下的接口
 */
public class ApiHandlerCmd {

	/**
	 * Splits a command line on blanks; text in double quotes stays one argument, without the
	 * quotes.
	 */
	public static List<String> split(String cmdLine) {
		List<String> args = new ArrayList<String>();
		StringBuilder cur = new StringBuilder();
		boolean quoted = false;
		boolean inArg = false;
		for (char c : cmdLine.toCharArray()) {
			if (c == '"') {
				quoted = !quoted;
				inArg = true;
			} else if (Character.isWhitespace(c) && !quoted) {
				if (inArg) {
					args.add(cur.toString());
					cur.setLength(0);
					inArg = false;
				}
			} else {
				cur.append(c);
				inArg = true;
			}
		}
		if (inArg) {
			args.add(cur.toString());
		}
		return args;
	}
}

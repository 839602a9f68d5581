package com.welrarix.gframe.common.socketapi.server;

import com.welrarix.gframe.common.constant.SysEnvVar;

import java.io.File;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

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

	/** 节点安装目录所在磁盘："总量 已用 可用 使用率%"，单位KB，同 df -k */
	public static String disk(String params) {
		File home = new File(SysEnvVar.GFRAME_DIR_HOME);
		long total = home.getTotalSpace() / 1024;
		long used = total - home.getFreeSpace() / 1024;
		long rate = total == 0 ? 0 : used * 100 / total;
		return total + " " + used + " " + home.getUsableSpace() / 1024 + " " + rate + "%";
	}

	/** 在本机执行命令行，返回其输出（含错误输出） */
	public static String runCmd(String cmdLine) throws Exception {
		Process p = new ProcessBuilder(split(cmdLine)).redirectErrorStream(true).start();
		String out = IOUtils.toString(p.getInputStream(), Charset.defaultCharset());
		p.waitFor();
		return out;
	}

	/** GC次数、GC累计耗时(ms)与JVM运行时长(ms) */
	public static String getGcStat(String params) throws JSONException {
		long count = 0, time = 0;
		for (GarbageCollectorMXBean gc : ManagementFactory.getGarbageCollectorMXBeans()) {
			count += Math.max(0, gc.getCollectionCount());
			time += Math.max(0, gc.getCollectionTime());
		}
		JSONObject json = new JSONObject();
		json.put("gcCount", count);
		json.put("gcTime", time);
		json.put("runTime", ManagementFactory.getRuntimeMXBean().getUptime());
		return json.toString();
	}

	/**
	 * 在节点日志 log/gframe.log* 中查找：参数json含 includes（含其一即匹配）、excludes（含其一即排除）、
	 * afterNum（每个匹配行后附带的行数）与可选的 startTime（yyyy-MM-dd HH:mm:ss）；返回日志记录行的json数组，
	 * 旧的在前。记录行形如 "[级别] [时间] [线程] [类] - [内容]"，异常堆栈等续行不返回。
	 */
	public static String srchAllLog(String params) throws Exception {
		JSONObject json = new JSONObject(params);
		List<String> includes = strings(json.optJSONArray("includes"));
		List<String> excludes = strings(json.optJSONArray("excludes"));
		int afterNum = json.optInt("afterNum", 0);
		String startTime = json.optString("startTime", "");
		File[] files = new File(SysEnvVar.GFRAME_DIR_LOG).listFiles((dir, name) -> name.startsWith("gframe.log"));
		if (files == null) {
			files = new File[0];
		}
		Arrays.sort(files, Comparator.comparingLong(File::lastModified));
		JSONArray found = new JSONArray();
		int after = 0;
		for (File file : files) {
			for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
				if (!line.startsWith("[") || containsAny(line, excludes)) {
					continue;
				}
				int left = line.indexOf("] [") + 3;
				if (left < 3 || line.substring(left).compareTo(startTime) < 0) {
					continue;
				}
				if (containsAny(line, includes)) {
					found.put(line);
					after = afterNum;
				} else if (after > 0) {
					found.put(line);
					after--;
				}
			}
		}
		return found.toString();
	}

	private static List<String> strings(JSONArray arr) throws JSONException {
		List<String> list = new ArrayList<String>();
		for (int i = 0; arr != null && i < arr.length(); i++) {
			list.add(arr.getString(i));
		}
		return list;
	}

	private static boolean containsAny(String line, List<String> keys) {
		for (String key : keys) {
			if (line.contains(key)) {
				return true;
			}
		}
		return false;
	}
}

package com.welrarix.gframe.controller.service;

import com.welrarix.gframe.vo.TaskVO;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 替换任务参数中的变量：${参数名} 取同一任务的参数值，${task_time} 取任务时间
 */
public class ReplaceVarUtil {
	private static final Pattern VAR = Pattern.compile("\\$\\{\\s*([^}\\s]+)\\s*\\}");

	public static void replaceVar(TaskVO task) {
		Map<String, String> values = new HashMap<String, String>(task.getParas());
		values.put("task_time", task.getTaskTimeStr());
		for (Map.Entry<String, String> para : new HashMap<String, String>(task.getParas()).entrySet()) {
			if (para.getValue() == null) {
				continue;
			}
			Matcher m = VAR.matcher(para.getValue());
			StringBuffer sb = new StringBuffer();
			while (m.find()) {
				String value = values.get(m.group(1));
				m.appendReplacement(sb, Matcher.quoteReplacement(value != null ? value : m.group()));
			}
			m.appendTail(sb);
			task.addPara(para.getKey(), sb.toString());
		}
	}
}

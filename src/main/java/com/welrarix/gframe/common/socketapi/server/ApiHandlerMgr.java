package com.welrarix.gframe.common.socketapi.server;

import org.apache.commons.net.util.Base64;
import org.json.JSONObject;

/**
 * 根接口（urlHome为空）：连通测试、接口列表与远程注册处理类
 */
public class ApiHandlerMgr {

	/** 原样返回请求内容，供连通测试 */
	public static String echo(String params) {
		return params;
	}

	/** 已注册的接口，一行一个；参数为urlHome时只列其下的接口 */
	public static String list(String urlHome) {
		String home = urlHome == null ? "" : urlHome.trim().toLowerCase();
		StringBuilder sb = new StringBuilder();
		for (String url : ApiManager.getRegisterUrls()) {
			if (home.length() == 0 || url.toLowerCase().startsWith(home + "/")) {
				sb.append(url).append("\n");
			}
		}
		return sb.toString();
	}

	/**
	 * 注册客户端上传的处理类：参数为json，含urlHome、classFullName与Base64编码的classData；返回注册的接口数
	 */
	public static String registerHandler(String params) throws Exception {
		JSONObject json = new JSONObject(params);
		final byte[] classData = Base64.decodeBase64(json.getString("classData"));
		final String className = json.getString("classFullName");
		Class<?> clazz = new ClassLoader(ApiHandlerMgr.class.getClassLoader()) {
			Class<?> define() {
				return defineClass(className, classData, 0, classData.length);
			}
		}.define();
		String urlHome = json.getString("urlHome");
		int num = urlHome.length() == 0 ? ApiManager.registerHandlerInner(urlHome, className, clazz)
				: ApiManager.registerHandler(urlHome, className, clazz);
		return String.valueOf(num);
	}
}

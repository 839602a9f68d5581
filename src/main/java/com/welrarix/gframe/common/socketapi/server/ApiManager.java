/*
 * Keeps a registry from lowercase URL paths to public static methods that take and return a
 * String, and dispatches JSON requests to them. A handler class is loaded by name, its declared
 * methods are filtered, and each match is stored under its URL home plus the lowercased method
 * name. The static block registers the built-in handlers at class load, and invokeApi looks the
 * request's apiUrl up in the same map and wraps the method's string in a success or failure
 * object.
 */
package com.welrarix.gframe.common.socketapi.server;

import com.welrarix.gframe.util.jarloader.support.GFrameClassLoader;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Api接口集中管理
 */

public class ApiManager {
    private static Log log = LogFactory.getFactory().getInstance(ApiManager.class);

    //存放 urlHome 和 实现处理类的方法 的 映射关系表
    private static Map<String, String> apiUrlMethodNameMap = new ConcurrentHashMap<String, String>();
    /**
     * Same keys as apiUrlMethodNameMap but holds the Method itself; invokeApi reads only this map.
     */
    private static Map<String, Method> apiUrlMethodMap = new ConcurrentHashMap<String, Method>();

    /**
     * Holds each lowercased home with at least one registered method; the root handler's home is
     * stored as an empty string.
     */
    private static Map<String, String> apiUrlHomeClassNameMap = new ConcurrentHashMap<String, String>();

    private static GFrameClassLoader classLoader = new GFrameClassLoader();

    static {
        try {
            // The root handler bypasses registerHandler, which rejects an empty home, so its
            // methods are keyed by bare method name. One try covers every call, so an exception
            // stops the registrations after it.
            registerHandlerInner("","com.welrarix.gframe.common.socketapi.server.ApiHandlerMgr",null);
            registerHandler("/jvm","com.welrarix.gframe.common.socketapi.server.ApiHandlerJvm");
            registerHandler("/queue","com.welrarix.gframe.common.socketapi.server.ApiHandlerQueue");
            registerHandler("/task","com.welrarix.gframe.common.socketapi.server.ApiHandlerTask");
            registerHandler("/channel","com.welrarix.gframe.common.socketapi.server.ApiHandlerChannel");
            registerHandler("/cmd","com.welrarix.gframe.common.socketapi.server.ApiHandlerCmd");
            registerHandler("/log","com.welrarix.gframe.common.socketapi.server.ApiHandlerLog");
        } catch (Exception ex) {
            log.error("registerHandlerInner error at starup : ", ex);
        }
    }


    /**
     * 注册处理类
     * @param urlHome String
     * @param handlerClassName String
     * @return int
     */
    public static int registerHandler(String urlHome, String handlerClassName)
            throws Exception {
        // Goes straight to registerHandlerInner, so unlike the three-argument overload it neither
        // validates urlHome nor strips a trailing slash.
        return registerHandlerInner(urlHome, handlerClassName, null);
    }

    /**
     * 注册处理类
     * @param urlHome String
     * @param handlerClassName String
     * @param clazz Class
     * @return int
     */
    public static int registerHandler(String urlHome, String handlerClassName,
                                      Class<?> clazz) throws Exception {
        // Invalid input returns 0 without registering. Example: "/Task/" lowercases to "/task/",
        // passes the checks and becomes "/task".
        if (urlHome == null || urlHome.trim().length() == 0) {
            log.warn("registerHandler urlHome can't be null or empty for className(\"" +
                               handlerClassName + "\") !");
            return 0;
        }
        String urlhome = urlHome.toLowerCase();
        if(!urlhome.startsWith("/")){
            log.warn("registerHandler urlHome("+urlhome+") must start with '/'  for className(\"" +
                    handlerClassName + "\") !");
            return 0;
        }
        // "/" and "//" leave no name after stripping; a two-character home such as "/x" passes.
        if(urlhome.length()==1 || (urlhome.length()==2&&urlhome.endsWith("/"))){
            log.warn("registerHandler urlHome("+urlhome+") format error for className(\"" +
                    handlerClassName + "\") !");
            return 0;
        }
        
        if(urlhome.endsWith("/")){
            urlhome = urlhome.substring(0, urlhome.length()-1);
        }

        return registerHandlerInner(urlhome, handlerClassName, clazz);
    }

    /**
     * 将注册类的public static方法列为Api
     * @param urlHome String
     * @param handlerClassName String
     * @param clazz Class
     * @return int
     */
    public static int registerHandlerInner(String urlHome,
                                      String handlerClassName,
                                      Class<?> clazz) throws Exception {
        if (clazz == null) {
            try {
                // A class that cannot be found returns 0 instead of throwing.
                clazz = classLoader.loadClass(handlerClassName);
            }
            catch (ClassNotFoundException ex1) {
                log.error("ApiManager register handlerClass(" + handlerClassName +
                                   ") error for urlHome :" + urlHome + " ! ");
                return 0;
            }
        }

        // urlHome must be non-null, because it is lowercased before the blank check below.
        String urlhome = urlHome.toLowerCase();



        Method[] methods = clazz.getDeclaredMethods();
        int count = 0;
        // Each rejected method is logged and skipped, so the count covers only qualifying methods.
        for (Method method : methods) {
            String methodName = method.getName();
            if ( (method.getModifiers() & Modifier.PUBLIC) == 0) {
                log.warn("Method(\"" + methodName +
                                   "\") is not a public method !");
                continue;
            }
            if ( (method.getModifiers() & Modifier.STATIC) == 0) {
                log.warn("Method(\"" + methodName +
                                   "\") is not a static method !");
                continue;
            }
            String returnTypeName = method.getReturnType().getName();
            if (!returnTypeName.equals("java.lang.String")) {
                log.warn("Method(\"" + methodName + "\") return type isn't String !");
                continue;
            }
            Class[] parameterTypes = method.getParameterTypes();
            if (parameterTypes.length != 1) {
                log.warn("Method(\"" + methodName +
                                   "\") number of parameters  != 1 !");
                continue;
            }
            if (!parameterTypes[0].getName().equals("java.lang.String")) {
                log.warn("Method(\"" + methodName + "\") parameter type isn't String !");
                continue;
            }
            // Example: home "/task" and method getAllTasks give the key "/task/getalltasks" and
            // the display path "/task/getAllTasks". Names differing only in case share a key, and
            // the later one in getDeclaredMethods order wins.
            String methodname = methodName.toLowerCase();
            if (urlHome == null || urlHome.trim().length() == 0) {
                apiUrlMethodMap.put(methodname, method);
                apiUrlMethodNameMap.put(methodname, methodName);
            } else {
                apiUrlMethodMap.put(urlhome + "/" + methodname, method);
                apiUrlMethodNameMap.put(urlhome + "/" + methodname, urlhome + "/" + methodName);
            }

            count++;
        }
        // A class with no qualifying method leaves this map untouched, so urlHomeExists stays
        // false for that home.
        if(count>0){
            apiUrlHomeClassNameMap.put(urlhome, handlerClassName);
        }
        return count;
    }


    /**
     * 客户端调用的api调用
     * @param req JSONObject
     * @return JSONObject
     */
    public static JSONObject invokeApi(JSONObject req) throws JSONException {
        if (!req.has("apiUrl")) {
            return createFailedRespJson("API Request format error ! " +
                                                                "not include apiUrl in request message!");
        }
        String apiUrl = req.getString("apiUrl");
        if (apiUrl == null || apiUrl.trim().length() == 0) {
            return createFailedRespJson("API Request format error ! " +
                    "apiUrl is blank !");
        }
        // Lowercasing makes the lookup case-insensitive, but a trailing slash or spaces still
        // miss.
        Method m = apiUrlMethodMap.get(apiUrl.toLowerCase());
        if (m == null) {
            return createFailedRespJson(
                                "API: " + apiUrl + " is not registered in server !");
        }
        // A missing "body" throws JSONException to the caller instead of producing a failed
        // response.
        String params = req.getString("body");

        try {
            // The receiver is null because only static methods are registered; a handler's
            // exception arrives wrapped, so the failure text shows the wrapper.
            String resp = (String) m.invoke(null, params);
            JSONObject respJson = new JSONObject();
            respJson.put("apiResultType", "success");
            respJson.put("body", resp);
            return respJson;
        }
        catch (Exception ex1) {
        	ex1.printStackTrace();
            return createFailedRespJson("API: " + apiUrl + " run failed ! ,Error: " +
                                        ex1);
        }

    }

    /**
     * 创建错误消息Json
     * @param msgBody String
     * @return JSONObject
     */
    private static JSONObject createFailedRespJson(String msgBody) throws
            JSONException {
        JSONObject resp = new JSONObject();
        resp.put("apiResultType", "failed");
        resp.put("body", msgBody);
        return resp;
    }
    public static List<String> getRegisterUrls() {
        // Sorted display paths keep the original method case; root handler methods appear as bare
        // names.
        List<String> urls = new ArrayList<String>(apiUrlMethodNameMap.values());
        Collections.sort(urls);
        return urls;
    }
    
    public static List<String> getRegUrlHomes() {
    	
    	List<String> urls = new ArrayList<String>(apiUrlHomeClassNameMap.keySet());
    	// Drops the empty home stored for the root handler.
    	urls.remove("");
        Collections.sort(urls);
        return urls;
	}
    
    public static String getRegClassByUrlHome(String urlHome){
    	// Keys are lowercased and have no trailing slash, so the argument must match that form;
    	// urlHomeExists uses the same lookup.
    	return apiUrlHomeClassNameMap.get(urlHome);
    }
    public static boolean urlHomeExists(String urlHome){
    	return (apiUrlHomeClassNameMap.get(urlHome)!=null);
    }

}

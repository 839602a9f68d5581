/*
 * Carries JSON messages between this executor and a set of controllers over socket queues. Each
 * public method picks a controller name, gets a JsonQueueClient for that controller's socket
 * server and a queue name built from the message kind, then reads or writes one JSON string.
 * Clients are kept in static HashMaps, one per message kind, so a controller's address is looked
 * up through DCUtil and IPConfigCache only the first time. A controller is chosen by a caller's
 * sequence modulo the list size, by task id hash, or by the shared SEQ counter for round robin.
 * Task statuses are built from task JSON and handed to TaskStatusSender instead of being written
 * here.
 */
package com.welrarix.gframe.executor.process.zk;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.welrarix.gframe.common.dc.DCFactory;
import com.welrarix.gframe.common.dc.DCUtil;
import com.welrarix.gframe.common.dc.util.IPConfigCache;
import com.welrarix.gframe.common.dc.vo.node.ControllerDataVO;
import com.welrarix.gframe.common.socketmq.client.JsonQueueClient;
import com.welrarix.gframe.common.socketmq.client.JsonQueueFactory;
import com.welrarix.gframe.executor.process.TaskStatusSender;
import com.welrarix.gframe.vo.TaskStatusVO;
import com.welrarix.gframe.vo.TaskVO;
import com.welrarix.gframe.vo.ThreadHeartTimeoutMsg;
import com.welrarix.gframe.vo.ThreadNumMsg;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>
 * Description:控制器管理类
 * </p>
 */
public class ZKControllerManager {
  private static Log                    log          = LogFactory.getFactory().getInstance(ZKControllerManager.class);

  /** 任务队列客户端缓存 **/
  private static final Map<String, JsonQueueClient> taskQueueMap      = new HashMap<String, JsonQueueClient>();

  /** 策略控制器状态队列客户端缓存 **/
  private static final Map<String, JsonQueueClient> statusQueueMap    = new HashMap<String, JsonQueueClient>();
  
  /** 容器线程数量通知队列客户端缓存 **/
  private static final Map<String, JsonQueueClient> threadNumQueueMap = new HashMap<String, JsonQueueClient>();
  
  /** 容器线程心跳停止队列客户端缓存 **/
  private static final Map<String, JsonQueueClient> heartBeatQueueMap = new HashMap<String, JsonQueueClient>();
  
  /** 容器json消息队列客户端缓存 **/
  private static final Map<String, JsonQueueClient> jsonMsgQueueMap = new HashMap<String, JsonQueueClient>();
  
  /** 发送请求序列号线程安全类 **/
  private static final AtomicLong      SEQ          = new AtomicLong();
  
  private static final String SEND_JSON_ERROR = "send json error";




  /**
   * Reads from the plain task queue, not the subprocess one.
   */
  public static String getTaskJson(long sequence) throws Exception{
	  return getTaskJson(sequence,false);
  }
  
  /**
   * Any exception is logged and turned into a null result, including the case where
   * getTaskJsonQueueClient returned null and readData fails.
   */
  public static String getTaskJson(long sequence, boolean isProcessTask) throws Exception {
    try {
    	JsonQueueClient client = getTaskJsonQueueClient(sequence, isProcessTask);
        String json = client.readData();
        return json;
    } catch (Exception e) {
    	log.error("获取任务异常",e);
        return null;
    }
  }
  
  /**
   * Writes to the controller that the same sequence selects; errors are logged and not rethrown.
   */
  public static void putTaskToController(long sequence, String taskJson, boolean isProcessTask) throws Exception {
    try {
      JsonQueueClient client = getTaskJsonQueueClient(sequence, isProcessTask);
      client.writeData(taskJson);
    } catch (Exception e) {
    	log.error("putTaskToController error taskJson = " + taskJson,e);
    }
  }
  
  /**
   * Chooses the controller by sequence modulo the list size, e.g. controllers [c1, c2, c3] and
   * sequence 7 give index 1, so c2. Returns null if any step fails, including a negative sequence,
   * which gives a negative index.
   */
  private static JsonQueueClient getTaskJsonQueueClient(long sequence, boolean isProcessTask) {
    JsonQueueClient client = null;
      try {
      DCUtil dcUtil = DCFactory.getDcUtil();
      List<String> names = getControllerNames(dcUtil);
      // names is never empty here, since getControllerNames throws rather than return an empty
      // list.
      int index = (int) (sequence % names.size());
      String name = names.get(index);
      
      // The "process" suffix keeps plain and subprocess clients for one controller apart in the
      // single taskQueueMap.
      String nameFlag = name;
      if(isProcessTask){
    	  nameFlag = nameFlag + "process";
      }
      
      if (taskQueueMap.containsKey(nameFlag)) {/** 缓存中获取客户端 **/
        client = taskQueueMap.get(nameFlag);
      } else {/** 缓存创建客户端 **/
        ControllerDataVO controllerData = dcUtil.getControllerData(name);
        String socketServerIp = IPConfigCache.getInstance().getIP(controllerData.getIp(),controllerData.getSocketServerPort(), 
        		controllerData.getId());
        int socketServerPort = controllerData.getSocketServerPort();
        JsonQueueFactory jsonQueueFactory = JsonQueueFactory.getInstance();
        if(isProcessTask){
        	// Subprocess tasks use queue TASK_SUBPROCESS_<controller>, others TASK_<controller>.
        	client = jsonQueueFactory.getQueueClient(socketServerIp, socketServerPort, "REMOTE://TASK_SUBPROCESS_" + name);
        }else{
        	client = jsonQueueFactory.getQueueClient(socketServerIp, socketServerPort, "REMOTE://TASK_" + name);
        }
        // A client is cached only after it was created without error, so a failed lookup is
        // retried on the next call.
        taskQueueMap.put(nameFlag, client);
      }
    } catch (Exception e) {
    	log.error("获取任务异常",e);
    }
    return client;
  }
  
  
  /**
   * 获取组任务
   */
  public static String getGroupTaskJson(long sequence, String groupName) throws Exception {
    // Delegates with isProcessTask false, so the plain group queue is read.
    return getGroupTaskJson(sequence, groupName, false);
  }
  
  
  /**
   * Same path as getTaskJson but over the group queue; failures give null.
   */
  public static String getGroupTaskJson(long sequence, String groupName, boolean isProcessTask) throws Exception {
    try {
        JsonQueueClient client = getGroupTaskJsonQueueClient(sequence, groupName, isProcessTask);
        String json = client.readData();
        return json;
    } catch (Exception e) {
    	log.error("获取任务异常",e);
        return null;
    }
  }
  
  
  /**
   * 把组任务返回控制器
   */
  public static void putGroupTaskToController(long sequence, String groupName, String taskJson, boolean isProcessTask) throws Exception {
    try {
      JsonQueueClient client = getGroupTaskJsonQueueClient(sequence, groupName, isProcessTask);
      client.writeData(taskJson);
    } catch (Exception e) {
    	log.error("putGroupTaskToController error taskJson = " + taskJson,e);
    }
  }
  
  /** 组任务队列客户端缓存 **/
  private static final Map<String, JsonQueueClient>   groupTaskQueueMap = new HashMap<String, JsonQueueClient>();
  /**
   * The remote queue name depends only on groupName, while the cache key also holds the controller
   * name, so each controller gets its own client for the same group.
   */
  private static JsonQueueClient getGroupTaskJsonQueueClient(long sequence, String groupName, boolean isProcessTask) {
    JsonQueueClient client = null;
      try {
      DCUtil dcUtil = DCFactory.getDcUtil();
      List<String> names = getControllerNames(dcUtil);
      int index = (int) (sequence % names.size());
      String name = names.get(index);
      
      // Key parts are joined with no separator, e.g. controller "c2", group "grpA", subprocess
      // gives "c2grpAprocess".
      String nameFlag = name + groupName;
      if(isProcessTask){
          nameFlag = nameFlag + "process";
      }
      
      if (groupTaskQueueMap.containsKey(nameFlag)) {/** 缓存中获取客户端 **/
          client = groupTaskQueueMap.get(nameFlag);
      } else {/** 缓存创建客户端 **/
        ControllerDataVO controllerData = dcUtil.getControllerData(name);
        String socketServerIp = IPConfigCache.getInstance().getIP(controllerData.getIp(),controllerData.getSocketServerPort(), 
        		controllerData.getId());
        int socketServerPort = controllerData.getSocketServerPort();
        JsonQueueFactory jsonQueueFactory = JsonQueueFactory.getInstance();
        if(isProcessTask){
        	client = jsonQueueFactory.getQueueClient(socketServerIp, socketServerPort, "REMOTE://GROUP_TASK_SUBPROCESS_" + groupName);
        }else{
        	client = jsonQueueFactory.getQueueClient(socketServerIp, socketServerPort, "REMOTE://GROUP_TASK_" + groupName);
        }
        groupTaskQueueMap.put(nameFlag, client);
      }
    } catch (Exception e) {
    	log.error("getGroupTaskJsonQueueClient error",e);
    }
    return client;
  }

  
  /**
   * A non-empty task id always maps to the same controller, so all statuses of one task reach one
   * controller while the list is unchanged; without an id the shared SEQ counter spreads them
   * round robin.
   */
  public static void sendStatus(TaskStatusVO status) throws Exception {
    DCUtil dcUtil = DCFactory.getDcUtil();
    List<String> names = getControllerNames(dcUtil);
    
    // 根据task_id选择控制器，task_id为空时轮询

    String taskId = status.getTaskid();
    int index = 0;
    
    if(taskId != null && ! "".equals(taskId)) {
    	 // hashCode may be negative and % keeps the sign, e.g. hash -7 with 3 controllers gives
    	 // -1.
    	 index = taskId.hashCode() % names.size();
    	
    } else {
    	log.warn("任务ID为空： [" + status.toJson() + "]");
    	index = (int) (SEQ.getAndIncrement() % names.size());
    }
    
    // Folds a negative index to its positive value, so -1 becomes 1, which stays within the list.
    index = Math.abs(index);
    
    String name = names.get(index);
    JsonQueueClient client = null;


    // statusQueueMap is keyed by the bare controller name, which lets getControllerNames reuse its
    // keys as a fallback list.
    if (statusQueueMap.containsKey(name)) {/** 缓存中获取客户端 **/
      client = statusQueueMap.get(name);
    } else {/** 缓存创建客户端 **/
      ControllerDataVO controllerData = dcUtil.getControllerData(name);
      String socketServerIp = IPConfigCache.getInstance().getIP(controllerData.getIp(),controllerData.getSocketServerPort(), 
    		  controllerData.getId());
      int socketServerPort = controllerData.getSocketServerPort();
      JsonQueueFactory jsonQueueFactory = JsonQueueFactory.getInstance();
      client = jsonQueueFactory.getQueueClient(socketServerIp, socketServerPort, "REMOTE://TASKSTATUS_" + name);
      statusQueueMap.put(name, client);
    }
    // Unlike the task read and write methods, a failure here reaches the caller.
    client.writeData(status.toJson());
  }


  // 发送容器threadNum通知
  public static void sendThreadNum(List<ThreadNumMsg> threadNumMsgList, long sequence) throws Exception {
    DCUtil dcUtil = DCFactory.getDcUtil();
    // Controller is picked round robin from the shared SEQ counter.
    String name = getBalancedController(dcUtil);

    JsonQueueClient client = null;
    if (threadNumQueueMap.containsKey(name)) {/** 缓存中获取客户端 **/
      client = threadNumQueueMap.get(name);
    } else {/** 缓存创建客户端 **/
      ControllerDataVO controllerData = dcUtil.getControllerData(name);
      String socketServerIp = IPConfigCache.getInstance().getIP(controllerData.getIp(),controllerData.getSocketServerPort(), 
    		  controllerData.getId());
      int socketServerPort = controllerData.getSocketServerPort();
      JsonQueueFactory jsonQueueFactory = JsonQueueFactory.getInstance();
      client = jsonQueueFactory.getQueueClient(socketServerIp, socketServerPort, "REMOTE://THREADNUM_" + name);
      threadNumQueueMap.put(name, client);
    }
    // The whole list is sent as one JSON array message.
    client.writeData(JSONArray.toJSONString(threadNumMsgList));
  }

  // 发送容器心跳停止消息
  public static void sendHeartBeat(ThreadHeartTimeoutMsg msg, long sequence) throws Exception {
    DCUtil dcUtil = DCFactory.getDcUtil();
    // Round robin choice, as in sendThreadNum, with clients cached in heartBeatQueueMap.
    String name = getBalancedController(dcUtil);

    JsonQueueClient client = null;
    if (heartBeatQueueMap.containsKey(name)) {/** 缓存中获取客户端 **/
      client = heartBeatQueueMap.get(name);
    } else {/** 缓存创建客户端 **/
      ControllerDataVO controllerData = dcUtil.getControllerData(name);
      String socketServerIp = IPConfigCache.getInstance().getIP(controllerData.getIp(),controllerData.getSocketServerPort(), 
    		  controllerData.getId());
      int socketServerPort = controllerData.getSocketServerPort();
      JsonQueueFactory jsonQueueFactory = JsonQueueFactory.getInstance();
      client = jsonQueueFactory.getQueueClient(socketServerIp, socketServerPort, "REMOTE://HEARTBEAT_" + name);
      heartBeatQueueMap.put(name, client);
    }
    client.writeData(JSON.toJSONString(msg));
  }

  /**
   * Reports that this executor has received the task: result 0 and a fixed description.
   */
  public static void sendTaskStatusOfTaskGetSucc(String json) throws Exception {
    TaskVO flowTask = new TaskVO();
    // 1.由JSON转成task对象
    flowTask.fromJson(json);
    // 2.发送task状态
    // 2.1根据taskvo填充TaskStatusVO的对应属性
    TaskStatusVO tv = new TaskStatusVO();
    tv.setTaskid(flowTask.getTask_id());
    tv.setFlow_ins_id(flowTask.getFlow_ins_id());
    tv.setResult(0);
    tv.setDescription("容器接收任务成功,等待执行");
    // In a subprocess this is the parent executor's node name.
    tv.setExcutor_id(ZKUtil.getCurrentNodeName());
    // 2.2该属性为容器发送状态的时间，不是container获取到task的时间
    tv.setUpdate_time(System.currentTimeMillis());
    // The task itself is attached as sub-flow info.
    tv.addSubFlowInfo(flowTask);

    // Policy type "standing" marks the flow as "active"; any other type, including null, gives
    // "execute".
    if("standing".equals(flowTask.getPolicyvo().getPolicy_type())){
        tv.setFlowType("active");
    }else{
        tv.setFlowType("execute");
    }

    // The status is queued in TaskStatusSender rather than written to a controller here.
    TaskStatusSender.addTaskStatus(tv);
    log.warn("send executor rec task [" + flowTask.getTask_id() + "] succ taskStatus");
  }


  /**
   * Same construction as sendTaskStatusOfTaskGetSucc, with result and description supplied by the
   * caller.
   */
  public static void sendTaskStatus(String json, int result, String description) throws Exception {
    TaskVO flowTask = new TaskVO();
    // 1.由JSON转成task对象
    flowTask.fromJson(json);
    // 2.发送task状态
    // 2.1根据taskvo填充TaskStatusVO的对应属性
    TaskStatusVO tv = new TaskStatusVO();
    tv.setTaskid(flowTask.getTask_id());
    tv.setFlow_ins_id(flowTask.getFlow_ins_id());
    tv.setResult(result);
    tv.setDescription(description);
    tv.setExcutor_id(ZKUtil.getCurrentNodeName());
    // 2.2该属性为容器发送状态的时间，不是container获取到task的时间
    tv.setUpdate_time(System.currentTimeMillis());
    tv.addSubFlowInfo(flowTask);

    if("standing".equals(flowTask.getPolicyvo().getPolicy_type())){
        tv.setFlowType("active");
    }else{
        tv.setFlowType("execute");
    }

    TaskStatusSender.addTaskStatus(tv);
    log.warn("send executor rec task [" + flowTask.getTask_id() + "] succ taskStatus");
  }
  
  /** 
   * 发送json字符串到对应队列，控制器轮询选择<br>
   * @param queueName 队列名<br>
   * @param msg 字符串
   */
  public static void sendJSON(String queueName, String msg) {
    try {
        DCUtil dcUtil = DCFactory.getDcUtil();
        log.debug("sendJSON, queueName: " + queueName + ", msg: " + msg);
        // Round robin choice, then the explicit-controller overload does the send.
        sendJSON(queueName, msg, getBalancedController(dcUtil));
    } catch (Exception e) {
        log.error(SEND_JSON_ERROR, e);
        // Failures reach the caller as IllegalStateException instead of a checked exception.
        throw new IllegalStateException(e);
    }
  }
  
  /** 
   * 发送json字符串到指定控制器的对应队列<br>
   * @param queueName 队列名
   * @param msg 字符串
   * @param controllerName controller名
   */
  public static void sendJSON(String queueName, String msg, String controllerName) {
    JsonQueueClient client = null;
    try {
    	log.info("send json to: " + controllerName);
		// Key combines queue and controller, e.g. "Q1@c2", so one queue name gets a separate
		// client per controller.
		String key = queueName + "@" + controllerName;
		if (jsonMsgQueueMap.containsKey(key)) {/** 缓存中获取客户端 **/
			client = jsonMsgQueueMap.get(key);
		} else {/** 缓存创建客户端 **/
			DCUtil dcUtil = DCFactory.getDcUtil();
			ControllerDataVO controllerData = dcUtil.getControllerData(controllerName);
			String socketServerIp = IPConfigCache.getInstance().getIP(controllerData.getIp(),controllerData.getSocketServerPort(), 
					controllerData.getId());
			int socketServerPort = controllerData.getSocketServerPort();
			JsonQueueFactory jsonQueueFactory = JsonQueueFactory.getInstance();
			// queueName is passed as given, with no prefix or controller suffix added.
			client = jsonQueueFactory.getQueueClient(socketServerIp, socketServerPort, queueName);
		    jsonMsgQueueMap.put(key, client);
		}
      client.writeData(msg);
    } catch (Exception e) {
    	log.error(SEND_JSON_ERROR, e);
    	throw new IllegalStateException(e);
    }
  }
  
  /**
   * SEQ is shared with sendStatus, so every send that uses it moves the rotation on, e.g. SEQ at 5
   * with 2 controllers gives index 1, then the next call gives 0.
   */
  private static String getBalancedController(DCUtil dcUtil) throws Exception {
	    // 负载均衡方式发送
	    List<String> names = getControllerNames(dcUtil);
	    int index = (int) (SEQ.getAndIncrement() % names.size());
	    return names.get(index);
  }
  
  // 获取控制器列表失败或为空时，从statusQueueMap中获取已缓存的控制器列表
  private static List<String> getControllerNames(DCUtil dcUtil) throws Exception {
    List<String> names = null;
    try {
      names = dcUtil.getControllerList();
      if (names == null || names.size() == 0) {
        if (statusQueueMap.size() <= 0) {
          throw new Exception("statusQueueMap size is 0");
        }
        // Fallback order follows HashMap key order, so a given sequence may map to another
        // controller than with the DCUtil list.
        names = new ArrayList<String>(statusQueueMap.keySet());
      }
    } catch (Exception e) {
      if (statusQueueMap.size() <= 0) {
        throw new Exception("statusQueueMap size is 0", e);
      }
      names = new ArrayList<String>(statusQueueMap.keySet());
    }
    return names;
  }


  

}

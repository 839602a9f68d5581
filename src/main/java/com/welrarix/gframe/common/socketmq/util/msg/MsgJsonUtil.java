/*
 * Builds and reads the JSON messages that the socket queue's server and clients exchange, with
 * every key and type value taken from MsgVar. Requests carry their kind under TYPE_REQ and
 * responses under TYPE_RESP. The two private helpers build the simple type-plus-info messages.
 * Each builder pairs with a reader: the read request with createReadResponse and
 * getMsgsFormReadResponse, and the write request with createWriteResponse, isWriteSuccess and
 * getWriteExpInfo. Builders that catch exceptions log them and return whatever was filled in,
 * while createReadResponse and the readers pass JSONException on to the caller.
 */
package com.welrarix.gframe.common.socketmq.util.msg;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 描    述: 采集系统消息队列服务器和客户端的对话，请求和响应的json格式包装类<br>
 */
public class MsgJsonUtil {
	/**
	 * Shared by every builder that catches an exception, so put failures are only logged and never
	 * reach the caller.
	 */
	private static Log log = LogFactory.getFactory().getInstance(MsgJsonUtil.class);
	
	
	/**
	 * description:创建一个默认1条消息的读请求
	 * @param queueName 请求读取的队列名称
	 * @return JSONObject 
	 */
	public JSONObject createReadRequestJson(String queueName){
		// Delegates with a count of 1, so the request always carries a readNum field.
		return createReadRequestJson(queueName,1);
	}
	
	
	/**
	 * description:创建读消息的请求json对象
	 * @param queueName 请求读取的队列名称
	 * @param num 请求读取的消息数量
	 * @return JSONObject 
	 */
	public JSONObject createReadRequestJson(String queueName,int num){
		JSONObject json = new JSONObject();
		// If a put throws, the keys after it are skipped and the partly filled object is still
		// returned.
		try {
			json.put(MsgVar.QUEUE_NAME,queueName);
			json.put(MsgVar.TYPE_REQ,MsgVar.TYPE_REQ_READ);
			json.put(MsgVar.MSG_NUM, num);
		} catch (Exception e) {
			log.error(e);
		}
		return json;
	}
	
	
	/**
	 * description:测试socket服务器是否能连接，发起请求方法
	 * @return JSONObject 
	 */
	public JSONObject createTestConnectRequestJson(){
		JSONObject json = new JSONObject();
		try {
			json.put(MsgVar.TYPE_REQ,MsgVar.TYPE_REQ_TEST_CONNECT);
		} catch (Exception e) {
			log.error(e);
		}
		return json;
	}
	/**
	 * description:测试socket服务器是否能连接响应请求方法
	 * @return JSONObject 
	 */
	public JSONObject createTestConnectResponse(){
		// Carries only a type and no info field.
		return createSimpleRequestJson(MsgVar.TYPE_RESP_TEST_CONNECT,null);
	}
	
	
	/**
	 * description:创建读消息的响应json对象
	 * @param msgs 读到的消息队列，如果没有可读的，为空，或者null
	 * @return JSONObject 
	 */
	public JSONObject createReadResponse(List<String> msgs) throws JSONException{
		JSONObject json = new JSONObject();
		JSONArray jsonArray = new JSONArray();
		// A null list and an empty list both produce an empty array, so the msgs key is always
		// present. For example, ["a","b"] gives {"msgs":["a","b"]}.
		if(msgs!=null){
			for(String msg:msgs){
				jsonArray.put(msg);
			}
		}
		json.put(MsgVar.MSGS,jsonArray);
		return json;
	}
	
	
	/**
	 * description:获得读消息的响应json对象中的消息数组
	 * @param json 包含数组消息的json对象
	 * @return List<String>  数组消息
	 * @throws JSONException 
	 */
	public List<String> getMsgsFormReadResponse(JSONObject json) throws JSONException{
		List<String> msgs = new ArrayList<String>();
		// A missing msgs key gives an empty list rather than null, so callers can iterate the
		// result without a check.
		if(json.has(MsgVar.MSGS)){
			JSONArray jsonarray = json.getJSONArray(MsgVar.MSGS);
			for(int i=0;i<jsonarray.length();i++){
				msgs.add(jsonarray.getString(i));
			}
			return msgs;
		}else{
			return msgs;
		}
	}
	
	
	/**
	 * description:创建写消息的请求json对象
	 * @param msg 请求写入的消息
	 * @param queueName 请求写入的队列名称，
	 * @return JSONObject 
	 */
	public JSONObject createWriteRequestJson(String msg,String queueName){
		JSONObject json = new JSONObject();
		try {
			json.put(MsgVar.MSG,msg);
			json.put(MsgVar.QUEUE_NAME,queueName);
			json.put(MsgVar.TYPE_REQ,MsgVar.TYPE_REQ_WRITE);
		} catch (Exception e) {
			log.error(e);
		}
		return json;
	}
	
	
	/**
	 * description:创建写消息的响应json对象,异常描述为空说明写成功，不为空说明写失败
	 * @param exceptionStr 写入时的异常描述，如果为null说明没有exp
	 * @return JSONObject 
	 */
	public JSONObject createWriteResponse(String exceptionStr) {
		// Only null counts as success. Any non-null string, including an empty one, produces a
		// write-fail response that carries the text as info.
		if(exceptionStr!=null){
			return createSimpleResponseJson(MsgVar.TYPE_RESP_WRITE_FAIL,exceptionStr);
		}else{
			return createSimpleResponseJson(MsgVar.TYPE_RESP_WRITE_SUC,null);
		}
	}
	
	
	/**
	 * description:获得写消息的响应json对象中的写消息是否成功
	 * @param json 消息响应json包
	 * @return boolean 如果为null说明没有type字段
	 * @throws JSONException 
	 */
	public Boolean isWriteSuccess(JSONObject json) throws JSONException{
		// Returns a three-state Boolean: true only for the exact write-success type, false for any
		// other type such as write fail, and null when responseType is absent. Callers must check
		// for null before unboxing it to boolean.
		if(json.has(MsgVar.TYPE_RESP)){
			String retType = json.getString(MsgVar.TYPE_RESP);
			if(retType.equals(MsgVar.TYPE_RESP_WRITE_SUC)){
				return true;
			}else{
				return false;
			}
		}else{
			return null;
		}	
	}
	
	
	/**
	 * description:获得写消息的响应json对象中的写消息的异常描述
	 * @param json 消息响应json包
	 * @return String 如果为空字符串说明没有异常描述
	 * @throws JSONException 
	 */
	public String getWriteExpInfo(JSONObject json) throws JSONException{
		// The info field is read whatever the response type is, so it only means a write error
		// when isWriteSuccess returned false.
		if(json.has(MsgVar.SIMPLE_INFO)){
			String retStr = json.getString(MsgVar.SIMPLE_INFO);
			return retStr;
		}else{
			return "";
		}	
	}
	
	
	/**
	 * description:创建注册请求，附带当前线程名称
	 * @return JSONObject 
	 */
	public JSONObject createRegistRequestJson(){
		// The name comes from whichever thread calls this method, so the same instance sends
		// different info from different threads.
		return createSimpleRequestJson(MsgVar.TYPE_REQ_REGIST,Thread.currentThread().getName());
	}
	
	
	/**
	 * description:创建注册请求反馈
	 * @return JSONObject 
	 */
	public JSONObject createRegistResponse(){
		return createSimpleResponseJson(MsgVar.TYPE_RESP_REGIST_SUC,null);
	}
	
	
	/**
	 * description:获得注册结果
	 * @param json 消息响应json包
	 * @return Boolean 如果为null说明没有type字段
	 * @throws JSONException 
	 */
	public Boolean isRegistSuccess(JSONObject json) throws JSONException{
		// Uses the same three-state rule as isWriteSuccess, but matches only the regist-success
		// type.
		if(json.has(MsgVar.TYPE_RESP)){
			String retType = json.getString(MsgVar.TYPE_RESP);
			if(retType.equals(MsgVar.TYPE_RESP_REGIST_SUC)){
				return true;
			}else{
				return false;
			}
		}else{
			return null;
		}	
	}
	
	
	/**
	 * description:创建关闭下层线程请求
	 * @return JSONObject 
	 */
	public JSONObject createCloseRequest(){
		return createSimpleRequestJson(MsgVar.TYPE_REQ_CLOSE,null);
	}
	
	
	/**
	 * description:创建关闭下层线程请求反馈
	 * @return JSONObject 
	 */
	public JSONObject createCloseResponse(){
		return createSimpleResponseJson(MsgVar.TYPE_RESP_CLOSE_SUC,null);
	}
	
	
	/**
	 * description:创建关闭下层线程请求反馈(异常)
	 * @return JSONObject 
	 */
	public JSONObject createCloseResponseExp(String expStr){
		// Uses the same response type as createCloseResponse, so the two can only be told apart by
		// whether an info field is present.
		return createSimpleResponseJson(MsgVar.TYPE_RESP_CLOSE_SUC,expStr);
	}
	
	
	/**
	 * description:创建一个简单的json请求，只有请求类型和可选的简单内容
	 * @return JSONObject 
	 */
	private JSONObject createSimpleRequestJson(String typeName,String simpleMsgStr) {
		JSONObject json = new JSONObject();
		try {
			json.put(MsgVar.TYPE_REQ,typeName);
			// When the message is null, the info key is left out entirely, so readers that test
			// has(SIMPLE_INFO) see it as absent.
			if(simpleMsgStr!=null){
				json.put(MsgVar.SIMPLE_INFO, simpleMsgStr);
			}
		} catch (Exception e) {
			log.error(e);
		}
		return json;
	}
	
	
	/**
	 * description:创建一个简单的json响应，只有响应类型和可选的简单内容
	 * @return JSONObject 
	 */
	private JSONObject createSimpleResponseJson(String typeName,String simpleMsgStr) {
		// Mirrors createSimpleRequestJson but stores the type under TYPE_RESP, which
		// isWriteSuccess and isRegistSuccess read.
		JSONObject json = new JSONObject();
		try {
			json.put(MsgVar.TYPE_RESP,typeName);
			if(simpleMsgStr!=null){
				json.put(MsgVar.SIMPLE_INFO, simpleMsgStr);
			}
		} catch (Exception e) {
			log.error(e);
		}
		return json;
	}
}

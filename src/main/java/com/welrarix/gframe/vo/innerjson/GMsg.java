/*
 * Base for messages carried as JSON text, each with an id and a map from level number to type
 * name, where level 1 is set at construction. getJSONStr writes the id, the type map and whatever
 * the subclass returns from getContentMap; setJSONStr parses the same shape and hands the contents
 * back through setContentMap. Subclasses therefore only translate their own fields to and from a
 * string map. Reading does not clear earlier type levels; it only overwrites the keys it finds.
 */
package com.welrarix.gframe.vo.innerjson;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class GMsg implements Serializable {
	
	private static final long serialVersionUID = -3658956065318834756L;

	private String id;

	/**
	 * 消息的各级别类型，key为级别号
	 */
	private Map<Integer, String> msgType = new HashMap<Integer, String>();
	
	/**
	 * 
	 * @param msgType
	 * 			消息类型
	 * id会自动生成
	 */
	public GMsg(String msgType) {
		// The generated id is "gmsg_" plus the JVM nanosecond timer, so ids differ only as far as
		// that timer value differs between calls.
		this("gmsg_"+System.nanoTime(), msgType);
	}
	
	/**
	 * @param id 消息id
	 * @param msgType
	 * 			消息类型
	 */
	public GMsg(String id, String msgType) {
		// Level 1 is the top-level type that getLelvelType reads; deeper levels are added with
		// setChildLevelType.
		this.msgType.put(1, msgType);
		this.id = id;
	}
	
	
	/**
	 * @return id
	 */
	public final String getId() {
		return id;
	}

	/**
	 * 设置消息的子级别类型
	 * @param levelNo
	 * @param levelType
	 */
	public final void setChildLevelType(Integer levelNo, String levelType){
		msgType.put(levelNo, levelType);
	}
	
	/**
	 * 获取消息的子级别类型
	 * @param levelNo
	 * @return
	 */
	public final String getLevelType(Integer levelNo){
		return msgType.get(levelNo);
	}
	/**
	 * 获取消息的顶级别类型
	 * @return
	 */
	public String getLelvelType(){
		return getLevelType(1);
	}
	/**
	 * 内部方法，获取类别信息
	 */
	public final Map<Integer, String> getAllType() {
		// Returns the live map, so a caller's changes alter this message's types.
		return msgType;
	}
	
	/**
	 * 内部方法，获取内容信息
	 */
	public abstract Map<String, String> getContentMap();
	/**
	 * 内部方法，设置内容信息
	 */
	public abstract void setContentMap(Map<String, String> map);
	
	
	/**
	 * 获取描述消息的json字符串
	 * @return json字符串
	 * @throws JSONException 
	 */
	public final String getJSONStr() throws JSONException {
		
		JSONObject json = new JSONObject();
		json.put("id", this.id);
		
		
		JSONObject msgTypeJson = new JSONObject();
		for(Integer key: msgType.keySet()) {
			// Integer keys become JSON member names, for example level 1 becomes "1"; setJSONStr
			// turns them back with Integer.valueOf.
			msgTypeJson.put(key+"", msgType.get(key));
		}
		json.put("msgType", msgTypeJson);
		// content
		Map<String, String> contentMap = getContentMap();
		// A null content map leaves the contents member out, and setJSONStr then skips
		// setContentMap.
		if(contentMap!=null) {
			JSONObject contentJson = new JSONObject();
			for(String key : contentMap.keySet()) {
				// org.json drops a member that is put with a null value, so null content fields do
				// not appear in the output.
				contentJson.put(key, contentMap.get(key));
			}
			json.put("contents", contentJson);
		}
		
		
		return json.toString();
	}
	
	/**
	 * 使用标准的json字符串构建消息对象
	 * @param jsonStr
	 * @throws JSONException
	 */
	public final void setJSONStr(String jsonStr) throws JSONException {
		JSONObject json = new JSONObject(jsonStr);
		

		// getString throws JSONException when id is absent.
		this.id = json.getString("id");

		
		JSONObject msgTypeJson = (JSONObject)json.get("msgType");
		Iterator<String> msgTypekeys = msgTypeJson.keys();
		if(msgType == null) {
			msgType = new HashMap<Integer, String>();
		}
		
		while(msgTypekeys.hasNext()) {
			String key = msgTypekeys.next();
			String value = msgTypeJson.getString(key);
			// A key that is not a decimal integer makes Integer.valueOf throw
			// NumberFormatException.
			msgType.put(Integer.valueOf(key), value);
		}
		

		// content
		if(json.has("contents")) {
			// A fresh map is built and handed over whole, so the subclass decides what to do with
			// keys missing from the JSON.
			Map<String, String> contentMap = new HashMap<String, String>();
			JSONObject contentsJson = (JSONObject)json.get("contents");

			Iterator<String> contentsKeys = contentsJson.keys();
			while(contentsKeys.hasNext()) {
				String key = contentsKeys.next();
				String value = contentsJson.getString(key);
				contentMap.put(key, value);
			}

			this.setContentMap(contentMap);
		}
	}
	
	
}

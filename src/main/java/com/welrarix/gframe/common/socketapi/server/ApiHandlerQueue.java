package com.welrarix.gframe.common.socketapi.server;

import com.welrarix.gframe.common.socketmq.data.StrDataStore;
import com.welrarix.gframe.common.socketmq.data.StrQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 本节点socket队列：/queue 下的接口，参数为队列名
 */
public class ApiHandlerQueue {

	/** 队列名 -> 队列信息json文本 {"count":消息数,"size":字节数} */
	public static String getQueueInfos(String params) throws JSONException {
		StrDataStore store = StrDataStore.getInstance();
		JSONObject json = new JSONObject();
		for (String name : store.getQueueNames()) {
			StrQueue queue = store.getQueue(name);
			if (queue != null) {
				JSONObject info = new JSONObject();
				info.put("count", queue.getStrCount());
				info.put("size", queue.getQueueSize());
				json.put(name, info.toString());
			}
		}
		return json.toString();
	}

	/** 队列中的全部消息（不取出），先到的在前，json数组 */
	public static String getAllMsgs(String queueName) {
		StrQueue queue = StrDataStore.getInstance().getQueue(queueName);
		return queue == null ? "[]" : new JSONArray(queue.probeGetAll()).toString();
	}

	/** 最早的消息（不取出），没有时为空串 */
	public static String getHeadMsg(String queueName) {
		StrQueue queue = StrDataStore.getInstance().getQueue(queueName);
		String msg = queue == null ? null : queue.probeGetHead();
		return msg == null ? "" : msg;
	}

	/** 最新的消息（不取出），没有时为空串 */
	public static String getTailMsg(String queueName) {
		StrQueue queue = StrDataStore.getInstance().getQueue(queueName);
		String msg = queue == null ? null : queue.probeGetTail();
		return msg == null ? "" : msg;
	}

	/** 删除没有消息的队列，返回删除的个数 */
	public static String dropGarbageQueues(String params) {
		StrDataStore store = StrDataStore.getInstance();
		int num = 0;
		for (String name : store.getQueueNames()) {
			if (store.getsize(name) == 0) {
				store.clear(name);
				num++;
			}
		}
		return String.valueOf(num);
	}
}

package com.welrarix.gframe.common.socketapi.server;

import com.welrarix.gframe.common.channel.ChannelFactory;
import com.welrarix.gframe.common.channel.DataChannel;
import com.welrarix.gframe.common.channel.local.NativeChannel;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 本节点数据通道：/channel 下的接口
 */
public class ApiHandlerChannel {

	/** 本地通道名 -> 通道中的数据条数 */
	public static String getNativeChannels(String params) throws JSONException {
		JSONObject json = new JSONObject();
		for (Map.Entry<String, DataChannel> e : ChannelFactory.getChannelMap().entrySet()) {
			if (e.getValue() instanceof NativeChannel) {
				json.put(e.getKey(), e.getValue().size());
			}
		}
		return json.toString();
	}
}

/*
 * Keeps one data channel per url in a static, process-wide map and builds it lazily from the url's
 * prefix: "native" gives an in-memory NativeChannel and "remote" gives a GrameMQChannel. Both
 * connect methods are synchronized, so two threads asking for the same new url get the same
 * instance. disConnect only drops the map entry. getChannel and getChannelMap read the map without
 * locking.
 */
package com.welrarix.gframe.common.channel;

import com.welrarix.gframe.common.channel.local.NativeChannel;
import com.welrarix.gframe.common.channel.remote.GrameMQChannel;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * <p>
 * Description: 通道工厂类
 * </p>
 */
public class ChannelFactory {
    // 连接池
    private static Map<String, DataChannel> conMap = new ConcurrentHashMap<String, DataChannel>();

    /**
     * Private so the class is used only through its static methods.
     */
    private ChannelFactory() {}

    /**
     * 按url前缀（native/remote）创建连接通道，已存在时直接返回
     * @param url 通道地址
     * @return DataChannel 连接通道
     */
    public synchronized static DataChannel connect(String url) {
        // The url is both the map key and the channel's name.
        DataChannel channel = null;
        
        if (conMap.get(url) != null) {// 存在
            channel = (DataChannel) conMap.get(url);
        }
        else {
        	// The url must contain a colon; otherwise indexOf gives -1 and substring throws. The
        	// text before the first colon picks the type, ignoring case, so "Native:orders" gives
        	// a NativeChannel.
        	String channelType = url.substring(0, url.indexOf(":"));
        	
            if (channelType.equalsIgnoreCase("native")) {
                channel = new NativeChannel<Object>(url);
            } else if (channelType.equalsIgnoreCase("remote")) {
                channel = new GrameMQChannel<Object>(url);
            } 
            conMap.put(url, channel);
        }

        return channel;
    }
    /**
     * 按url前缀创建连接通道，远程通道使用指定的服务器地址和端口
     * @param url 通道地址
     * @param ip 服务器地址
     * @param port 端口号
     * @return DataChannel 连接通道
     */
    public synchronized static DataChannel connect(String url,String ip,int port) {
    	DataChannel channel = null;
    	
    	// A cached channel is returned as is, even if it was first built with a different ip and
    	// port.
    	if (conMap.get(url) != null) {// 存在
    		channel = (DataChannel) conMap.get(url);
    	}
    	else {
    		String channelType = url.substring(0, url.indexOf(":"));
    		
    		if (channelType.equalsIgnoreCase("native")) {
    			channel = new NativeChannel<Object>(url);
    		} else if (channelType.equalsIgnoreCase("remote")) {
    			// Unlike the one-argument connect, the server address comes from the caller
    			// instead of the node's controller configuration.
    			channel = new GrameMQChannel<Object>(url,ip,port);
    		} 
    		conMap.put(url, channel);
    	}
    	
    	return channel;
    }
    
    /**
     * Removes the entry under the channel's name. Both channel types here are built with the url
     * as their name, so this clears the key connect stored.
     */
    public synchronized static void disConnect(DataChannel channel) {
        if (channel == null) {
            return;
        }
        conMap.remove(channel.getName());
    }

    public static DataChannel getChannel(String url) {
        DataChannel channel = null;
        channel = (DataChannel) conMap.get(url);
        return channel;
    }

    /**
     * Returns the live map itself, so callers see and can change the factory's state.
     */
    public static Map<String, DataChannel> getChannelMap() {
        return conMap;
    }
}

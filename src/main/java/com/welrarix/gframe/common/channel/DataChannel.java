package com.welrarix.gframe.common.channel;

/**
 * 数据通道：按名称区分，本地通道为内存队列，远程通道经消息服务
 */
public abstract class DataChannel<E> {
	private final String name;

	public DataChannel(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public abstract E readData();

	public abstract boolean writeData(E data);

	public abstract boolean isReadable();

	public abstract boolean isWritable();

	public abstract int size();

	public abstract void removeAllData();
}

/*
 * Holds the XML, class name and element name that a consumer is parsed with, identified by
 * consumer name. A version counts how often those values were replaced. A read-write lock guards
 * the fields, so updateConsumerInfo swaps all three values and bumps the version as one step while
 * getters may read concurrently. Equality is by consumer name only, which lets DataIDInfo find and
 * replace an entry in its list.
 */
package com.welrarix.gframe.extend.nds.cache.vo;

import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * 保存协议相关信息的对象，主要用于为Consumer解析使用。
 */
public class ConsumerInfo {
	/**
	 * consumer名称
	 */
	private String consumerName;
	/**
	 * 协议xml文件内容
	 */
	private String xml;
	/**
	 * 需要解析的bean名称
	 */
	private String className;
	/**
	 * 需要解析的element名称
	 */
	private String elementName;
	/**
	 * 对应数据的版本号
	 */
	private long version;
	/**
	 * Shared by all getters as readers and by updateConsumerInfo as the only writer.
	 */
	private ReadWriteLock lock = new ReentrantReadWriteLock();
	
	/**
	 * 构造ConsumerInfo
	 */
	public ConsumerInfo(String consumerName, String xml, String className,
			String elementName) {
		super();
		this.consumerName = consumerName;
		this.xml = xml;
		this.className = className;
		this.elementName = elementName;
		// A new object starts at version 0, and the first update makes it 1.
		this.version = 0;
	}
	
	/**
	 * 通过新的协议更新当前对象中的相关信息，同时更新其版本号
	 */
	public void updateConsumerInfo(ConsumerInfo newConsumerInfo){
		// The name is not taken from the new object, so an entry keeps its identity across
		// updates.
		lock.writeLock().lock();
		try{
			this.xml = newConsumerInfo.getXml();
			this.className = newConsumerInfo.getClassName();
			this.elementName = newConsumerInfo.getElementName();
			//每更新一次，其版本号加1
			this.version++;
		}finally{
			lock.writeLock().unlock();
		}
	}
	
	/**
	 * 获取consumer名称
	 */
	public String getConsumerName() {
		lock.readLock().lock();
		try{
			return consumerName;
		}finally{
			lock.readLock().unlock();
		}
	}
	
	/**
	 * 获取xml文件
	 */
	public String getXml() {
		lock.readLock().lock();
		try{
			return new String(xml);
		}finally{
			lock.readLock().unlock();
		}
	}
	
	/**
	 * 获取bean名称
	 */
	public String getClassName() {
		lock.readLock().lock();
		try{
			return className;
		}finally{
			lock.readLock().unlock();
		}
	}
	
	/**
	 * 获取logic版本号
	 */
	public Long getVersion(){
		lock.readLock().lock();
		try{
			return version;
		}finally{
			lock.readLock().unlock();
		}
	}
	
	/**
	 * 获取element名称
	 */
	public String getElementName() {
		lock.readLock().lock();
		try{
			return elementName;
		}finally{
			lock.readLock().unlock();
		}
	}
	
	/**
	 * 重新定义ConsumerInfo对象的相等方式，在这个对象中，只使用Consumer名称做唯一性判断
	 * （consumerName一定会存在，所以这里没有做非空判断）
	 */
	@Override
	public boolean equals(Object obj){
		if(obj instanceof ConsumerInfo){
			ConsumerInfo consumerInfo = (ConsumerInfo) obj;
			return this.consumerName.equals(consumerInfo.getConsumerName());
		}
		return false;
	}

	@Override
	public String toString() {
		return "ConsumerInfo [consumerName=" + consumerName + ", xml=" + xml
				+ ", className=" + className + ", elementName=" + elementName 
				+ ", version=" + version + "]";
	}
	
}

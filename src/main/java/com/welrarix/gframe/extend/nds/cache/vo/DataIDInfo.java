/*
 * Represents one DataID with its list of ConsumerInfo objects and a name-keyed index over the same
 * objects, so lookups by name need no scan of the list. addConsumer and removeConsumerByName edit
 * the list and the index together under consumerLock and raise the version by one each time.
 * updateConsumers reads a map of consumer name to change type and routes each entry to those
 * methods, taking new consumer data from a second DataIDInfo. getConsumers hands out a copy of the
 * list, so callers can iterate while changes go on.
 */
package com.welrarix.gframe.extend.nds.cache.vo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 缓存的DataID对象
 */
public class DataIDInfo {
	private static final Log log = LogFactory.getFactory().getInstance(DataIDInfo.class);
	/**
	 * DataID名称
	 */
	private String dataID;
	/**
	 * Consumer信息列表
	 */
	private List<ConsumerInfo> consumers;
	/**
	 * 使用单独的hashmap为Consumer创建一个索引
	 */
	private Map<String, ConsumerInfo> consumerIndex;
	/**
	 * 此对象的逻辑版本号
	 * 当Consumer列表发生变化时，其版本号需要递增
	 */
	private long version;
	/**
	 * 修改Consumer列表及索引时使用的同步锁
	 */
	private Object consumerLock;
	
	/**
	 * 构造函数
	 */
	public DataIDInfo(String dataID, List<ConsumerInfo> consumers) {
		super();
		this.dataID = dataID;
		// The list passed in is kept as the same object, and later changes edit it in place.
		this.consumers = consumers;
		//创建一个空的索引
		this.consumerIndex = new HashMap<String, ConsumerInfo>();
		//遍历Consumer列表，创建每个Consumer的索引
		for(ConsumerInfo consumer : consumers){
			// If two consumers share a name, the index keeps the later one while the list keeps
			// both.
			consumerIndex.put(consumer.getConsumerName(), consumer);
		}
		version = 0;
		consumerLock = new Object();
	}
	
	/**
	 * 增加一个Consumer信息
	 */
	public void addConsumer(ConsumerInfo consumer){
		synchronized (consumerLock) {
			String consumerName = consumer.getConsumerName();
			//首先删除索引中可能存在的已添加的对象
			ConsumerInfo consumerRm = consumerIndex.remove(consumerName);
			if(consumerRm != null)
				consumers.remove(consumerRm);
			consumers.add(consumer);
			//添加索引
			consumerIndex.put(consumer.getConsumerName(), consumer);
			//版本号递增
			version ++;
		}
	}
	
	/**
	 * 通过Consumer名称删除Consumer
	 */
	public void removeConsumerByName(String consumerName){
		synchronized (consumerLock) {
			// The version rises even when no consumer had that name.
			ConsumerInfo consumer = consumerIndex.remove(consumerName);
			consumers.remove(consumer);
			//版本号递增
			version ++;
		}
	}
	
	/**
	 * 通过Consumer名称返回Consumer对象
	 */
	public ConsumerInfo getConsumerByName(String consumerName){
		synchronized (consumerLock) {
			return consumerIndex.get(consumerName);
		}
	}

	/**
	 * 获取Consumer列表
	 */
	public List<ConsumerInfo> getConsumers() {
		// The copy is made under the lock, so it reflects the list at one consistent moment.
		List<ConsumerInfo> tmpConsumers = new ArrayList<ConsumerInfo>();
		synchronized (consumerLock) {
			tmpConsumers.addAll(consumers);
		}
		return tmpConsumers;
	}
	
	/**
	 * 通过新的DataIDInfo和Consumer变化列表，更新此对象
	 * @param newDatainfo
	 * @param cumsumerChange
	 */
	public void updateConsumers(DataIDInfo newDatainfo, Map<String, String> cumsumerChange){
		// Change types other than delete and add are treated as updates.
		for(String changeConsumerName : cumsumerChange.keySet()){
			String changeType = cumsumerChange.get(changeConsumerName);
			if("delete".equals(changeType)){
				log.info("remove consumer " + changeConsumerName + " form " + newDatainfo.getDataID());
				//如果是删除，则删除指定的Consumer
				this.removeConsumerByName(changeConsumerName);
			}else if("add".equals(changeType)){
				log.info("add consumer " + changeConsumerName + " to " + newDatainfo.getDataID());
				//如果是增加，则在Consumer列表中增加指定Consumer
				this.addConsumer(newDatainfo.getConsumerByName(changeConsumerName));
			}else{
				log.info("update consumer " + changeConsumerName + " form " + newDatainfo.getDataID());
				//如果是更新，则首先获取原始Consumer和新的Consumer，更新原始Cosumer，在将其加入DataIDInfo中
				ConsumerInfo tmpConsumerInfo = this.getConsumerByName(changeConsumerName);
				ConsumerInfo newConsumerInfo = newDatainfo.getConsumerByName(changeConsumerName);
				// The existing object is updated in place and then passed to addConsumer. That
				// call swaps the object for itself in the list and the index, and bumps this
				// object's version.
				tmpConsumerInfo.updateConsumerInfo(newConsumerInfo);
				//更新到缓存中
				this.addConsumer(tmpConsumerInfo);
			}
		}
	}
	
	/**
	 * 获取此对象的版本号
	 */
	public long getVersion(){
		return this.version;
	}
	
	/**
	 * 获取DataID
	 */
	public String getDataID() {
		return dataID;
	}

	/**
     * 清理对象，释放内存所用
     */
    public void clean(){
    	if(consumers != null){
    		consumers.clear();
    		consumers = null;
    	}
    	if(consumerIndex != null){
    		consumerIndex.clear();
    		consumerIndex = null;
    	}
    }

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer("DataIDInfo [dataID=" + dataID
				+ ", version=" + version + "]\n");
		for(ConsumerInfo consumer : consumers){
			sb.append(consumer.getConsumerName());
			sb.append("(");
			sb.append(consumer.getElementName());
			sb.append("-");
			sb.append(consumer.getClassName());
			sb.append(")\n");
			if(log.isDebugEnabled()){
				sb.append(consumer.getXml());
			}
		}
		return sb.toString();
	}
	
}

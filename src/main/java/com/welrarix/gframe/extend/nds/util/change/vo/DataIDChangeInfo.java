/*
 * Holds the change record for one data ID: its name, an overall change type, and a map from each
 * affected consumer to that consumer's own change type. The map is filled one entry at a time or
 * merged in bulk, and toString prints all of it for logging.
 */
package com.welrarix.gframe.extend.nds.util.change.vo;

import java.util.HashMap;
import java.util.Map;

/**
 * @description 记录某个dataID对象发生变化时
 */
public class DataIDChangeInfo {
	
	private String dataIDName;
	private String changeType;
	//发生变化的消费者（key）以及变化类型（value）
	private Map<String,String> consumerChange = new HashMap<String,String>();
	
	public String getDataIDName() {
		return dataIDName;
	}
	public void setDataIDName(String dataIDName) {
		this.dataIDName = dataIDName;
	}
	public String getChangeType() {
		return changeType;
	}
	public void setChangeType(String changeType) {
		this.changeType = changeType;
	}
	public Map<String,String> getConsumerChange() {
		return consumerChange;
	}
	/**
	 * Puts one consumer entry. A consumer that is already present has its change type overwritten,
	 * so each consumer keeps only its latest change.
	 */
	public void setConsumerChange(String consumer, String changeType) {
		this.consumerChange.put(consumer, changeType);
	}
	/**
	 * Merges into the existing map rather than replacing it, so earlier entries survive unless the
	 * incoming map has the same consumer key.
	 */
	public void setConsumerChanges(Map<String,String> consumerChange) {
		this.consumerChange.putAll(consumerChange);
	}
	@Override
	public String toString() {
		return "DataIDChangeInfo [dataIDName=" + dataIDName + ", changeType=" + changeType + ", consumerChange="
				+ consumerChange + "]";
	}
	
	

}

/*
 * Pairs a connection name with a consumer name; the no-argument constructor leaves both null, to
 * be filled through the setters.
 */
package com.welrarix.gframe.extend.nds.util.vo;

/**
 * @description 消费者的数据结构，用于NDS消费者监控
 */
public class ConsumerVO {
	
	private String connectName;
	
	private String consumerName;
	
	public ConsumerVO(String connectName,String consumerName){
		this.connectName = connectName;
		this.consumerName = consumerName;
	}

	public ConsumerVO(){
		
	}
	
	public String getConnectName() {
		return connectName;
	}

	public void setConnectName(String connectName) {
		this.connectName = connectName;
	}

	public String getConsumerName() {
		return consumerName;
	}

	public void setConsumerName(String consumerName) {
		this.consumerName = consumerName;
	}
	
	

}

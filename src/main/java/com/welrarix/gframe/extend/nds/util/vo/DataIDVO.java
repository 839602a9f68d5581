package com.welrarix.gframe.extend.nds.util.vo;

import java.util.ArrayList;
import java.util.List;

/**
 * A data label and the consumers that take it.
 */
public class DataIDVO {
	private String dataID;
	private List<String> consumerNames = new ArrayList<String>();

	public DataIDVO(String dataID) {
		this.dataID = dataID;
	}

	public String getDataID() {
		return dataID;
	}

	public List<String> getConsumerNames() {
		return consumerNames;
	}

	/** Adds one consumer of this label. */
	public void setConsumerName(String consumerName) {
		consumerNames.add(consumerName);
	}
}

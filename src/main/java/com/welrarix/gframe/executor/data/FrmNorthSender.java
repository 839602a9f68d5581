/*
 * Registers NorthSender objects by name in a HashMap; setting a name again replaces its sender,
 * and an unknown name returns null. It reports type code 0, and clear keeps the senders.
 */
package com.welrarix.gframe.executor.data;

import com.welrarix.gframe.executor.data.sender.NorthSender;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class FrmNorthSender extends FrmDataObjBase implements Serializable{
	
	private Map<String,NorthSender> senderMap = new HashMap<String, NorthSender>();
	
	public void setNorthSender(String name,NorthSender sender){
		senderMap.put(name, sender);
	}
	
	public NorthSender getNorthSender(String name) {
		return senderMap.get(name);
	}

	@Override
	public void clear() {
		
	}

	@Override
	public int getDataType() {
		return 0;
	}

}

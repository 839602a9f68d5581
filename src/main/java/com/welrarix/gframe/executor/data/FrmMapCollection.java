/*
 * Maps string keys to FrmCollection values in a Hashtable. shallowClone takes a FrmMap, clones
 * each entry and casts the clone to FrmCollection, so an entry that is not a collection fails the
 * cast. clear clears each value and then empties the map through its key set.
 */
package com.welrarix.gframe.executor.data;

import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

public class FrmMapCollection extends FrmCollection {
	private Map<String, FrmCollection> map;

	public FrmMapCollection() {
		map = new Hashtable<String, FrmCollection>();
	}

	public void put(String key, FrmCollection data) {
		map.put(key, data);
	}

	public FrmCollection get(String key) {
		return map.get(key);
	}

	@Override
	public int getDataType() {
		return 100;
	}

	public Map<String, FrmCollection> getMap() {
		return map;
	}
	
	public void shallowClone(FrmMap frmMap) {
		Set<String> keySet = frmMap.getMap().keySet();
		for (String key : keySet) {
			try {
				FrmCollection obj = (FrmCollection) frmMap.get(key).clone();
				this.map.put(key, obj);
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void clear() {
		Set<String> keySet = map.keySet();
		for(String key :keySet){
			if(this.map.get(key)!=null){
				this.map.get(key).clear();
			}
		}
		keySet.clear();
		keySet =null;
	}
}

/*
 * Maps string keys to data objects in a Hashtable, so null keys and null values are rejected.
 * shallowClone copies each entry of another FrmMap by calling the entry's clone. clear asks each
 * value to clear itself and then empties the map.
 */
package com.welrarix.gframe.executor.data;

import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

public class FrmMap extends FrmCollection {
	private Map<String, FrmDataObjBase> map;

	public FrmMap() {
		map = new Hashtable<String, FrmDataObjBase>();
	}

	public void put(String key, FrmDataObjBase data) {
		map.put(key, data);
	}

	public FrmDataObjBase get(String key) {
		return map.get(key);
	}

	@Override
	public int getDataType() {
		return 100;
	}

	public Map<String, FrmDataObjBase> getMap() {
		return map;
	}
	
	public void shallowClone(FrmMap frmMap) {
		Set<String> keySet = frmMap.getMap().keySet();
		for (String key : keySet) {
			try {
				// An entry whose clone throws CloneNotSupportedException is skipped, and the
				// remaining entries are still copied.
				FrmDataObjBase obj = (FrmDataObjBase) frmMap.get(key).clone();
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
		// Clearing the key set view removes every mapping from the map itself.
		keySet.clear();
		keySet = null;
	}
}

/*
 * Maps string keys to FrmDataObj values in a Hashtable. Two shallowClone overloads copy entries
 * from another FrmMapDataObj or from a FrmMap; each keeps only FrmDataObjBase entries and stores
 * the entry's clone under the same key.
 */
package com.welrarix.gframe.executor.data;

import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

public class FrmMapDataObj extends FrmCollection {
	private Map<String,FrmDataObj> map;
	
	public FrmMapDataObj() {
		map = new Hashtable<String, FrmDataObj>();
	}
	
	public void put(String key,FrmDataObj data) {
		map.put(key, data);
	}
	
	public FrmDataObj get(String key) {
		return map.get(key);
	}

	@Override
	public int getDataType() {
		return 100; 
	}

	public Map<String,FrmDataObj> getMap() {
		return map;
	}
	
	public void shallowClone(FrmMapDataObj frmMap){
		Set<String> keySet = frmMap.getMap().keySet();
		for(String key :keySet){
			try {
				// Entries that are not FrmDataObjBase are left out of the copy, and an entry whose
				// clone throws is skipped while the loop goes on.
				if(frmMap.get(key) instanceof FrmDataObjBase){
					FrmDataObjBase obj = (FrmDataObjBase) ((FrmDataObjBase) frmMap.get(key)).clone();
					this.map.put(key, obj);
				}
				
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
			}
		}
	}
	
	public void shallowClone(FrmMap frmMap){
		Set<String> keySet = frmMap.getMap().keySet();
		for(String key :keySet){
			try {
				if(frmMap.get(key) instanceof FrmDataObjBase){
					FrmDataObjBase obj = (FrmDataObjBase) frmMap.get(key).clone();
					this.map.put(key, obj);
				}
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void clear() {
		Set<String> keySet = map.keySet();
		for(String key :keySet){
			// Only values that are FrmCollection are cleared; the others are just removed from the
			// map by the key set clear below.
			if(this.map.get(key)!=null && this.map.get(key) instanceof FrmCollection){
				((FrmCollection)this.map.get(key)).clear();
			}
		}
		keySet.clear();
		keySet = null;
	}
}

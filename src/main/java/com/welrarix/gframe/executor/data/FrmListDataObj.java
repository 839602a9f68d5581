/*
 * Holds FrmDataObj entries in insertion order. addAll appends a whole list, getList exposes the
 * live list, and clear empties it without clearing the entries themselves.
 */
package com.welrarix.gframe.executor.data;

import java.util.ArrayList;
import java.util.List;

public class FrmListDataObj extends FrmCollection {
	private List<FrmDataObj> list;

	public FrmListDataObj() {
		list = new ArrayList<FrmDataObj>();
	}

	public void add(FrmDataObj data) {
		list.add(data);
	}

	public void addAll(List<FrmDataObj> data) {
		list.addAll(data);
	}

	@Override
	public int getDataType() {
		return 101;
	}
	

	public List<FrmDataObj> getList() {
		return list;
	}

	@Override
	public void clear() {
		list.clear();
	}


}

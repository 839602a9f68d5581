/*
 * Keeps data objects in insertion order in an ArrayList that getList exposes live; clear leaves
 * the entries in place.
 */
package com.welrarix.gframe.executor.data;

import java.util.ArrayList;
import java.util.List;

public class FrmList extends FrmCollection {
	private List<FrmDataObjBase> list;

	public FrmList() {
		list = new ArrayList<FrmDataObjBase>();
	}

	public void add(FrmDataObjBase data) {
		list.add(data);
	}

	/**
	 * FrmListDataObj also returns 101, so this code alone does not tell the two list types apart.
	 */
	@Override
	public int getDataType() {
		return 101;
	}

	public List<FrmDataObjBase> getList() {
		return list;
	}

	@Override
	public void clear() {
		
	}
}

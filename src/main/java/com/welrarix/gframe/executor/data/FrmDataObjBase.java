/*
 * Base for non-collection data objects: isCollection is false, and clone is Object.clone's shallow
 * field copy.
 */
package com.welrarix.gframe.executor.data;

public abstract class FrmDataObjBase implements FrmDataObj{

	@Override
	public boolean isCollection() {
		return false;
	}
	
	protected Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
}

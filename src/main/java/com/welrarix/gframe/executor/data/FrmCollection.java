/*
 * Base for collection-like data objects; it only fixes isCollection to true.
 */
package com.welrarix.gframe.executor.data;

/**
 * <p>
 * Description:用于集合类型的抽象类
 * 
 *
 */
public abstract class FrmCollection implements FrmDataObj{
	
	@Override
	public boolean isCollection() {
		return true;
	}
}

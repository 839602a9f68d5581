/*
 * Sub-flow contract: set a status and a description, and report a type.
 */
package com.welrarix.gframe.executor.component;

public interface SubFlowInterface {
	public void setStatus(String status);
	public void setDescription(String description);
	public String getType();
}

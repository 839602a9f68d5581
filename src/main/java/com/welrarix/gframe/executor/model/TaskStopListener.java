/*
 * Callback interface whose implementors act when their single stop method is called.
 */
package com.welrarix.gframe.executor.model;

public interface TaskStopListener {

	public void stop();
}

/*
 * Runs an IProcess on a pooled thread by passing it the data given to the constructor.
 */
package com.welrarix.gframe.util.Thread;

import com.welrarix.gframe.util.taskdispatcher.IProcess;

public class WorkControlThread  extends ControllThread {
	private IProcess iProc = null;
	private Object data;
	 public WorkControlThread(IProcess proc, Object data) {
		 this.iProc = proc;
		 this.data = data;
	}
	public void dispose() {
		 this.iProc.dispose(data);
	}

}

/*
 * Extends TaskVO with in-process references to the runnable executing a task and to its component.
 * TaskVO's toJson and fromJson carry neither of these fields.
 */
package com.welrarix.gframe.vo;

import com.welrarix.gframe.executor.model.Component;
import com.welrarix.gframe.executor.process.TaskRunnable;

public class SubTaskVO  extends TaskVO{
	private TaskRunnable taskRunnable;
	private Component component;
	public TaskRunnable getTaskRunnable() {
		return taskRunnable;
	}

	public void setTaskRunnable(TaskRunnable taskRunnable) {
		this.taskRunnable = taskRunnable;
	}

	public Component getComponent() {
		return component;
	}

	public void setComponent(Component component) {
		this.component = component;
	}
}

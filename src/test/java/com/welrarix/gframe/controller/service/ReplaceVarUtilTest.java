/*
 * Checks that a task parameter takes the value of another parameter even with spaces inside the
 * braces, that task_time is replaced by the task's time text, and that a reference to an unknown
 * name is kept as written.
 */
package com.welrarix.gframe.controller.service;

import static org.junit.Assert.assertEquals;

import com.welrarix.gframe.vo.TaskVO;

import org.junit.Test;

public class ReplaceVarUtilTest {
	@Test
	public void taskParametersTakeOtherParametersAndTaskTime() {
		TaskVO task = new TaskVO();
		task.setTaskTime(0L);
		task.addPara("dir", "/data");
		task.addPara("path", "${ dir }/in/${task_time}");
		task.addPara("other", "${unknown}");
		ReplaceVarUtil.replaceVar(task);
		assertEquals("/data/in/" + task.getTaskTimeStr(), task.getPara("path"));
		assertEquals("${unknown}", task.getPara("other"));
	}
}

package com.welrarix.gframe.util;

import static org.junit.Assert.assertEquals;

import com.welrarix.gframe.executor.process.FlowTaskManager;
import com.welrarix.script.Script;

import org.junit.Test;

public class FuncUtilTest {
	/** A flow parameter holding func_ is run as FlowTaskManager runs it, with FuncUtil built in. */
	@Test
	public void flowParameterFunctionsShiftAndJoin() throws Exception {
		Script scr = new Script();
		scr.setBuiltInClassName(FlowTaskManager.class, "com.welrarix.gframe.util.FuncUtil");
		scr.compile("func_strAdd(func_timeAdd(\"2015-03-31 08:42:56\", -1, \"mon\"), \"|\", func_timeAdd(O.t, 90, \"sec\"))",
				new String[] { "O.t:String" });
		assertEquals("2015-02-28 08:42:56|2015-01-01 00:00:30", scr.run(new Object[] { "2014-12-31 23:59:00" }));
	}
}

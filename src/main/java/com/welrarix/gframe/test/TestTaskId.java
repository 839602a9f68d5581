/*
 * Computes a scan stop time from a scan start time. With FuncUtil registered as the built-in
 * class, a Script evaluates func_timeAdd on SCAN_START_TIME with 15 and "min", then the result is
 * printed. A blank start time prints null instead.
 */
package com.welrarix.gframe.test;

import com.welrarix.script.Script;

import org.apache.commons.lang.StringUtils;

public class TestTaskId {
	public static void main(String[] args) throws Exception {
		String scanStartTime = "2018-06-27 18:15:00";
		String scanStopTime = "func_timeAdd(SCAN_START_TIME,15,\"min\")";
		String[] vardef = new String[1];
		Object[] varValues = new Object[1];
		vardef[0] = "SCAN_START_TIME:String";
		varValues[0] = scanStartTime;
		if (StringUtils.isNotBlank(scanStartTime)) {//SCAN_START_TIME非空

			// Registered before the Script is built, so func_timeAdd is available to the
			// expression; the result of run is cast to String.
			Script.setBuiltInClass("com.welrarix.gframe.util.FuncUtil");
			Script scr = new Script(scanStopTime, vardef);
			scanStopTime = (String) scr.run(varValues);
		} else {
			scanStopTime = null;
		}
		
		System.out.println(scanStopTime);
	}
}

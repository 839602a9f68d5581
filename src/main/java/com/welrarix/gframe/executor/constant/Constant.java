/*
 * Holds executor-wide numeric limits as public constants.
 */
package com.welrarix.gframe.executor.constant;

public class Constant {
	/**
	 * 流程之间数据通道的最大堵塞条数
	 */
	public final static int FLOW_DATA_CHANNL_MAX_NUM  = 100000;
}

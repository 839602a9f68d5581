package com.welrarix.gframe.controller.service.schedule;

/**
 * Schedule strategy: init parses the rule once, then getNextSchedule and changeNextSchedule drive
 * repeated firing.
 */
public interface ISchedule {

	/**
	 * 初始化
	 * @throws Exception
	 */
	public void init() throws Exception;
	
	/**
	 * 修改下次执行时间
	 */
	public void changeNextSchedule();
	
	/**
	 * 获取下次调度时间,毫秒
	 * @return
	 */
	public long getNextSchedule();
}

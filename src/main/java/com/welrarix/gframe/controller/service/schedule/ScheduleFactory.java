/*
 * Singleton factory that returns a new IntervalSchedule for every strategy string; it does not
 * call init, so the caller must do so before reading the fire time.
 */
package com.welrarix.gframe.controller.service.schedule;

/**
 * 工厂模式
 *
 */
public class ScheduleFactory {

	private static ScheduleFactory sf = new ScheduleFactory();
	
	private ScheduleFactory() {
		
	}
	
	public static ScheduleFactory getInstance() {
		return sf;
	}
	
	/**
	 * 获取调度策略
	 * @param scheduleInfo		调度策略
	 * @return
	 * @throws Exception
	 */
	public ISchedule getSchedule( String scheduleInfo ) throws Exception {
		
		IntervalSchedule is = new IntervalSchedule( scheduleInfo );
		return is;
	}
}

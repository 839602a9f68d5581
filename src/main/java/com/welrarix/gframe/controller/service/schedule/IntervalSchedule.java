/*
 * Turns a schedule string of the form start,interval into a millisecond fire time. init parses the
 * start date and an interval in seconds. If the start is still ahead, the next fire time is the
 * start itself; otherwise it is the first start-plus-whole-intervals that falls strictly after
 * now. Each changeNextSchedule call then moves it forward one interval. Until init succeeds,
 * getNextSchedule returns 0.
 */
package com.welrarix.gframe.controller.service.schedule;

import com.welrarix.gframe.util.helper.DateHelper;

import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class IntervalSchedule implements ISchedule {

	private static Log log = LogFactory.getFactory().getInstance( IntervalSchedule.class );
	//调度策略
	private String scheduleInfo;
	private long nextFireTime;
	
	//周期执行间隔,秒
	private int interval;
	
	public IntervalSchedule( String scheduleInfo ) {
		this.scheduleInfo = scheduleInfo;
	}
	
	@Override
	public void init() throws Exception {
		
		if( scheduleInfo == null ) {
			throw new Exception( "周期策略，调度策略cycle_regular设置为空" );
		}
		// Only the first two comma-separated fields are read; any further fields are ignored.
		String[] str = scheduleInfo.split( "," );
		if( str.length < 2 ) {
			throw new Exception( "周期策略，调度策略cycle_regular格式不正确" );
		}
		//第一次运行的开始时间
		Date starttime = DateHelper.stringToDate( str[0] );
		long time = starttime.getTime();
		
		long now = System.currentTimeMillis();
		try{
			interval = Integer.parseInt( str[1] );
		}catch( Exception e ) {
			throw new Exception( "周期间隔设置不正确[" + str[1] + "]" );
		}
		
		if( now - time < 0 ) {
			nextFireTime = time;
		}else {
			// Example: start 10:00, interval 300 seconds, now 10:12 steps through 10:05 and 10:10,
			// then stops at 10:15 because that is past now.
			long nextfiretime = time;
			do {
				// The long literal keeps the product from overflowing int for large intervals.
				nextfiretime += ( interval * 1000L );
			}while( nextfiretime <= now );
			nextFireTime = nextfiretime;
		}
		
		log.info( "IntervalSchedule 初始化,周期规则[" + scheduleInfo + "],下次触发时间[" + new DateHelper().dateFormat( nextFireTime , "yyyy-MM-dd HH:mm:ss" ) + "]" );
		
	}

	@Override
	public void changeNextSchedule() {
		long nextfiretime = nextFireTime;
		do {
			nextfiretime += ( interval * 1000L );
		}while( nextfiretime <= nextFireTime );
		nextFireTime = nextfiretime;
	}

	@Override
	public long getNextSchedule() {
		return nextFireTime;
	}
	
	 public boolean equals( Object other ) {
	        if (!( other instanceof IntervalSchedule )) {
	            return false;
	        }
	        IntervalSchedule castOther = ( IntervalSchedule ) other;
	        return scheduleInfo.trim().equalsIgnoreCase( castOther.scheduleInfo );
	    }

}

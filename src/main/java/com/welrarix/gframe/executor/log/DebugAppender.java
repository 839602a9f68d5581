/*
 * Logback appender that writes each event into a caller-supplied StringBuffer: a timestamp line, a
 * dashed separator, then the thread name in brackets followed by the raw, unformatted message.
 */
package com.welrarix.gframe.executor.log;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.AppenderBase;

import com.welrarix.gframe.util.StringUtil;

import java.util.Date;

public class DebugAppender  extends AppenderBase<ILoggingEvent>{
	private StringBuffer sb;
	public DebugAppender(StringBuffer sb){
		this.sb=sb;
	}
	

	@Override
	protected void append(ILoggingEvent e) {
		sb.append(StringUtil.Date2String(new Date(e.getTimeStamp())));
		sb.append("\n");
		sb.append("-------------------\n");
		sb.append("[").append(e.getThreadName()).append("]");
		sb.append(e.getMessage());
		sb.append("\n");
	}

}

/*
 * Logback filter that accepts an event only when its message contains sendLog2kafka in any letter
 * case, and denies every other event.
 */
package com.welrarix.gframe.executor.log;

import ch.qos.logback.classic.spi.LoggingEvent;
import ch.qos.logback.core.filter.Filter;
import ch.qos.logback.core.spi.FilterReply;

/**
 * 自定义filter 显示任务组件日志中包含sendLog2kafka的日志
 */
public class KafkaLogbackSampleFilter<ILoggingEvent> extends  Filter<ILoggingEvent>{
	@Override
    public FilterReply decide(Object eventObject) {
		LoggingEvent event = (LoggingEvent) eventObject;//强制转换成LoggingEvent
		// getMessage returns the unformatted message, so the marker must appear in the message
		// pattern itself, not only in an argument.
		if(event.getMessage().toLowerCase().contains("sendlog2kafka"))
			return FilterReply.ACCEPT;
		else
            return FilterReply.DENY;
    }
}

/*
 * Pattern encoder that sends each event's formatted text into a caller-supplied StringBuffer
 * instead of writing it out; the text comes from the pattern set before start.
 */
package com.welrarix.gframe.executor.log;

import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;

import java.io.IOException;

public class DebugEncoder  extends PatternLayoutEncoder {
	private StringBuffer sb;
	public DebugEncoder(StringBuffer sb){
		this.sb=sb;
	}
	@Override public void doEncode(ILoggingEvent event) throws IOException {
		// layout is the parent encoder's field, built from the pattern when the encoder is
		// started, so start must run before any event arrives.
		String txt = layout.doLayout(event);
		sb.append(txt);
	}
}

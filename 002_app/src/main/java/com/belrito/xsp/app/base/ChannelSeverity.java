/*
 * Maps two other severity scales onto a five-step channel severity scale. Each constant carries an
 * ordinal-like int from 0 (most verbose) to 4. The two static converters fold six logger
 * severities and seven java.util.logging levels onto these five steps, so several inputs share one
 * result.
 */
package com.belrito.xsp.app.base;

import com.belrito.xsp.BwLogger;

public enum ChannelSeverity {
	// @formatter:off
	DEV_DEBUG(0),		// alias for 'TRACE'
	FIELD_DEBUG(1),		// alias for 'DEBUG'
	INFO(2),
	NOTICE(3),			// alias for 'WARN'
	WARN(4);			// alias for 'ERROR' & 'FATAL'
	
	ChannelSeverity(int intValue) {
		  this.intValue = intValue;
		  }
	
	// @formatter:on
	int intValue = 0;

	public int getIntValue() {
		return intValue;
	}
	
	/**
	 * A null severity throws NullPointerException at the switch. DEV_DEBUG is the preset result,
	 * but every severity listed here sets its own value explicitly, and both ERROR and FATAL land
	 * on WARN.
	 */
	public static ChannelSeverity converToChannelSeverity(BwLogger.Severity severity ) {
		ChannelSeverity channelSev = ChannelSeverity.DEV_DEBUG;
		switch(severity) {
		case TRACE:
			channelSev = DEV_DEBUG;
			break;
		case DEBUG:
			channelSev = FIELD_DEBUG;
			break;
		case INFO:
			channelSev = INFO;
			break;
		case WARN:
			channelSev = NOTICE;
			break;
		case ERROR:
			channelSev = WARN;
			break;
		case FATAL:
			channelSev = WARN;
			break;
		}
		return channelSev;	
	}
	
	/**
	 * Any level not listed below, such as ALL or OFF, returns the preset DEV_DEBUG. FINEST and
	 * FINER both collapse to DEV_DEBUG, and WARNING and SEVERE both collapse to WARN.
	 */
	public static ChannelSeverity convertToChannelSeverity(java.util.logging.Level level) {
		ChannelSeverity channelSev = ChannelSeverity.DEV_DEBUG;
		if(level.equals(java.util.logging.Level.FINEST)) 
			channelSev = DEV_DEBUG;
		else if(level.equals(java.util.logging.Level.FINER)) 
			channelSev = DEV_DEBUG;
		else if(level.equals(java.util.logging.Level.FINE)) 
			channelSev = FIELD_DEBUG;
		else if(level.equals(java.util.logging.Level.CONFIG)) 
			channelSev = INFO;
		else if(level.equals(java.util.logging.Level.INFO)) 
			channelSev = INFO;
		else if(level.equals(java.util.logging.Level.WARNING)) 
			channelSev = WARN;
		else if(level.equals(java.util.logging.Level.SEVERE)) 
			channelSev = WARN;
		return channelSev;	
	}
	
}

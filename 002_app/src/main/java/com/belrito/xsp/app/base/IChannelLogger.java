/*
 * Writes log output to named application channels. Each severity step has a String overload and a
 * Throwable overload, and every one takes the channel name as its first argument.
 * getApplicationChannelName supplies a name that callers can pass back in.
 */
package com.belrito.xsp.app.base;

public interface IChannelLogger {

	public void logFieldDebug(String applicationChannelName, String message);
	
	public void logFieldDebug(String applicationChannelName, Throwable ex);
	
	public void logDevDebug(String applicationChannelName, String message);
	
	public void logDevDebug(String applicationChannelName, Throwable ex);
	
	public void logInfo(String applicationChannelName, String message);
	
	public void logInfo(String applicationChannelName, Throwable ex);
	
	public void logNotice(String applicationChannelName, String message);
	
	public void logNotice(String applicationChannelName, Throwable ex);
	
	public void logWarn(String applicationChannelName, String message);
	
	public void logWarn(String applicationChannelName, Throwable ex);
	
	public void logText(String applicationChannelName, ChannelSeverity chanSeverity, String message);
	
	public void logConsole(String message);
	
	public String getApplicationChannelName();
	
	/**
	 * Returns the channel's current threshold on the ChannelSeverity scale.
	 */
	public ChannelSeverity getLogLevel(String applicationChannelName);

	
}

/*
 * Sends XSPAppLogger's logging to the channel logger taken from the application context, always on
 * the application channel name read during initialize. Levels and severities become
 * ChannelSeverity values; the category argument is not forwarded. logException(Throwable) is not
 * overridden, but the base version calls log(Level, String), so it also reaches the channel.
 */
package com.belrito.xsp.app.logging;

import com.belrito.xsp.app.base.ChannelSeverity;
import com.belrito.xsp.app.base.IChannelLogger;
import com.belrito.xsp.app.base.IXSPAppContext;

import java.util.logging.Level;

/**
 * This class overrides the base class logging functionality into channel based logging.
 * 
 */
public class XSPAppOverrideLogger extends XSPAppLogger
{

    private IChannelLogger  channelLogger;
    private String          applicationChannelName;

    /**
     * @see com.belrito.xsp.app.logging.XSPAppLogger#initialize(com.belrito.xsp.app.base.IXSPAppContext)
     */
    @Override
    public void initialize(IXSPAppContext appContext)
    {
        // The base initialize still reads the settings and starts the file engine; channelLogger
        // stays null until the next line, so log calls need initialize first.
        super.initialize(appContext);
        channelLogger = appContext.getChannelLogger();
        applicationChannelName = channelLogger.getApplicationChannelName();
    }

    /**
     * @see com.belrito.xsp.app.logging.XSPAppLogger#log(java.util.logging.Level,
     *      java.lang.String)
     */
    @Override
    public void log(Level logLevel, String text)
    {
        ChannelSeverity channelSeverity = ChannelSeverity.convertToChannelSeverity(logLevel);
        channelLogger.logText(applicationChannelName, channelSeverity, text);
    }

    /**
     * @see com.belrito.xsp.app.logging.XSPAppLogger#log(com.belrito.xsp.BwLogger.Severity,
     *      java.lang.String, java.lang.String)
     */
    @Override
    public void log(Severity severity, String category, String message)
    {
        ChannelSeverity channelSeverity = ChannelSeverity.converToChannelSeverity(severity);
        channelLogger.logText(applicationChannelName, channelSeverity, message);
    }

    /**
     * @see com.belrito.xsp.app.logging.XSPAppLogger#logException(java.lang.Exception)
     */
    @Override
    public void logException(Exception e)
    {
        // Exceptions go to the channel at warn level, whatever their severity.
        channelLogger.logWarn(applicationChannelName, e);
    }

    /**
     * @see com.belrito.xsp.app.logging.XSPAppLogger#isLoggable(java.util.logging.Level)
     */
    @Override
    public boolean isLoggable(Level level)
    {
        // Level filtering is not done here; the base static log(...) therefore always builds and
        // passes on its message.
        return true;
    }

}

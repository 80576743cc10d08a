package com.belrito.xsp.app.logging;

import com.belrito.xsp.app.base.ChannelSeverity;
import com.belrito.xsp.app.base.IChannelLogger;
import com.belrito.xsp.app.server.XSPBaseAppContext;
import com.belrito.xsp.logging.InputChannel;
import com.belrito.xsp.logging.LogManager;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Implementation of IChannelLogger using XSP channel logging
 * 
 */
public class XSPAppChannelLogger implements IChannelLogger
{
    // Singleton instance
    protected static XSPAppChannelLogger    instance   = null;

    /**
     * Channels are looked up once per name and cached here. The map is private and nothing in this
     * class ever removes an entry.
     */
    private Map<String,InputChannel>        channelMap = new HashMap<String,InputChannel>();
    /**
     * This field is static, so initialize on any instance sets the context that logConsole reads
     * for every instance.
     */
    private static XSPBaseAppContext            appContext = null;
    private String                          applicationChannelName;

    private XSPAppChannelLogger()
    {

    }

    /**
     * Returns the single instance of the channel logger
     * 
     * @return - Instance of the channel logger
     */
    static public XSPAppChannelLogger getInstance()
    {
        if (instance == null)
        {
            instance = new XSPAppChannelLogger();
        }

        return instance;
    }

    /**
     * Returns the cached channel, or asks LogManager for it on first use. A null result is not
     * cached, so an unknown name is looked up again on every call. The logging methods call
     * straight into the result.
     */
    private InputChannel getChannel(String channelName)
    {
        InputChannel channel = channelMap.get(channelName);
        if (channel == null)
        {
            channel = LogManager.getLogManager().getInputChannel(channelName);
            if (channel != null)
            {
                channelMap.put(channelName, channel);
            }
        }

        return channel;
    }

    /**
     * This interface expects that the channelName has already been translated into the real logging
     * channelName. This is the name that is output to the logs. This feature allows the caller to
     * encode the channelName in whatever way they like, for example a logging id number.
     * 
     * @see com.belrito.xsp.app.base.IChannelLogger#logDevDebug(java.lang.String, java.lang.String)
     */
    @Override
    public void logDevDebug(String channelName, String message)
    {
        getChannel(channelName).devDebug(message);
    }

    /**
     * @see com.belrito.xsp.app.base.IChannelLogger#logDevDebug(java.lang.String, java.lang.Throwable)
     */
    @Override
    public void logDevDebug(String channelName, Throwable t)
    {
        getChannel(channelName).devDebug(t);
    }

    /**
     * @see com.belrito.xsp.app.base.IChannelLogger#logFieldDebug(java.lang.String, java.lang.String)
     */
    @Override
    public void logFieldDebug(String channelName, String message)
    {
        getChannel(channelName).fieldDebug(message);
    }

    /**
     * @see com.belrito.xsp.app.base.IChannelLogger#logFieldDebug(java.lang.String, java.lang.Throwable)
     */
    @Override
    public void logFieldDebug(String channelName, Throwable t)
    {
        getChannel(channelName).fieldDebug(t);
    }

    /**
     * @see com.belrito.xsp.app.base.IChannelLogger#logInfo(java.lang.String, java.lang.String)
     */
    @Override
    public void logInfo(String channelName, String message)
    {
        getChannel(channelName).info(message);
    }

    /**
     * @see com.belrito.xsp.app.base.IChannelLogger#logInfo(java.lang.String,
     *      java.lang.Throwable)
     */
    @Override
    public void logInfo(String channelName, Throwable t)
    {
        getChannel(channelName).info(t);
    }

    /**
     * @see com.belrito.xsp.app.base.IChannelLogger#logNotice(java.lang.String, java.lang.String)
     */
    @Override
    public void logNotice(String channelName, String message)
    {
        getChannel(channelName).notice(message);
    }

    /**
     * @see com.belrito.xsp.app.base.IChannelLogger#logNotice(java.lang.String, java.lang.Throwable)
     */
    @Override
    public void logNotice(String channelName, Throwable t)
    {
        getChannel(channelName).notice(t);
    }

    /**
     * @see com.belrito.xsp.app.base.IChannelLogger#logWarn(java.lang.String, java.lang.String)
     */
    @Override
    public void logWarn(String channelName, String message)
    {
        getChannel(channelName).warn(message);
    }

    /**
     * @see com.belrito.xsp.app.base.IChannelLogger#logWarn(java.lang.String, java.lang.Throwable)
     */
    @Override
    public void logWarn(String channelName, Throwable t)
    {
        getChannel(channelName).warn(t);
    }

    /**
     * Unlike the single-argument methods, this passes the channel name to the channel along with
     * the text. Severities other than the five listed produce no output.
     */
    @Override
    public void logText(String channelName, ChannelSeverity severity, String text)
    {
        switch (severity)
        {
            case DEV_DEBUG:
                getChannel(channelName).devDebug(channelName, text);
                break;
            case FIELD_DEBUG:
                getChannel(channelName).fieldDebug(channelName, text);
                break;
            case INFO:
                getChannel(channelName).info(channelName, text);
                break;
            case NOTICE:
                getChannel(channelName).notice(channelName, text);
                break;
            case WARN:
                getChannel(channelName).warn(channelName, text);
                break;
            default:
                break;
        }
    }

    /**
     * Initialize the single instance of the channel logger
     * 
     * @param appContext - Application context to be used for initialization
     */
    public void initialize(XSPBaseAppContext appContext)
    {
        XSPAppChannelLogger.appContext = appContext;
        // The name comes from the context attribute defaultApplicationChannel.
        // getApplicationChannelName returns null until this has run.
        this.applicationChannelName = (String) appContext.getAttribute("defaultApplicationChannel");
    }

    /**
     * @return the applicationChannelName
     */
    @Override
    public String getApplicationChannelName()
    {
        return applicationChannelName;
    }

    /**
     * @param message - Console log message
     */
    @Override
    public void logConsole(String message)
    {
        // initialize must have run first, because the developer flag is read from the static
        // context.
        if (isDeveloperLogEnabled())
        {
            // Output goes to standard out, prefixed with Date.toString() and "::".
            System.out.println(new Date(System.currentTimeMillis()) + "::" + message);
        }
    }

    /**
     * This method returns true/false based on the enable flag for developer's log level in the
     * application context
     * 
     * @return True if the developer mode logging is enabled
     */
    private Boolean isDeveloperLogEnabled()
    {
        return appContext.isDeveloperLogEnabled();
    }

    /**
     * Return the log level associated with the channels associated with this logger
     * 
     * @return LogLevel from Channel name
     */
    @Override
    public ChannelSeverity getLogLevel(String channelName)
    {
        // The channel severity is a short from 0 to 4, ranked DEV_DEBUG through WARN. Any other
        // value keeps the DEV_DEBUG default.
        short level = getChannel(channelName).getSeverity();
        ChannelSeverity logLevel = ChannelSeverity.DEV_DEBUG;

        switch (level)
        {
            case 0:
                logLevel = ChannelSeverity.DEV_DEBUG;
                break;
            case 1:
                logLevel = ChannelSeverity.FIELD_DEBUG;
                break;
            case 2:
                logLevel = ChannelSeverity.INFO;
                break;
            case 3:
                logLevel = ChannelSeverity.NOTICE;
                break;
            case 4:
                logLevel = ChannelSeverity.WARN;
                break;
        }

        return logLevel;
    }
}

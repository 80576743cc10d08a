package com.belrito.xsp.platform;

import com.belrito.xsp.BwLogger;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Default BwLogger implementation.  It logs through a java.util.logging
 * Logger and forwards every call to an external BwLogger when one is set.
 */
public class DefaultBwLogger implements BwLogger
{

    /**
     * The _externalLogger may exist.  If so it simply receives the calls
     * made to this one.  Its implementation of log() is responsible for
     * filter the log level requested.
     */
    private BwLogger _externalLogger = null;

    /** _allowed is the current log level threshold */
    private Severity _allowed = Severity.ERROR;

    /** This is the JRE logger that will do the actual logging work */
    private Logger _javaLogger;

    /**
     * Default constructor.
     *
     * @param initial The initial allowed Severity.
     */
    public DefaultBwLogger(Severity initial)
    {

        // The JRE logger gets the same threshold, so messages passed on at line 76 are not
        // filtered out a second time.
        _allowed = initial;
        Level level = mapToJavaUtilLoggingLevel(initial);
        _javaLogger = Logger.getAnonymousLogger();
        _javaLogger.setLevel(level);

    }

    /**
     * A severity passes when it is declared no later than _allowed in the Severity enum; this
     * checks only the local threshold, not the external logger's level.
     */
    public boolean isLogLevelActive(Severity severity)
    {
        if (severity.compareTo(_allowed) <= 0)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Log the given string at the indicated severity level and
     * against the given component string.
     * <p/>
     *
     * @param severity
     * @param component
     * @param logText
     */
    @Override
    public void log(Severity severity, String component, String logText)
    {
        // The external logger receives every call before the local threshold is applied, so it
        // sees messages this logger drops.
        if (_externalLogger != null)
        {
            _externalLogger.log(severity, component, logText);
        }

        // The local threshold governs only what reaches the JRE logger.
        if (severity.compareTo(_allowed) <= 0)
        {
            Level level = mapToJavaUtilLoggingLevel(severity);
            _javaLogger.log(level, formatLog(severity, component, logText));
        }
    }

    String formatLog(Severity severity, String component, String logText)
    {
        long timestamp = System.currentTimeMillis();

        // Seconds, a dot, then milliseconds padded to three digits; for example 12345007 ms gives
        // "12345.007" (digits "7", padding "00").
        StringBuilder timeBuff = new StringBuilder(16);
        timeBuff.append(timestamp / 1000);
        timeBuff.append('.');
        String digits = Long.toString(timestamp % 1000);
        String padding = "000".substring(digits.length());
        timeBuff.append(padding).append(digits);

        // The component and text are inserted as given.
        String ret = new StringBuilder("<BwLog time=\"").append(timeBuff.toString()).append("\"" +
                                                                                                    " severity=\"").append(severity).append("\"" +
                                                                                                                                    " component=\"").append(component).append("\">").append(logText).append("</BwLog>").toString();
        return ret;


    }

    @Override
    public Severity getLogLevel()
    {
        // With an external level present, the result is whichever of the two levels is declared
        // later in the enum. A null external level falls back to _allowed.
        if (_externalLogger != null && _externalLogger.getLogLevel() != null)
        {
            return _allowed.compareTo(_externalLogger.getLogLevel()) >= 0 ? _allowed : _externalLogger.getLogLevel();
        }
        else
        {
            return _allowed;
        }
    }

    /**
     * Sets the current log level to the indicated value.
     * <p/>
     *
     * @param newSeverity
     */
    public void setLogLevel(Severity newSeverity)
    {
        // Keeps the JRE logger's level in step with _allowed so the two filters agree.
        _allowed = newSeverity;
        // Map to corresponding JRE logging level and set it in the Logger
        _javaLogger.setLevel(mapToJavaUtilLoggingLevel(newSeverity));
    }

    public void setExternalLogger(BwLogger logger)
    {
        _externalLogger = logger;
    }

    public boolean isDebug()
    {
        // Uses the effective level from getLogLevel, so an external logger can turn this on even
        // when _allowed would not.
        if (getLogLevel().compareTo(Severity.DEBUG) >= 0)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    public boolean isTrace()
    {
        if (getLogLevel().compareTo(Severity.TRACE) >= 0)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Maps from JRE logging level to BwLogger levels.  Because of the differences
     * in the severity levels, an exact mapping is not always possible.  This code
     * makes a best effort to map as closely as possible, making slightly
     * more detailed levels (e.g., CONFIG) equal to less detailed levels (e.g., INFO).
     *
     * @param logger The Logger whose provided level will be mapped.
     * @return a mapped BwLogger.Severity, based on logger.getLevel().  If logger.getLevel() returns
     *         null, the level from logger.getParent() will be returned.
     */
    public static Severity mapFromJavaUtilLoggingLevel(Logger logger)
    {
        // A null level means the level is inherited, so walk up the parent chain; a root with no
        // level maps to TRACE.
        if (logger.getLevel() == null) // level not explicitly set for the Logger.
        {
            Logger parent = logger.getParent();
            if (parent != null)
            {
                return mapFromJavaUtilLoggingLevel(logger.getParent());
            }
            else
            {
                return Severity.TRACE;
            }
        }
        else
        {
            // Thresholds are tested from highest to lowest, so the order matters. CONFIG folds
            // into INFO, FINER into DEBUG, and anything below FINEST (e.g. ALL) into TRACE.
            int value = logger.getLevel().intValue();
            if (value >= java.util.logging.Level.OFF.intValue())
            {
                return Severity.FATAL;
            }
            if (value >= java.util.logging.Level.SEVERE.intValue())
            {
                return Severity.ERROR;
            }
            if (value >= java.util.logging.Level.WARNING.intValue())
            {
                return Severity.WARN;
            }
            if (value >= Level.INFO.intValue())
            {
                return Severity.INFO;
            }
            if (value >= Level.CONFIG.intValue())
            {
                return Severity.INFO;
            }
            if (value >= Level.FINE.intValue())
            {
                return Severity.DEBUG;
            }
            if (value >= Level.FINER.intValue())
            {
                return Severity.DEBUG;
            }
            if (value >= Level.FINEST.intValue())
            {
                return Severity.TRACE;
            }
            else
            {
                return Severity.TRACE;
            }
        }
    }

    /**
     * This maps from BwLogger.Severity to the corresponding JRE Level.
     *
     * @param severity
     * @return Return the corresponding JRE {@link Level}
     *         for the given severity.
     */
    public static Level mapToJavaUtilLoggingLevel(Severity severity)
    {
        // FATAL and ERROR both become SEVERE, so mapping back yields ERROR for either. A null
        // severity throws NullPointerException at the switch.
        switch (severity)
        {
            case FATAL:
            {
                return Level.SEVERE;
            }
            case ERROR:
            {
                return Level.SEVERE;
            }
            case WARN:
            {
                return Level.WARNING;
            }
            case INFO:
            {
                return Level.INFO;
            }
            case DEBUG:
            {
                return Level.FINE;
            }
            case TRACE:
            {
                return Level.FINEST;
            }
            default:
            {
                throw new IllegalArgumentException();
            }
        }
    }
}

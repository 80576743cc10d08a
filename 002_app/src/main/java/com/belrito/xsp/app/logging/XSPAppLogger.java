package com.belrito.xsp.app.logging;

import com.belrito.xsp.BwLogger;
import com.belrito.xsp.app.base.IXSPAppConfiguration;
import com.belrito.xsp.app.base.IXSPAppContext;

import java.util.logging.Level;

import javax.naming.Context;
import javax.naming.InitialContext;


/**
 * 
 * This class provides the application logging functionality.
 * 
 * @deprecated Instead use XSPAppOverrideLogger
 */
@Deprecated
public class XSPAppLogger implements BwLogger
{

    /**
     * These defaults apply when neither JNDI nor the resource configuration supplies a value.
     */
    private Level                           logLevel         = Level.WARNING;
    private int                             maxFiles         = 30;
    private int                             maxFileSizeInK   = 1000;
    private String                          logDirectory     = "/var/broadworks/logs/xsp/";
    private String                          logFileName      = "XSILog";
    /**
     * This is the accepted file size range in KB. Values outside it are ignored, and the previous
     * size is kept.
     */
    private int                             minFileSizeAllowedInKB = 100;
    private int                             maxFileSizeAllowedInKB = 204800;
    XSPAppLogEngine              logEngine        = null;
	/**
	 * The singleton is created lazily. shutdown resets it to null, so the next getInstance returns
	 * a fresh, uninitialized logger.
	 */
	private static XSPAppLogger  xspAppLogger     = null;
    private String                  lineSeparator    = System.getProperty("line.separator");

    protected XSPAppLogger()
    {
    }

    public static synchronized XSPAppLogger getInstance()
    {
        if (xspAppLogger == null)
        {
            xspAppLogger = new XSPAppLogger();
        }
        return xspAppLogger;
    }

    /**
     * set default log settings from the JNDI environment of the application
     */
    protected void setDefaultLogSettings()
    {
        try {
            // Every lookup goes to the java:comp/env JNDI context. If that context is unavailable,
            // all fields keep their current values.
            Context ctx = (Context) new InitialContext().lookup("java:comp/env");
    
            try {
                setLevel((String) ctx.lookup("loggerLevel"));
            } catch (Exception e) {
                setLevel("WARNING");
            }
    
            try {
                logDirectory = (String) ctx.lookup("loggerDirectory");
            } catch (Exception e) {
                logDirectory = "/var/broadworks/logs/xsp/";
            }
            
            try {
                logFileName = (String) ctx.lookup("logFileName");
            } catch (Exception e) {
                logFileName = "XSILog";
            }
    
            try {
                // Only 10 to 100 files are accepted, and an out-of-range value leaves maxFiles
                // unchanged. A missing or non-Integer entry sets it to 100 rather than the field
                // default of 30.
                int fileLimit = (Integer) ctx.lookup("loggerMaximumFiles");
                if (fileLimit > 9 && fileLimit < 101) {
                    maxFiles = fileLimit;
                }
    
            } catch (Exception e) {
                maxFiles = 100;
            }
    
            try {
                // A missing or out-of-range size leaves maxFileSizeInK unchanged.
                int fileLimit = (Integer) ctx.lookup("loggerMaximumFileSizeK");
                if (fileLimit >= minFileSizeAllowedInKB && fileLimit <= maxFileSizeAllowedInKB) {
                    maxFileSizeInK = fileLimit;
                }
    
            } catch (Exception e) {
    
            }
        }
        catch (Exception e) {
        }
    }


    /**
     * This method initializes the file logging engine
     */
    public void initialize(IXSPAppContext appContext)
    {
        IXSPAppConfiguration resourceConfig = appContext.getResourceConfiguration();

        // JNDI values are applied first, so the bwLogger.webapp entries from the resource
        // configuration override them.
        setDefaultLogSettings();

        if (resourceConfig != null)
        {
            String level = resourceConfig.getConfiguration("bwLogger.webapp.level");
            String dir = resourceConfig.getConfiguration("bwLogger.webapp.directory");
            String maxSize = resourceConfig
                            .getConfiguration("bwLogger.webapp.maxFileSizeInKB");
            String maxFileNum = resourceConfig
                            .getConfiguration("bwLogger.webapp.maxNumberOfFiles");
            String logFileNameLoc = resourceConfig
                            .getConfiguration("bwLogger.webapp.logFileName");

            if (level != null)
            {
                setLevel(level);
            }

            if(logFileNameLoc != null){
                logFileName = logFileNameLoc;
            }
            if (dir != null)
            {
                logDirectory = dir;
            }

            if (maxSize != null)
            {
                        try
                        {
                    // A non-numeric value throws and is ignored. So is a value outside 100 to
                    // 204800 KB.
                    int tmp = Integer.valueOf(maxSize);
                    if (tmp >= minFileSizeAllowedInKB && tmp <= maxFileSizeAllowedInKB)
                            {
                        maxFileSizeInK = tmp;
                            }
                        }
                        catch (Exception e)
                            {
                            // Ignore. Use default.
                    }
                }

            if (maxFileNum != null)
                {
                try
                {
                    int tmp = Integer.valueOf(maxFileNum);
                    // The accepted range is 10 to 100, the same as for the JNDI setting.
                    if (tmp > 9 && tmp < 101)
                    {
                        maxFiles = tmp;
                        }
                        }
                        catch (Exception e)
                        {
                    // Ignore. Use default.
                }
            }
        }

        // Every initialize call creates a new engine, and with it a new worker thread.
        logEngine = new XSPAppLogEngine();
        logEngine.initialize(logDirectory, logFileName, logLevel, maxFiles, maxFileSizeInK);

    }

    /**
     * Log the message
     * 
     * @param severity Level at which to log the message
     * @param message  Message that needs to be logged
     */
    @Override
    public void log(Severity severity, String category, String message)
    {
		// The logged text is the category, a blank line, then the message indented by a tab,
		// followed by a line separator.
		log(
				translateSeverity(severity),
                category + lineSeparator + lineSeparator + "\t" + message + lineSeparator);
    }

    /**
     * Log the message
     * 
     * @param level Level at which to log the message
     * @param msg   Message that needs to be logged
     */
    public void log(Level level, String msg)
    {
        // The engine level is checked first, so filtered messages are never queued. initialize
        // must already have created logEngine.
        if (isLoggable(level))
        {
            XSPAppLogMessage logMessage = new XSPAppLogMessage();
            logMessage.setLevel(level);
            logMessage.setMsg(msg);
            logEngine.enqueue(logMessage);
        }
    }

    /**
     * Log the message
     * 
     * @param e   Exception that needs to be converted to string
     */
    public void logException(Exception e)
    {
        // Only the message and each frame's class, method and line number are written. The cause
        // chain is not included.
        StringBuffer errorString = new StringBuffer();

        errorString.append(e.getMessage());
        for (StackTraceElement el : e.getStackTrace())
        {
            errorString.append("\n\t" + el.getClassName() + "." + el.getMethodName()
                            + " [" + el.getLineNumber() + "]");
        }
        this.log(Level.SEVERE, "\n" + errorString.toString() + "\n");
    }
    
    /**
     * Log the message
     * 
     * @param th   Throwable that needs to be converted to string
     */
    public void logException(Throwable th)
    {
        StringBuffer errorString = new StringBuffer();

        errorString.append(th.getMessage());
        for (StackTraceElement el : th.getStackTrace())
        {
            errorString.append("\n\t" + el.getClassName() + "." + el.getMethodName()
                            + " [" + el.getLineNumber() + "]");
        }
        this.log(Level.SEVERE, "\n" + errorString.toString() + "\n");
    }

    /**
     * Log the message in the file.
     * <p>
     * Please use this method as a fallback option. It is preferable to log directly using method
     * <c>
     *  log(Level errorLevel, String errorFormatted)
     * </c>
     * .
     * 
     * @param errorLevel            Level at which to log the message
     * @param errorType             Type of the error
     * @param correlationEventId    Correlation event id
     * @param correlationRequestId  Correlation request id
     * @param description           Description that needs to be logged
     */
    public static void log(Level errorLevel, String errorType, String correlationEventId,
                    String correlationRequestId, String description)
    {

        StringBuilder errorFormatted = new StringBuilder();
        // This uses the static instance directly, so getInstance must have run first. When that
        // instance is an XSPAppOverrideLogger, its overridden isLoggable and log apply.
        if (xspAppLogger.isLoggable(errorLevel))
        {
            errorFormatted.append(errorType + " | " + correlationEventId
                            + " | " + correlationRequestId + "\n"
                            + description + "\n");

            xspAppLogger.log(errorLevel, errorFormatted.toString());
        }
    }

    /**
     * This method checks whether the log request made is valid or not
     * 
     * @param level Level at which the message needs to be logged
     * @return true if the log request is valid
     *         false if the log request is invalid
     */
    public boolean isLoggable(Level level)
    {
        return logEngine.isLoggable(level);
    }

    
    /**
     * This method returns the current log severity level
     * 
     * @return current log severity level
     */
    public Severity getLogLevel()
    {
        // FATAL is returned when no branch matches, which includes Level.OFF.
        Severity ret = Severity.FATAL;
        
        if (logLevel.equals(Level.SEVERE))
        {
            ret = Severity.ERROR;
        }
        else if (logLevel.equals(Level.WARNING))
        {
            ret = Severity.WARN;
        }
        else if (logLevel.equals(Level.INFO))
        {
            ret = Severity.INFO;
        }
        else if (logLevel.equals(Level.CONFIG))
        {
            ret = Severity.INFO;
        }
        else if (logLevel.equals(Level.FINE))
        {
            ret = Severity.DEBUG;
        }
        else if (logLevel.equals(Level.FINER))
        {
            ret = Severity.TRACE;
        }
        else if (logLevel.equals(Level.FINEST))
        {
            ret = Severity.TRACE;
        }
        else if (logLevel.equals(Level.ALL))
        {
            ret = Severity.TRACE;
        }
        
        return ret;
    }
    
    /**
     * set the logging level. This method is called during initialization.
     * 
     * @param logLevel   Log level (SEVERE, WARNING, INFO, CONFIG, FINE, FINER, FINEST, ALL or OFF)
     */
    private void setLevel(String logLevel)
    {
        // Matching ignores case. An unrecognized name leaves the current level unchanged.
        if (logLevel.equalsIgnoreCase("SEVERE"))
        {
            this.logLevel = Level.SEVERE;
        }
        else if (logLevel.equalsIgnoreCase("WARNING"))
        {
            this.logLevel = Level.WARNING;
        }
        else if (logLevel.equalsIgnoreCase("INFO"))
        {
            this.logLevel = Level.INFO;
        }
        else if (logLevel.equalsIgnoreCase("CONFIG"))
        {
            this.logLevel = Level.CONFIG;
        }
        else if (logLevel.equalsIgnoreCase("FINE"))
        {
            this.logLevel = Level.FINE;
        }
        else if (logLevel.equalsIgnoreCase("FINER"))
        {
            this.logLevel = Level.FINER;
        }
        else if (logLevel.equalsIgnoreCase("FINEST"))
        {
            this.logLevel = Level.FINEST;
        }
        else if (logLevel.equalsIgnoreCase("ALL"))
        {
            this.logLevel = Level.ALL;
        }
        else if (logLevel.equalsIgnoreCase("OFF"))
        {
            this.logLevel = Level.OFF;
        }
    }

    /**
     * Translate log severity to Level
     * 
     * @param severity Severity to be translated
     * @return translated log level
     */
    private Level translateSeverity(Severity severity)
    {
        // Any severity not listed below maps to FINER.
        Level ret = Level.FINER;
        
        if (severity.equals(Severity.FATAL))
        {
            ret = Level.SEVERE;
        }
        else if (severity.equals(Severity.ERROR))
        {
            ret = Level.SEVERE;
        }
        else if (severity.equals(Severity.WARN))
        {
            ret = Level.WARNING;
        }
        else if (severity.equals(Severity.INFO))
        {
            ret = Level.INFO;
        }
        else if (severity.equals(Severity.DEBUG))
        {
            ret = Level.FINE;
        }
        else if (severity.equals(Severity.TRACE))
        {
            ret = Level.FINEST;
        }
        
        return ret;

    }

    /**
     * This method provides static log access
     * 
     * @param level     Level at which to log the message
     * @param message   Message that needs to be logged
     */
    public static void logMessage(Level level, String message)
    {
        // This has the same precondition as the static log: the singleton must already exist.
        xspAppLogger.log(level, message);
    }

    /**
     * This method logs exception
     * 
     * @param e   Exception to be logged
     */
    public static void logExceptionMessage(Exception e)
    {
        getInstance().logException(e);
    }

    public void shutdown()
    {
        // After this, the instance cannot log until it is initialized again. Because the singleton
        // is cleared, getInstance hands out a new object.
        logEngine.shutdown();
        logEngine = null;
        xspAppLogger = null;
    }

}

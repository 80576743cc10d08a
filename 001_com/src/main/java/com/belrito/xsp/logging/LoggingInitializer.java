package com.belrito.xsp.logging;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * Helper class for initializing the log manager from within a servlet context
 */
public class LoggingInitializer
implements ServletContextListener
{
    /** Environment variable for the web application version */
    public static final String WEBAPP_VERSION_ENV_NAME = "webAppVersion";
    /** Environment variable for the log configuration file name */
    public static final String LOG_CONFIG_ENV_NAME = "logConfig";
    
    /** Base path to the configuration files on the server */
    public static final String LOG_CONFIG_PATH_BASE =
        "/var/broadworks/webapps/conf/";

    /**
     * Context destroyed callback
     * 
     * @see javax.servlet.ServletContextListener#contextDestroyed(javax.servlet.ServletContextEvent)
     */
    public void contextDestroyed(ServletContextEvent event)
    {
        LogManager logManager;
        
        logManager = LogManager.getLogManager();
        
        // Only a manager of this implementation is shut down and released; any other is left as it
        // is.
        if(logManager instanceof LogManagerImpl)
        {
            LogManagerImpl internalLogManager = (LogManagerImpl)logManager;
            
            internalLogManager.shutdown();
            
            // Released only after shutdown has flushed and closed the output channels.
            LogManagerFactory.releaseLogManager();
        }
    }
    
    /**
     * Context initialized callback
     * 
     * @see javax.servlet.ServletContextListener#contextInitialized(javax.servlet.ServletContextEvent)
     */
    public void contextInitialized(ServletContextEvent event)
    {
        String webAppContext = event.getServletContext().getContextPath();
        String webAppName = event.getServletContext().getServletContextName();

        try
        {
            Context ctx = new InitialContext();
            Context env = (Context) ctx.lookup(LoggingConstants.JAVA_COMP_ENV);
            // Get the "webAppVersion" environment variable set in the
            // web application deployment descriptor and use it to
            // construct the path of the log configuration file to be read.
            String webAppVersion = (String) env.lookup(WEBAPP_VERSION_ENV_NAME);
            // Get the logging configuration file name
            String loggingConfigFileName = (String) env.lookup(LOG_CONFIG_ENV_NAME);
            // E.g. name "app", version "1.0" and file "log.xml" give
            // /var/broadworks/webapps/conf/app_1.0/log.xml.
            String logConfigPath =
                LOG_CONFIG_PATH_BASE + webAppName + "_" + webAppVersion +
                    "/" + loggingConfigFileName;

            // The context path is passed as the relative log file path.
            LogManager logManager =
                new LogManagerImpl(logConfigPath, webAppContext);

            
            LogManagerFactory.registerLogManager(logManager);
        }
        catch(Exception e)
        {
            // Failures are printed and swallowed, so the web application still starts, without
            // this manager registered.
            System.err.println(
                "Error initializing the log manager in web app " + webAppName +
                "deployed under the context path '" +
                event.getServletContext().getContextPath() + "'.");
            e.printStackTrace(System.err);
        }
    }
}

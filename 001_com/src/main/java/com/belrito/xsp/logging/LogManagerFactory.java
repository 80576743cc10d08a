package com.belrito.xsp.logging;

import java.util.Hashtable;
import java.util.Map;
import java.util.WeakHashMap;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.spi.ObjectFactory;

/**
 * Holds the log manager of each web application, and hands it to LogManager's JNDI lookup.
 * A web application's java:comp/env is read-only to its listeners, so the manager is not bound
 * there: the application declares a Resource named LoggingConstants.LOG_MANAGER_RESOURCE in its
 * META-INF/context.xml with this class as its factory, and the lookup answers with the manager
 * that LoggingInitializer registered. Managers are kept per web application, by the class loader
 * that is the thread's context class loader while the application runs.
 */
public class LogManagerFactory
    implements ObjectFactory
{
    private static final Map<ClassLoader, LogManager> managers = new WeakHashMap<ClassLoader, LogManager>();

    /**
     * Registers the log manager of the current web application.
     */
    public static void registerLogManager(LogManager logManager)
    {
        synchronized (managers)
        {
            managers.put(Thread.currentThread().getContextClassLoader(), logManager);
        }
    }

    /**
     * Releases the log manager of the current web application.
     */
    public static void releaseLogManager()
    {
        synchronized (managers)
        {
            managers.remove(Thread.currentThread().getContextClassLoader());
        }
    }

    /**
     * @return true when the current web application has registered a log manager
     */
    public static boolean isLoggingAvailable()
    {
        return registered() != null;
    }

    private static LogManager registered()
    {
        synchronized (managers)
        {
            return managers.get(Thread.currentThread().getContextClassLoader());
        }
    }

    /**
     * Answers the JNDI lookup of the log manager resource.
     *
     * @throws NamingException when the current web application has registered no log manager
     */
    public Object getObjectInstance(Object obj, Name name, Context nameCtx, Hashtable<?, ?> environment)
        throws NamingException
    {
        LogManager logManager = registered();
        if (logManager == null)
        {
            throw new NamingException("No log manager registered for " + LoggingConstants.LOG_MANAGER_RESOURCE);
        }
        return logManager;
    }
}

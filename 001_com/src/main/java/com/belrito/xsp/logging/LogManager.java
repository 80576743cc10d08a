package com.belrito.xsp.logging;

import javax.naming.Context;
import javax.naming.InitialContext;

public abstract class LogManager
{

    /* -- This is the only way to get an instance of this class -------------- */

    public static synchronized LogManager getLogManager()
    {
        // The JNDI lookup runs on every call and is not cached; the method is synchronized, so
        // concurrent callers wait for each other.
        try {
            Context ctx = new InitialContext();
            Context env = (Context)ctx.lookup("java:comp/env");       
            return (LogManager)env.lookup("broadworks/logging/LogManager");
        } catch (Exception ex) {            
            // Any failure, including a bound object that is not a LogManager, ends here and falls
            // back to the default.
            System.err.println("Failed to get log manager resource. Using default log manager. Logs will not be printed.");
        }
        return defaultLogManager;      
    }
    
    /**
     * One shared instance serves every failed lookup; its channels are cached by name, and nothing
     * they log is written.
     */
    private static LogManager defaultLogManager = new DefaultLogManager();

    /* -- Channel management ------------------------------------------------ */

    /**
     * Returns (and produces, if needed) an InputChannel with the given name.
     * InputChannel names are chosen to identify the type of input we receive on
     * this channel.
     */
    public abstract InputChannel getInputChannel(String name);

    /* -- Configuration ----------------------------------------------------- */

    /**
     * Returns true iff the Log Manager is currently enabled.
     */
    public abstract boolean isEnabled();
    
    /**
     * Set a callback object to be trigger call back for log manager specific 
     * alarming scenarios
     */
    public abstract void setAlarmInterface(LogAlarmInterface alarmInterface);
    
    /**
     * Returns the severity of an entry in the log when no other severity is
     * supplied.
     */
    public abstract short getDefaultSeverity();    
}

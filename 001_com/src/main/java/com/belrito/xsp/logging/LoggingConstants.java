package com.belrito.xsp.logging;

/**
 * Constants to be shared among logging classes
 */
public interface LoggingConstants
{
    /** Default resource name for the log manager */
    public static final String LOG_MANAGER_RESOURCE =
        "broadworks/logging/LogManager";
    /** The root of the java component environment */
    public static final String JAVA_COMP_ENV = "java:comp/env";

    /** Default name of the input channel */
    public static final String GENERIC_INPUT_CHANNEL_NAME = "Generic";
    
    /** Line feed */
    public static final char[] LINE_SEP =
        System.getProperty("line.separator", "\n").toCharArray();

    /** Tab character */
    public static final int TAB = 9;
}

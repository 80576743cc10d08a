package com.belrito.xsp.logging;

/**
 * Severity conversion utility.
 * 
 * Maps severity levels to integer constants and provides utility methods
 * to convert between integer and text representations of severity levels.
 */
abstract class Severity
implements SeverityConstants
{

    /** Minimum allowed severity */
    public static final short MIN_SEVERITY           = -1;
    /** Allowed severities for display */
    public static final char[][] DISPLAY_SEVERITIES =
    {
        "Debug     ".toCharArray(),
        "FieldDebug".toCharArray(),
        "Info      ".toCharArray(),
        "Notice    ".toCharArray(),
        "Warn      ".toCharArray(),
    };
    public static final String DISPLAY_MIN_SEVERITY = "Nil (display everything)";
    /** Allowed severities for input */
    public static final String[] SEVERITIES =
    {
        "DEBUG"    ,
        "FIELDDEBUG",
        "INFO"     ,
        "NOTICE"   ,
        "WARN" 
    };

    /**
     * Default constructor
     */
    /* package */ Severity()
    {
    }

    /**
     * Convert a textual representation of the severity to a numeric level.
     * 
     * @param severity Severity in textual format
     * 
     * @return Severity level
     */
    public static short convertSeverity(String severity)
    {
        // The input must not be null; case and surrounding whitespace are ignored, e.g. " warn "
        // gives 4.
        severity = severity.toUpperCase().trim();
        int max = SEVERITIES.length;
        short i;
        for(i=0; i<max; i++)
            if(SEVERITIES[ i ].equals( severity ) )
                return i;
        // An unknown name yields 5, the same value as SEV_NONE.
        return (short)SEVERITIES.length;
    }
    
    /**
     * Convert a severity level to a textual representation.
     * 
     * @param severity Severity in numeric format
     * 
     * @return Severity string
     */
    public static String convertSeverity(short severity)
    {
        // Other values index DISPLAY_SEVERITIES, whose order follows SeverityConstants 0 to 4.
        if(severity == MIN_SEVERITY)
            return DISPLAY_MIN_SEVERITY;
            
        return new String(DISPLAY_SEVERITIES[severity]);
    }
}

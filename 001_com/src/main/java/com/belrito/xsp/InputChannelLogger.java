package com.belrito.xsp;

import com.belrito.xsp.logging.InputChannel;
import com.belrito.xsp.logging.LogManager;

import java.util.HashMap;

@SuppressWarnings( "restriction" )
class InputChannelLogger implements BwLogger {

    /**
     * The logger is bound once, at construction, to the "BWCommunicationManager" input channel.
     */
    InputChannelLogger() {
        LogManager logManager = LogManager.getLogManager();
        bwCommManagerInputChannel = logManager.getInputChannel( "BWCommunicationManager" );
    }

    @Override
    public Severity getLogLevel() {
        // The channel severity indexes the table; a channel the configuration never set (-1), or
        // set to none (5), has no level of its own, and the caller keeps its own.
        short severity = bwCommManagerInputChannel.getSeverity();
        return ( severity >= 0 && severity < severityTable.length ) ? severityTable[ severity ] : null;
    }

    @Override
    public void log( Severity level, String tag, String s ) {
        bwCommManagerInputChannel.log( "" + tag + " -- " + s, severityMap.get( level ) );
    }

    // Maps input channel severity levels to logger severities
    static Severity[] severityTable = new Severity[ 5 ];

    static {
        // Levels 3 and 4 both read as WARN. Writing WARN back always uses 4, so channel level 3
        // does not round-trip.
        severityTable[ 4 ] = Severity.WARN;
        severityTable[ 3 ] = Severity.WARN;
        severityTable[ 2 ] = Severity.INFO;
        severityTable[ 1 ] = Severity.DEBUG;
        severityTable[ 0 ] = Severity.TRACE;
    }

    // Maps logger severities to input channel severity levels
    static HashMap<Severity, Short> severityMap = new HashMap<Severity, Short>();
    static {
        // FATAL, ERROR and WARN all collapse to channel level 4.
        severityMap.put( Severity.FATAL, (short) 4 );
        severityMap.put( Severity.ERROR, (short) 4 );
        severityMap.put( Severity.WARN, (short) 4 );
        severityMap.put( Severity.INFO, (short) 2 );
        severityMap.put( Severity.DEBUG, (short) 1 );
        severityMap.put( Severity.TRACE, (short) 0 );
    }

    private InputChannel bwCommManagerInputChannel;
}

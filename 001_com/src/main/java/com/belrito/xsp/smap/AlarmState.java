/*
 * Fixed set of alarm states, each pairing an int code with a label. Each instance registers itself
 * in two static maps when it is constructed, so fromValue and fromLabel can find it, and the
 * private constructor keeps one instance per state.
 */
package com.belrito.xsp.smap;

import java.util.HashMap;

/**
 * 
 * SMAP AlarmState reference implementation
 * <br/> <i>UML Description :</i> <code>AlarmState <<enumeration>> (from SmapMessages)</code>
 *
 */
public class AlarmState
{
    private int value;
    private String label;
    /**
     * Must be declared above the constants, because static initializers run in source order and
     * the maps have to exist before the constructors put into them.
     */
    private static HashMap<Integer, AlarmState> mapValues = new HashMap<Integer, AlarmState>(); // storage for reverse lookup
    private static HashMap<String,AlarmState> mapLabels = new HashMap<String,AlarmState>(); // storage for reverse lookup
    
    public static final AlarmState UNINITIALIZED = new AlarmState( -1, "UNINITIALIZED" );      
    public static final AlarmState OFF = new AlarmState( 0, "Off" );
    public static final AlarmState ON = new AlarmState( 1, "On" );
    public static final AlarmState CLEARED = new AlarmState( 2, "Cleared" );
    
    private AlarmState( int value, String label )
    {
        this.value = value;
        mapValues.put( this.value, this );
        this.label = label;
        mapLabels.put( this.label, this );
    }
    
    public int getValue()
    {
        return this.value;
    }
    
    public String getLabel()
    {
        return this.label;
    }
    
    public static AlarmState fromValue( int value )
    {
        return mapValues.get( value );
    }
    
    public static AlarmState fromLabel( String label )
    {
        return mapLabels.get( label );
    }    
}

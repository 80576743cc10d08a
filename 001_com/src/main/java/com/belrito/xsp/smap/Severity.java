/*
 * Alarm severities ranging from UNINITIALIZED (-1) through CRITICAL (4), each registered by its
 * private constructor in value and label maps for reverse lookup.
 */
package com.belrito.xsp.smap;

import java.util.HashMap;

/**
 * 
 * SMAP AlarmSeverity reference implementation
 * <br/> <i>UML Description :</i> <code>AlarmSeverity <<enumeration>> (from SmapMessages)</code>
 *
 */
public class Severity
{
    private int value;
    private String label;
    /**
     * These maps must stay above the constants, because static fields initialize in source order
     * and the constructor writes into them.
     */
    private static HashMap<Integer, Severity> mapValues = new HashMap<Integer, Severity>(); // storage for reverse lookup
    private static HashMap<String,Severity> mapLabels = new HashMap<String,Severity>(); // storage for reverse lookup

    public static final Severity UNINITIALIZED = new Severity( -1, "UNINITIALIZED" );        
    public static final Severity INFORMATIONAL = new Severity( 0, "Informational" );
    public static final Severity LOW = new Severity( 1, "Low" );
    public static final Severity MEDIUM = new Severity( 2, "Medium" );
    public static final Severity HIGH = new Severity( 3, "High" );
    public static final Severity CRITICAL = new Severity( 4, "Critical" );
    
    /**
     * There is no equals override, so Alarm.deepEquals compares severities by identity; this works
     * because the private constructor leaves one instance per level.
     */
    private Severity( int value, String label )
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
    
    /**
     * Unknown codes such as 5 give null.
     */
    public static Severity fromValue( int value )
    {
        return mapValues.get( value );
    }
    
    public static Severity fromLabel( String label )
    {
        return mapLabels.get( label );
    }
}

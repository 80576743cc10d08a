/*
 * Fixed set of alarm source components, built like the state and severity classes. Each constant's
 * int value and label are stored in two static lookup maps by the private constructor, so one
 * instance exists per value.
 */
package com.belrito.xsp.smap;

import java.util.HashMap;

/**
 * 
 * SMAP AlarmComponent reference implementation
 * <br/> <i>UML Description :</i> <code>AlarmComponent <<enumeration>> (from SmapMessages)</code>
 *
 */
public class Component 
{
    private int value;
    private String label;
    /**
     * Initialized before the constants below, since their constructors put into these maps during
     * static initialization.
     */
    private static HashMap<Integer, Component> mapValues = new HashMap<Integer, Component>(); // storage for reverse lookup
    private static HashMap<String,Component> mapLabels = new HashMap<String,Component>(); // storage for reverse lookup
    
    public static final Component UNINITIALIZED = new Component( -1, "UNINITIALIZED" );        
    public static final Component APPLICATIONSERVER = new Component( 0, "Applicationserver" );
    public static final Component MEDIASERVER = new Component( 1, "Mediaserver" );
    public static final Component NETWORKSERVER = new Component( 2, "Networkserver" );
    public static final Component RELAYSERVER = new Component( 3, "Relayserver" );
    public static final Component SERVICECONTROLPROXY = new Component( 4, "Servicecontrolproxy" );
    public static final Component ELEMENTMANAGEMENTSYSTEM = new Component( 5, "Elementmanagementsystem" );
    public static final Component WEBSERVER = new Component( 6, "Webserver" );
    public static final Component CALLDETAILSERVER = new Component( 7, "Calldetailserver" );
    public static final Component CLIENTMANAGEMENTPROFILESERVER = new Component( 8, "Clientmanagementprofileserver" );
    public static final Component CLIENTMANAGEMENTACCESSSERVER = new Component( 9, "Clientmanagementaccessserver" );
    public static final Component XTENDEDSERVICESPLATFORM = new Component( 10, "Xtendedservicesplatform" );
    
    private Component( int value, String label )
    {
        this.value = value;
        mapValues.put( this.value, this );
        this.label = label;
        mapLabels.put( this.label, this );
    }
    
    /**
     * Alarm.getCorrelationParameter writes this number first, so APPLICATIONSERVER contributes
     * "0;". Renumbering a constant therefore changes alarm equality and hash codes.
     */
    public int getValue()
    {
        return this.value;
    }
    
    public String getLabel()
    {
        return this.label;
    }
    
    /**
     * Returns null for any code outside -1 to 10.
     */
    public static Component fromValue( int value )
    {
        return mapValues.get( value );
    }
    
    /**
     * Matching is exact and case-sensitive: fromLabel("Mediaserver") returns MEDIASERVER, while
     * "MEDIASERVER" finds no key and returns null.
     */
    public static Component fromLabel( String label )
    {
        return mapLabels.get( label );
    }    
}

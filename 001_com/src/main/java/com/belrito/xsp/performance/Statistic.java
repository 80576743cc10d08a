package com.belrito.xsp.performance;

import java.io.Serializable;

/**
 * This class is meant to be sub-classed by Counters and Gauges.
 * It holds their basic attributes, name and value.
 * @see Gauge
 */
public class Statistic
    implements Serializable
{
    protected String name;    
    protected Object value;
    protected Object initialValue;
    
    /**
     * Constructor :<br>
     * Atttribute name is set to the given name and the 
     * statistic's value is set to the given initialValue.
     */
    public Statistic(String name, Object initialValue)
    {
        this.name = name;
        // Value and initialValue start as the same object. setValue replaces only value, which
        // keeps the baseline for resetValue() and for the unset check in SampledAverageGauge.
        this.value = initialValue;
        this.initialValue = initialValue;
    }
    
    /**
     * @return The statistic's name.
     */
    public final String getName() 
    {
        return(name);    
    }
    
    /**
     * @return The statistic's current value.
     */
    public Object getValue( )
    {
        return( value );
    }
    
    /**
     * @return The statistic's initial value.
     */
    public Object getInitialValue( )
    {
        return( initialValue );
    }
    
    /**
     * Set the statistic's current value.
     */
    public void setValue( Object o )
    {
        value = o;
    }
    
    /**
     * Resets the statistic to its initial value.
     */
    public void resetValue( )
    {
        this.value = this.initialValue;
    }
    
    /**
     * Sets the statistic's new initial value and 
     * resets the current value to this initial value.
     */
    public void resetValue( Object value )
    {
        // Moves the baseline as well, so a later resetValue() returns to this value.
        this.initialValue = value;
        this.value = value;
    }
    
    
    /**
     * @return A String representation of the statistic's current value.
     */
    public String toString( )
    {
        // A null value makes this throw NullPointerException.
        return( this.value.toString() );
    }
    
}

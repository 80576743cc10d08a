package com.belrito.xsp.performance;

/**
 * The StringStatistics class is meant to hold a String statistic,
 * name or unique identifier, which is a value of the given type.
 */
public class StringStatistic extends Statistic
{    
    /**
     * Constructor :<br>
     * Atttribute name is set to the given name and the 
     * statistic's value is set to the given initialValue.
     */
    public StringStatistic(String name, String initialValue)
    {
        super(name, initialValue);
    }
}

/*
 * Specialises the statistics table for StringStatistic entries, each holding a string name as its
 * value under an integer index. The string-index adders register with the TableWrapper first and
 * then store through the integer form, which uses the inherited addStatistic. lookupIndex and
 * lookupIndexes search the other way, from a name value back to the index or indexes that hold it.
 */
package com.belrito.xsp.performance;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * A StringTable is a Statistics Table for which the key is a string name, mapped to 
 * a integer index. 
 */
public class StringTable extends StatisticsTable
{
    private String notInitializedValue = "_not_initialized_";

    public StringTable(String stName)
    {
        super(stName);
    }

    public void setNotInitializedValue(String pNotInitializedValue)
    {
        notInitializedValue = pNotInitializedValue;
    }

    public void addStringStatistic(int index, String name)
    {
        // The statistic's own name is the decimal form of the index, e.g. index 7 gives "7", while
        // the given name becomes its value.
        StringStatistic stringStat = new StringStatistic( Integer.toString( index ), name );
        addStatistic(index, stringStat);
    }
    
    public void addStringStatistic(String stringIndex, String name)
        throws InvalidIndexException
    {
        if (tableWrapper != null)
        {
            int index = tableWrapper.addIndex(stringIndex);
            addStringStatistic(index, name);
        }
        else
        {
            throw new InvalidIndexException(stringIndex);
        }
    }
    
    public void addStringStatistic(String stringIndex, String name, int index)
        throws InvalidIndexException
    {
        if (tableWrapper != null)
        {
            // The wrapper throws IllegalArgumentException if this string index is already mapped
            // to a different integer; repeating the same pairing passes.
            tableWrapper.addIndex(stringIndex, index);
            addStringStatistic(index, name);
        }
        else
        {
            throw new InvalidIndexException(stringIndex);
        }
    }
    
    /** 
     * see StatisticsTable.lookupIndex()
     */
    public synchronized int lookupIndex(String value)
    {
        // get an iterator on the Map entries
        Set items = this.ct.entrySet();
        // Hashtable iteration order is not defined, so when several entries hold the same value,
        // the index returned is not fixed.
        Iterator it = items.iterator();
        while (it.hasNext())
        {
            Map.Entry item = (Map.Entry)it.next();
            
            StringStatistic ss  = (StringStatistic)item.getValue();
            if (ss != null)
            {
                String val = (String)ss.getValue();
                if ( val.compareTo(value) == 0 )
                {
                    Integer key = (Integer)item.getKey();
                    return key.intValue();
                }
            }
        }
        
        // No match falls through to the base class, which returns Integer.MAX_VALUE.
        return super.lookupIndex(value);
    }
    
    public synchronized Vector lookupIndexes(String value)
    {
        // Starts with room for two indexes and grows by five; an empty Vector means no entry holds
        // the value.
        Vector vIndexes = new Vector( 2, 5 );
        
        // get an iterator on the Map entries
        Set items = this.ct.entrySet();
        Iterator it = items.iterator();
        while (it.hasNext())
        {
            Map.Entry item = (Map.Entry)it.next();
            
            StringStatistic ss  = (StringStatistic)item.getValue();
            if (ss != null)
            {
                String val = (String)ss.getValue();
                if ( val.compareTo(value) == 0 )
                {
                    Integer key = (Integer)item.getKey();
                    vIndexes.add( key );
                }
            }
        }
        
        return( vIndexes );
    }

}

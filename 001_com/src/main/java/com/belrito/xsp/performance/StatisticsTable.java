/*
 * Holds statistics keyed by integer index, with an optional TableWrapper that maps string indexes
 * to those integers. The string-keyed methods translate through the wrapper and then call the
 * integer-keyed ones. They throw InvalidIndexException when no wrapper is set, so setTableWrapper
 * must be called before string keys are used. Adding or removing by integer also updates the
 * wrapper's set of used indexes when a wrapper exists, which keeps the two in step.
 */
package com.belrito.xsp.performance;

import java.util.Hashtable;

// A StatisticsTable can be seen as a group of statistics, each identified by its index.
public abstract class StatisticsTable
{
    private String name;
    
    // integer index -> statistic
    protected Hashtable ct;
    
    // used to map index String name with its integer correspondant
    protected TableWrapper tableWrapper;
    
    public StatisticsTable(String ctName)
    {
        this.name = ctName;
        // Keys are Integer objects boxed from the int index; values must be Statistic for
        // getValue, setValue and wouldChange to work.
        ct = new Hashtable();
        tableWrapper = null;
    }
    
    public TableWrapper getTableWrapper()
    {
        return tableWrapper;
    }
    
    public void setTableWrapper(TableWrapper tw)
    {
        tableWrapper = tw;
    }
    
    /**
     * Returns null both when no statistic is stored at the index and when the stored value is
     * itself null.
     */
    public Object getValue( int index )
    {
        Object retval = null;
        
        Statistic stat = (Statistic)ct.get( Integer.valueOf( index ) );
        if( stat != null )
            retval = stat.getValue();
        
        return( retval );
    }
    
    public int size()
    {
        return ct.size();
    }

    /**
     * Reports false for an absent index, so setValue never writes to a missing statistic. Equality
     * uses equals, so a stored Long 5 and a new Long 5 count as unchanged; a null old value
     * changes only to a non-null one.
     */
    public boolean wouldChange( int index, Object newValue )
    {
        boolean changed = false;
        Statistic stat = (Statistic)ct.get( Integer.valueOf( index ) );
        if( stat != null )
        {
            Object oldValue = stat.getValue();
            if (oldValue == null)
            {
                if (newValue != null)
                {
                    changed = true;
                }
            }
            else
            {
                if (!oldValue.equals(newValue))
                {
                    changed = true;
                }
            }
        }
        
        return changed;
    }

    public void setValue( int index, Object value )
    {
        // only change the value if it's new
        if (wouldChange(index, value))
        {
            Statistic stat = (Statistic)ct.get( Integer.valueOf( index ) );
            stat.setValue( value );
        }
    }
    
    public Object getValue( String stringIndex )
        throws InvalidIndexException
    {
        Object retval = null;
    
        if (tableWrapper != null)
        {
            // With a wrapper set, an unknown string index yields null instead of an exception.
            if (tableWrapper.indexExists(stringIndex) == true)
            {
                int index = tableWrapper.getIndex(stringIndex);
                retval = getValue(index);
            }
        }
        else
        {
            throw new InvalidIndexException(stringIndex);
        }
    
        return retval;
    }
    
    public String getName()
    {
        return name;
    }
    
    public synchronized Object getStatistic( int index )
    {
        return( ct.get( Integer.valueOf( index ) ) );
    }

    public synchronized Object getStatistic( String stringIndex )
        throws InvalidIndexException
    {
        Object retval = null;
    
        if (tableWrapper != null)
        {
            if (tableWrapper.indexExists(stringIndex) == true)
            {
                int index = tableWrapper.getIndex(stringIndex);
                retval = getStatistic(index);
            }
        }
        else
        {
            throw new InvalidIndexException(stringIndex);
        }
    
        return retval;
    }
    
    public synchronized void addStatistic( int index, Object object )
    {
        Integer idx = Integer.valueOf(index);
        // Removing first makes this replace any entry at the same index. Registering the index
        // with the wrapper moves the wrapper's next free index past it when the two match.
        ct.remove(idx);
        if (tableWrapper != null)
        {
            tableWrapper.addIndex(index);
        }
        ct.put( idx, object );
    }
    
    /**
     * Default lookup, overridden by StringTable.
     * Always returns Integer.MAX_VALUE.
     */
    public synchronized int lookupIndex(String value)
    {
        return Integer.MAX_VALUE;
    }
    
    /**
     * Returns the integer index associated with the new stringIndex.
     */
    public synchronized int addStatistic( String stringIndex,
            Object object )
        throws InvalidIndexException
    {
        int index = 0;
    
        if (tableWrapper != null)
        {
            // The wrapper reuses the integer already mapped to this string or hands out its next
            // free one, so adding the same string twice replaces the statistic at one index.
            index = tableWrapper.addIndex(stringIndex);
            addStatistic(index, object);
        }
        else
        {
            throw new InvalidIndexException(stringIndex);
        }
    
        return index;
    }
    
    public synchronized void removeStatistic(int index)
    {
        ct.remove( Integer.valueOf(index) );
        if (tableWrapper != null)
        {
            tableWrapper.removeIndex(index);
        }
    }
    
    public synchronized void removeStatistic(String stringIndex)
        throws InvalidIndexException
    {
        if (tableWrapper != null)
        {
            if (tableWrapper.indexExists(stringIndex) == true)
            {
                int index = tableWrapper.getIndex(stringIndex);
                // The string mapping is dropped first; removeStatistic(int) then removes the
                // statistic and frees the integer in the wrapper.
                tableWrapper.removeIndex(stringIndex);
                removeStatistic(index);
            }
        }
        else
        {
            throw new InvalidIndexException(stringIndex);
        }
    }
}

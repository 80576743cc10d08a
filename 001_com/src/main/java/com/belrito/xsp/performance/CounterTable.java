package com.belrito.xsp.performance;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * Counter table <p>
 * This class has been created in order to have a counter list whit specific indexes
 *
 */
public class CounterTable extends StatisticsTable {

	/**
	 *  Constructor
	 */
	public CounterTable(String ctName) {
		super(ctName);
	}

	/**
	 *  Returns the value of the statistic for the given index. 
	 *  If the index doesn't exists, return null. Default value is 0.
	 */
	public Object getValue(int index) {
	  	
		// A known index with no counter yet reads as 0. Without a table wrapper every index reads
		// as null, even one that holds a counter.
		if ((tableWrapper != null) && tableWrapper.indexExists(index)) {
			Object result = super.getValue(index);
			if (result == null) {
				// The default is an Integer, while lookupIndex reads counter values as Long.
				result = Integer.valueOf(0); /* default value */
			}
			return result;
		} else {
			return null;
		}
	}
	
	/**
	 * Adds a new counter for the given index and returns it. 
	 */
	public Counter addCounter(int index) {
		// An int-indexed counter is named by the decimal form of its index, e.g. 7 becomes "7".
		String toStr = Integer.toString(index);
		Counter counter = new Counter(toStr);
		addStatistic(index, counter);
		return counter;
	}
	
	/**
	 * Adds a new counter for the given String index and returns it. 
	 * Add the index to the IndexTable if needed. 
	 * Throws InvalidIndexException if table index is not defined. 
	 */
	public Counter addCounter(String stringIndex) throws InvalidIndexException {
	  
		if (tableWrapper != null) {
			// The wrapper maps the string to an int slot. The counter is named by the string
			// itself, not by the slot number.
			int index = tableWrapper.addIndex(stringIndex);
			Counter counter = new Counter(stringIndex);
			addStatistic(index, counter);
			return counter;
		} else {
			throw new InvalidIndexException(stringIndex);
		}
	}
	
	/**
	 * Returns the corresponding stored value for the given String index. 
	 */
	public Counter getCounter(String stringIndex) throws InvalidIndexException {
		return (Counter)super.getStatistic(stringIndex); 
	}
	
	
	/**
	 * Increments the counter for specified counter. If there was no occurence of this index
	 * for this counter, a counter is added with value set to 1.
	 */    
	synchronized public void increment(int index) {
		// Synchronized so that the lookup and the add of a missing counter happen together for
		// other synchronized callers.
		Counter counter = (Counter)getStatistic(index);
		
		if (counter == null) {
			counter = new Counter(Integer.toString(index));
			addStatistic(index, counter);
		}
		
		counter.increment();
	}
	
	
	/**
	 * Increments the counter for specified counter. If there was no occurence of this index
	 * for this counter, a counter is added with value set to 1.
	 */    
	synchronized public void increment(String stringIndex) {
		// With no table wrapper the increment is dropped silently. addCounter(String) throws in
		// that case.
		if (tableWrapper != null) {
			int index = tableWrapper.addIndex(stringIndex);
			this.increment(index);
		}
	}
	
    public int getWrappedIndexFromStringIndex(String stringIndex) {
        
        // Assumes a table wrapper is set.
        return tableWrapper.getIndex(stringIndex);
        
    }
	
	/**
	 * Return the index of the first counter with the specified String representation.
	 */    
	synchronized public int lookupIndex(String strValue)  {
		// Any failure during the scan, such as a value that is not a Long, falls back to the
		// superclass lookup.
		try {
			int value;
			try {
				value = Integer.parseInt(strValue);
			} catch (Exception e) {
				return super.lookupIndex(strValue);
			}
			// Returns the first match in the map's iteration order.
			Set items = ct.entrySet();
			Iterator it = items.iterator();
			while(it.hasNext()) {
				Map.Entry item = (Map.Entry)it.next();
				Counter ss = (Counter)item.getValue();
				if (ss != null) { 
					// Values are cut to int before the compare, so 4294967301 (2^32 + 5) matches
					// "5".
					int i =  (int)((Long)ss.getValue()).longValue();
					if (i == value) {
						Integer key = (Integer)item.getKey();
						
						return (key.intValue());
					}
				}
			}
		} catch (Exception ee) {
			// Fall back to the default lookup
		}
		
		return super.lookupIndex(strValue);
	}
	
	/**
	 * Return the indexes of counters with the specified String representation.
	 */    
	synchronized public Vector lookupIndexes(String strValue)  {
	    // Initialize with capacity of 2, increment by 5.
	    Vector vIndexes = new Vector(2, 5);
		
		try {
		    // A non-numeric string gives an empty vector. A failure partway through the scan
		    // returns the matches found so far.
		    int value = Integer.parseInt(strValue);
	
			Set items = ct.entrySet();
			Iterator it = items.iterator();
			while(it.hasNext()) {
				Map.Entry item = (Map.Entry)it.next();
				Counter ss = (Counter)item.getValue();
				if (ss != null) { 
					int i =  (int)((Long)ss.getValue()).longValue();
					if (i == value) {
						Integer key = (Integer)item.getKey();
							
						vIndexes.add(key);
					}
				}
			}
		} catch (Exception e) {
		    // Return the indexes found so far
		}
		
		return vIndexes;
	}
	
	
	/**
	 * Resets the value of all the counters in the counter table to a specific value,
	 * used at system startup for restoring saved values.  
	 */
	public void resetCounterValue(Long newValue) {
		Iterator iter = ct.values().iterator();

		while (iter.hasNext()) {
			Object obj = iter.next();

			// Entries that are not Counters are skipped.
			if (obj instanceof Counter) {
				Counter counter = (Counter)obj;
				counter.setValue(newValue);
			}
		}
	}
    
    
	public void resetCounterValues() {
        Iterator itr = ct.values().iterator();
        Counter counter = null;
        
        while (itr.hasNext()) {
            // Unlike resetCounterValue, every entry here must be a Counter.
            counter = (Counter)itr.next();
            counter.resetValue();
        }
    }

	
	/**
	 * Set the counter for a specified index. If no counter exists for this index
	 * but the index is known to the table wrapper, a new counter is added. <p>
	 * Throws ClassCastException if value is not compatible with the counter. 
	 */
	public void setValue(int index, Object value) {
		
		// A value is written only when it differs. A counter is created only for an index the
		// wrapper knows, so other values are dropped.
		Statistic stat = (Statistic)ct.get(index);
		
		if (stat != null) {
			
			if (!stat.getValue().equals(value))
				stat.setValue(value); /* upcast if needed */
		
		} else if ((tableWrapper != null) && tableWrapper.indexExists(index)) {
			
			stat = this.addCounter(index);
			stat.setValue(value);
			
		}

	}
	
}

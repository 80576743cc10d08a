package com.belrito.util;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 *  A map implementation that purges items after a certain time to live.
 *  Follows Map interface except:
 *  1) entrySet(), values() and putAll() throw unsupported operation exception
 * 
 *  Implementation
 *  
 *  Tries to follow Map threading guidlines in that same thread modifications
 *  while holding an iterator is ok, but not able to guarantee structural
 *  integrity otherwise.
 *  
 */
public class MapWithExpiration<K,V> implements Map<K,V>
{
    
    // Simple data object for holding map timestamps and values
    static class ValueAndTime<V>
    {
        /**
         * Set by put(), so age counts from the last put of the key, not from reads.
         */
        final long timestamp;
        final V value;
        /**
         * Per-entry flag so that get() returns null only on the first read inside the grace
         * period.
         */
        boolean warningSent;
        
        ValueAndTime( long time, V val )
        {
            this.timestamp = time;
            this.value = val;
            this.warningSent = false;
        }
        
        @Override
        public String toString()
        {
            return new StringBuilder("( ").append(timestamp).append(", ")
                    .append(value).append(" )").toString();
        }
    }
    

    /** Actual map of values	 */
    final LinkedHashMap<K,ValueAndTime<V>> map = new LinkedHashMap<K,ValueAndTime<V>>(); 
    
    final long timeToLive;
    final long gracePeriod;
    final int cleanupPeriod;
    /**
     * Counts every put(). Cleanup runs when it reaches a multiple of cleanupPeriod; with a period
     * of 100 it scans on the 100th, 200th and later puts.
     */
    int cleanupCounter;
    
	/**
	 * Creates a new map with the given expiration settings.
	 * @param timeToLiveMillis
	 *            Time to live for stuff in the map, in milliseconds. Minimum of
	 *            1000 ms.
     * @param gracePeriodMillis
     *          Grace period in milliseconds for entries to stay around after time
     *          to live has expired.
     *          
     * @param cleanupPeriodInCallToPut
     *          A positive integer which determines when the cleanup task runs:
     *          cleanup is triggered once every this many calls to put.
	 */
	public MapWithExpiration( long timeToLiveMillis, long gracePeriodMillis
	        , int cleanupPeriodInCallToPut ) 
	{
        if( timeToLiveMillis < 1000 )
        {
            throw new IllegalArgumentException("timeToLive minimum is 1000 ms)");
        }

        if( gracePeriodMillis < 0 )
        {
            throw new IllegalArgumentException("gracePeriod cannot be negative");
        }

        if( cleanupPeriodInCallToPut < 1 )
        {
            throw new IllegalArgumentException("cleanupPeriod" +
                    " needs to be a positive integer");
        }

        timeToLive = timeToLiveMillis;
        gracePeriod = gracePeriodMillis;
        cleanupPeriod = cleanupPeriodInCallToPut;
        
	}

	
	@Override
	public int size()
	{
		// Includes expired entries that put() or get() has not purged yet.
		return map.size();
	}

	@Override
	public boolean isEmpty()
	{
		return map.isEmpty();
	}

	@Override
	public boolean containsKey(Object key)
	{
		return map.containsKey(key);
	}

	@Override
	public boolean containsValue(Object value)
	{
		for( ValueAndTime<V> vt : map.values() )
		{
		    if( Objects.equals(value, vt.value) )
		    {
		        return true;
		    }
		}
		return false;
	}

	@Override
	/**
	 * Returns the value given a key while it is within timeToLive.
	 * 
	 * Once past the time to live, but still in the grace period, we'll send back a
	 * null once, then send back the value until it's past the grace period. After
	 * that the key is removed and null is returned.
	 */
	public V get(Object key)
	{

		ValueAndTime<V> res = map.get(key);
		
		if( res == null )
		{
			return null;
		}
		
		long now = System.currentTimeMillis();
		
		// With timeToLive 1000, gracePeriod 500 and timestamp 0: at 999 the value is returned. At
		// 1200 the first read returns null and later reads return the value. From 1500 on the
		// entry is removed and null is returned.
		if( now < res.timestamp + timeToLive )
		{
		    return res.value;
		}
		
		if( now < ( res.timestamp + timeToLive + gracePeriod ) )
		{
		    // Really want the one time error to happen when it goes past a
		    // grace period. So if we try to get the same obsolete value again 
		    // we'll return it.
		    if( !res.warningSent )
		    {
		        res.warningSent = true;
		        return null;
		    }
            return res.value;
		}
		
		map.remove(key);
		
		return null;
		
	}

	@Override
	/**
	 * Purge old stuff before putting something new. Returns old value for key, which may
	 * or may not be obsolete (time out exceeded, but still within grace period).
	 */
	public V  put(K key, V value)
	{
        long now = System.currentTimeMillis();
        
        cleanupCounter++;
            
        if( cleanupCounter % cleanupPeriod == 0 )
        {
            
            long cutoverTime = now - (timeToLive + gracePeriod);

            // Walks in LinkedHashMap insertion order and stops at the first entry stamped at or
            // after the cutoff. Entries behind it are left for get() or a later scan. Removal goes
            // through the iterator to avoid ConcurrentModificationException.
            Iterator<Entry<K,ValueAndTime<V>>> iter = map.entrySet().iterator();
            
            while( iter.hasNext() )
            {
                Entry<K,ValueAndTime<V>> next = iter.next();
                
                if( next.getValue().timestamp >= cutoverTime )
                {
                    break;
                }
                
                iter.remove();
            }
            
        }
        
		// A new ValueAndTime is stored, so an overwritten key gets a fresh timestamp and a cleared
		// warning flag. LinkedHashMap keeps the key's old position in iteration order.
		ValueAndTime<V> ret = map.put(key, new ValueAndTime<V>(now,value));

		if( ret == null )
		{
		    return null;
		}
		return ret.value;
		
	}

	@Override
	/**
	 * Removes the entry for the key. Returns its value while still within time to live
	 * plus grace period, otherwise null.
	 */
	public V remove(Object key)
	{
		
		ValueAndTime<V> res = map.remove(key);
		
		if( res == null )
		{
		    return null;
		}
		
		// Same boundary as get(). At exactly timestamp + timeToLive + gracePeriod the value counts
		// as gone and null is returned. The entry is removed either way.
		if( res.timestamp > System.currentTimeMillis() - (timeToLive + gracePeriod) )
		{
		    return res.value;
		}
		
		return null;
		
	}

	/** Unsupported. */
	@Override
	public void putAll(Map<? extends K, ? extends V> m) 
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public void clear()
	{
	    map.clear();
	}

	@Override
	public Set<K> keySet()
	{
		// Live view of the backing map. It holds unpurged expired keys, and removing through it
		// removes entries.
		return map.keySet();
	}

	@Override
	public Collection<V> values()
	{
	    throw new UnsupportedOperationException();
	}

	@Override
	public Set<Entry<K, V>> entrySet()
	{
        throw new UnsupportedOperationException();
	}

    /**
     * Memory equality. May give unpredictable results if items in map expire
     * between the times being compared.
     */
    @Override
    public boolean equals(Object o)
    {
        if( o == this )
        {
            return true;
        }
        if( !(o instanceof Map) )
        {
            return false;
        }
        Map<?,?> m = (Map<?,?>) o;
        if( m.size() != map.size() )
        {
            return false;
        }
        for( Entry<K,ValueAndTime<V>> e : map.entrySet() )
        {
            Object theirs;
            if( o instanceof MapWithExpiration )
            {
                ValueAndTime<?> vt = ((MapWithExpiration<?,?>) o).map.get(e.getKey());
                if( vt == null )
                {
                    return false;
                }
                theirs = vt.value;
            }
            else
            {
                theirs = m.get(e.getKey());
                if( theirs == null && !m.containsKey(e.getKey()) )
                {
                    return false;
                }
            }
            if( !Objects.equals(e.getValue().value, theirs) )
            {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Memory hash code. May give unpredictable results if items in map expire
     * between the times being compared.
     */
	@Override
	public int hashCode()
	{
		int hash = 0;
		for( Entry<K,ValueAndTime<V>> e : map.entrySet() )
		{
		    hash += Objects.hashCode(e.getKey()) ^ Objects.hashCode(e.getValue().value);
		}
		return hash;
	}


}

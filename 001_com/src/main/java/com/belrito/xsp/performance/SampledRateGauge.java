package com.belrito.xsp.performance;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * Keeps the timestamps of the last maxSize events. Reports events per second, minute or hour,
 * measured from the oldest kept timestamp to the current time.
 */
public class SampledRateGauge implements GaugeRequestListener
{
    // sampleData, keeps the timestamps of the samples
    private LinkedList samples;
    
    // max number of samples
    private int maxSize;
    
    // integer which can take one of the values defined below
    private int unitOfTime;

    public static final int PER_SECOND = 0;
    
    public static final int PER_MINUTE = 1;
    
    public static final int PER_HOUR = 2;

    public static final int MAX = 2;
    
    public static final int MIN = 0;


    /**
     * @param maxSamples the maximum number of samples desired.  When more samples
     * are added than this value, the oldest sample is removed.
     * @param isPerMinute indicates rates will be reported as per minute.
     * Specifying false will result in rates reported as per second.
     */
    public SampledRateGauge(int maxSamples, boolean isPerMinute)
    {
        this(maxSamples, isPerMinute ? PER_MINUTE : PER_SECOND);
    }

    /**
     * Out-of-range unit codes are clamped into MIN..MAX. For example, 5 becomes PER_HOUR and -1
     * becomes PER_SECOND.
     */
    public SampledRateGauge(int maxSamples, int pUnitOfTime)
    {
        // set unitOfTime to MAX if pUnitOfTime > MAX
        if (pUnitOfTime > MAX)
        {
            this.unitOfTime = MAX;
        }
        // set unitOfTime to MIN if pUnitOfTime < MIN
        else if (pUnitOfTime < MIN)
        {
            this.unitOfTime = MIN;
        }
        // else set unitOfTime to the given value pUnitOfTime
        else
        {
            this.unitOfTime = pUnitOfTime;
        }

        this.maxSize = maxSamples;
        this.samples = new LinkedList();
    }
    
    public synchronized void addTimestamp( long ts )
    {
        // Timestamps are compared with System.currentTimeMillis(), so they must be milliseconds on
        // that clock. They must be added oldest first, because the first element is taken as the
        // oldest.
        this.samples.addLast( new Long(ts) );
        
        while ( this.samples.size() > this.maxSize )
        {
            this.samples.removeFirst();
        }
    }

    public synchronized String toString()
    {
        StringBuffer s = new StringBuffer( this.samples.size() + " samples:\n" );
        Iterator itr = this.samples.iterator();
        while( itr.hasNext() )
            s.append( itr.next() + "\n" );
        s.append( "\n" );
        s.append("unit of Time = " + unitOfTime + "\n");
        return( s.toString() );
    }

    public synchronized Object getGaugeValue(String statName)
    {
        long numElements = this.samples.size();
        long oldestTimestamp = 0;
        long newestTimestamp = 0;
        long multiplier = 1;
        long rate = 0;
        
        switch(unitOfTime)
        {
            case PER_SECOND :
                multiplier = 1;
                break;
                
            case PER_MINUTE :
                multiplier = 60;
                break;
                
            case PER_HOUR :
                multiplier = 3600;
                break;
                
            default :
                break;
        }
        
        if (numElements >= 1)
        {
            oldestTimestamp = ((Long)this.samples.getFirst()).longValue();
            // Measuring to now rather than to the newest event makes the rate fall while no events
            // arrive.
            newestTimestamp = System.currentTimeMillis();

            // The extra millisecond keeps the divisor positive when the oldest timestamp equals
            // now. A timestamp more than 1 ms in the future makes it zero or negative, and the
            // rate then stays 0.
            long difference = (newestTimestamp - oldestTimestamp) + 1; // in ms
            // Rounded to nearest. Example: 10 events over 5000 ms give (10000 + 2500) / 5000 = 2
            // per second, or (600000 + 2500) / 5000 = 120 per minute.
            if (difference > 0)
            {
                // multiplier * numElements / difference .... difference is in milliseconds, so we must convert to a rate based on seconds
                rate = ((numElements * multiplier * 1000) + difference / 2) / difference;
            }
        }
        
        return(Long.valueOf(rate));
    }
}

package com.belrito.xsp.performance;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * Keeps a sliding window of the most recent long samples and reports their rounded average. It
 * also pushes each new minimum and maximum into the supplied gauges. This class never raises or
 * lowers them when a sample leaves the window, so they cover every sample added, not just the
 * window.
 */
public class SampledAverageGauge implements GaugeRequestListener
{
    // sampleData
    private LinkedList samples;
    
    // max number of samples
    private int maxSize;

    // minGauge indicating to min value of the samples
    private Gauge minGauge;

    // maxGauge indicating to max value of the samples
    private Gauge maxGauge;

    // maxStringStatistic indicating to the StringStatistic that holds the
    // name/id/dn of the maximum value's sender
    private StringStatistic maxStringStatistic;

    // minStringStatistic indicating to the StringStatistic that holds the
    // name/id/dn of the minimum value's sender
    private StringStatistic minStringStatistic;
    
    private boolean allowNegativeSamples = true;
    
    /**
     * @param maxSamples the maximum number of samples desired.  When more samples
     * are added than this value, the oldest sample is removed.
     */
    public SampledAverageGauge(int maxSamples, Gauge min, StringStatistic minString, Gauge max, StringStatistic maxString)
    {
        maxSize = maxSamples;
        this.samples = new LinkedList();
        this.minGauge = min;
        this.maxGauge = max;
        this.maxStringStatistic = maxString;
        this.minStringStatistic = minString;
    }
    
    /**
     * @param maxSamples the maximum number of samples desired.  When more samples
     * are added than this value, the oldest sample is removed.
     */
    public SampledAverageGauge(int maxSamples, Gauge min, Gauge max)
    {
        // With both string statistics null, only the min and max values are tracked, never the
        // names of their senders.
        this(maxSamples, min, null, max, null);
    }
    
    public boolean getAllowNegativeSamples( )
    {
        return(this.allowNegativeSamples);
    }
    
    public void setAllowNegativeSamples( boolean allow )
    {
        this.allowNegativeSamples = allow;
    }
    
    public synchronized void addSample( long sample )
    {
        // Null names mean only the min and max values can change, and their string statistics keep
        // whatever they held before.
        addSample(sample, null, null);
    }
    
    /**
     * Add a sample to the list.
     * @param sample the value to add
     * @param minString the name/dn/userid associated with the minval
     * @param maxString the name/dn/userid associated with the maxval
     */
    public synchronized void addSample( long sample, String minString, String maxString )
    {
        // Negative samples are ignored when they are not allowed
        if (allowNegativeSamples == false && sample < 0)
        {
            return;
        }
        
        // A new instance, never the cached one that a gauge may hold as its initial value.
        Long element = new Long(sample);
        this.samples.addLast( element );
        
        if (minGauge != null)
        {
            // Assumes the gauge holds a Long. Any other value type throws ClassCastException here.
            long minGaugeValue = ((Long)minGauge.getValue()).longValue();
            
            // A gauge still holding its initial value object, as after a reset, counts as unset, so
            // the first sample always replaces it. Example: initial 0, first sample 40 makes min 40
            // even though 40 > 0. A sample of 0 that was recorded stays the min.
            if (sample < minGaugeValue ||
                    minGauge.getValue() == minGauge.getInitialValue())
            {
                // The same Long instance goes into both the window and the gauge.
                minGauge.setValue(element);
                
                // A null name leaves the previous name in place, so the name can belong to an
                // older sample than the current min.
                if (minStringStatistic != null && minString != null)
                {
                    minStringStatistic.setValue(minString);
                }
            }
        }
        
        if (maxGauge != null)
        {
            long maxGaugeValue = ((Long)maxGauge.getValue()).longValue();
            
            if (sample > maxGaugeValue ||
                    maxGauge.getValue() == maxGauge.getInitialValue())
            {
                maxGauge.setValue(element);
                
                if (maxStringStatistic != null && maxString != null)
                {
                    maxStringStatistic.setValue(maxString);
                }
            }
        }
        
        // Trimming comes after the min/max updates, so a sample evicted at once still counts
        // toward them. With maxSize 0 or less the window is empty after every add.
        while ( this.samples.size() > this.maxSize )
        {
            this.samples.removeFirst();
        }
    }

    /**
     * Lists every sample in the window, so the text grows with maxSize.
     */
    public synchronized String toString()
    {
        StringBuffer s = new StringBuffer( this.samples.size() + " samples:\n" );
        Iterator itr = this.samples.iterator();
        while( itr.hasNext() )
            s.append( itr.next() + "\n" );
        s.append( "\n" );
        if (minGauge != null)
        {
            s.append("min = " + (Long)minGauge.getValue() + "\n");
        }
        
        if (minStringStatistic != null)
        {
            s.append("minString = " + (String)minStringStatistic.getValue() + "\n");
        }
        
        if (maxGauge != null)
        {
            s.append("max = " + (Long)maxGauge.getValue() + "\n");
        }
        
        if (maxStringStatistic != null)
        {
            s.append("maxString = " + (String)maxStringStatistic.getValue() + "\n");
        }
        
        return(s.toString());
    }
    
    public synchronized Object getGaugeValue(String statName)
    {
        long average = 0;
        long total = 0;
        long numElements = this.samples.size();

        Iterator it = this.samples.iterator();
        while( it.hasNext() )
        {
            total += ((Long)it.next()).longValue();
        }
        
        // An empty window reports 0 rather than dividing by zero. Adding half the count before
        // dividing rounds to the nearest whole number, with halves going up. Example: 1, 2, 2
        // gives total 5 and (5 + 1) / 3 = 2. Example: 1, 2 gives total 3 and (3 + 1) / 2 = 2.
        if( numElements != 0 )
        {
            // do rounding to nearest integral, if not already rounded to nearest integral:
            //   total / numElements is already truncated to the
            //   largest integer <= (total / numElements).
            //   
            // total % numElements is
            //   total - (numElements * (total / numElements))
            //   
            // total + numElements / 2
            //   which is
            //   total + (numElements / 2)
            //   we don't want total + (0.5 * numElements), nor do we want
            //   (total + numElements) / 2
            //   
            // dividing by numElements:
            //   (total + numElements / 2) / numElements
            
            average = Math.floorDiv(total + (numElements / 2), numElements);
        }
        
        return( Long.valueOf(average) );
    }
}

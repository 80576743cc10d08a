package com.belrito.xsp.performance;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * Sliding window of boolean outcomes. The gauge value is the rounded percentage of true entries
 * among the last maxSize added.
 */
public class SampledPercentageGauge implements GaugeRequestListener
{
    // sampleData
    private LinkedList samples = new LinkedList();

    // max number of samples
    private int maxSize;

    /**
     * @param maxSamples the maximum number of samples desired.  When more samples
     * are added than this value, the oldest sample is removed.
     */
    public SampledPercentageGauge(int maxSamples)
    {
        this.maxSize = maxSamples;
    }

    public synchronized void addBaseline( )
    {
        // Baseline entries count only in the denominator.
        this.samples.addLast( Boolean.FALSE );
        
        // With maxSize 0 or less the window stays empty, so the gauge always reports 0.
        while ( this.samples.size() > this.maxSize )
        {
            this.samples.removeFirst();
        }
    }
    
    public synchronized void addInterested( )
    {
        this.samples.addLast( Boolean.TRUE );
        
        while ( this.samples.size() > this.maxSize )
        {
            this.samples.removeFirst();
        }
    }

    public synchronized String toString()
    {
        StringBuilder s = new StringBuilder( this.samples.size() + " samples:\n" );
        
        Iterator itr = this.samples.iterator();
        while( itr.hasNext() )
            s.append( itr.next() + "\n" );
        
        s.append( "\n" );
        
        return( s.toString() );
    }

    public synchronized Object getGaugeValue(String statName)
    {
        long numTrues = 0;
        long numElements = this.samples.size();
        long percentage = 0;
        
        // An empty window reports 0. Rounds to nearest by adding half the count first. Example: 1
        // true of 3 gives (100 + 1) / 3 = 33. Example: 2 true of 3 gives (200 + 1) / 3 = 67.
        if( numElements != 0 )
        {
            Iterator it = this.samples.iterator();
            while( it.hasNext() )
            {
                if( ((Boolean)it.next()).booleanValue() == true )
                    ++numTrues;
            }
            
            // do rounding to nearest integral, if not already rounded to nearest integral:
            //   (numTrues * 100) / numElements is already truncated to the
            //   largest integer <= (numTrues * 100) / numElements.
            //   
            // (numTrues * 100) % numElements is
            //   (numTrues * 100) - (numElements * ((numTrues * 100) / numElements))
            //   
            // (numTrues * 100) + numElements / 2
            //   which is
            //   (numTrues * 100) + (numElements / 2)
            //   we don't want (numTrues * 100) + (0.5 * numElements), nor do
            //   we want ((numTrues * 100) + numElements) / 2
            //   
            // dividing by numElements:
            //   ((numTrues * 100) + numElements / 2) / numElements

            percentage = (((numTrues * 100) + (numElements / 2)) / numElements);
        }
        
        return( Long.valueOf(percentage) );
    }
}

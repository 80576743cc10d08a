/*
 * Keeps one rolling percentage gauge per string entry, each created on the first baseline or
 * interested call for that entry, all capped at the same sample count. getGaugeValue looks up the
 * gauge by the requested stat name, so entry keys and stat names share one key space.
 */
package com.belrito.xsp.performance;

import java.util.Enumeration;
import java.util.Hashtable;

public class SampledPercentageGaugeTable implements GaugeRequestListener
{
    private Hashtable tableEntries = new Hashtable();

    private int maxSamples;

    /**
     * maxSamples is fixed here and passed to every gauge the table creates later.
     */
    public SampledPercentageGaugeTable(int maxSamples)
    {
        this.maxSamples = maxSamples;
    }

    public synchronized void addBaseline(String entry)
    {
        SampledPercentageGauge grl = (SampledPercentageGauge)tableEntries.get(entry);
        if (grl != null)
        {
            grl.addBaseline();
        }
        else
        {
            // An unknown entry gets a new gauge whose first sample is this baseline.
            grl = new SampledPercentageGauge(maxSamples);
            grl.addBaseline();
            tableEntries.put(entry, grl);
        }
    }
    

    public synchronized void addInterested(String entry)
    {
        SampledPercentageGauge grl = (SampledPercentageGauge)tableEntries.get(entry);
        if (grl != null)
        {
            grl.addInterested();
        }
        else
        {
            grl = new SampledPercentageGauge(maxSamples);
            grl.addInterested();
            tableEntries.put(entry, grl);
        }
    }

    public Object getGaugeValue(String statName)
    {
        Long retval = null;
        // An entry never recorded gives null rather than 0. Example: three interested and one
        // baseline give (300 + 2) / 4 = 75.
        SampledPercentageGauge grl = (SampledPercentageGauge)tableEntries.get(statName);
        if (grl != null)
        {
            retval = (Long)grl.getGaugeValue(statName);
        }
        return retval;
    }

    public synchronized void dumpContents()
    {
        StringBuffer sb = new StringBuffer("SampledPercentageGaugeTable:\n");
        
        Enumeration enumeration = tableEntries.keys();
        while (enumeration.hasMoreElements())
        {
            String key = (String)enumeration.nextElement();
            SampledPercentageGauge grl = (SampledPercentageGauge)tableEntries.get(key);
            grl.getGaugeValue( key );
        }
    }
}

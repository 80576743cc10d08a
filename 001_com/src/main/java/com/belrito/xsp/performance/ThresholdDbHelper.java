package com.belrito.xsp.performance;

/**
 * Interface ThresholdDbHelper must be implemented by DbHelpers in order 
 * to persist threshold objects
 */
public interface ThresholdDbHelper
{
    /**
     * persist details of a counterThreshold
     */
    public void persistCounterThreshold(int pType, CounterThreshold pCt, int pCounterID)
    throws Exception;

    /**
     * persist details of a gaugeThreshold
     */
    public void persistGaugeThreshold(int pType, GaugeThreshold pGt, int pGaugeID)
    throws Exception;
}

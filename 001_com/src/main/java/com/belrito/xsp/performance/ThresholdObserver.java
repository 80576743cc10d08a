package com.belrito.xsp.performance;

/**
 * Any class that implements this interface should be notified of all
 * threshold breaches.
 * @see CounterThreshold
 * @see GaugeThreshold
 */
public interface ThresholdObserver
{
    /**
     * @param evtType The event tu signal to the observer.
     * @param evtValue The value associated to the event.
     * @param evtIndex The associated index to the event.
     * @see ThresholdConstants
     */
    public void update(int evtType, Long evtValue, int evtIndex);
}

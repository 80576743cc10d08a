package com.belrito.xsp.logging;

/**
 * Callback installed through LogManager.setAlarmInterface; DefaultLogManager ignores it, so it is
 * never called there.
 */
public interface LogAlarmInterface
{
    /**
     * This method allows the configurator to notify of queue overflow
     * 
     */
    public void raiseQueueFullAlarm(String processIdentity, int numMsgsDropped);
    
    /**
     * This method clears a previously raised queue overflow alarm.
     */
    public void clearQueueFullAlarm(String processIdentity, int numMsgsDropped);    
}

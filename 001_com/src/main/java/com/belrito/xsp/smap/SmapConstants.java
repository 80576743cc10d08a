package com.belrito.xsp.smap;

/**
 * Constants shared by the SMAP messages.
 */
public final class SmapConstants
{
    private SmapConstants()
    {}

    /**
     * The outcome of a ClearAlarmRequest, carried by ClearAlarmResponse. It travels as its name,
     * which valueOf reads back.
     */
    public enum ClearReturnCodes
    {
        SUCCESS,
        UNKNOWN_ALARM,
        MANUAL_CLEAR_NOT_SUPPORTED
    }
}

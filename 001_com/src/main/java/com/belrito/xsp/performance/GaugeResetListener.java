/*
 * Called by GaugeTable.resetGaugeValues, in pass-through mode, after its gauges reset.
 */
package com.belrito.xsp.performance;

public interface GaugeResetListener {
    public void reset();
}

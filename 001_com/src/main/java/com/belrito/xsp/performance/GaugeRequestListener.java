/*
 * Callback that supplies a statistic's current value on demand, keyed by name.
 */
package com.belrito.xsp.performance;

public interface GaugeRequestListener {
	public Object getGaugeValue(String stat);
}

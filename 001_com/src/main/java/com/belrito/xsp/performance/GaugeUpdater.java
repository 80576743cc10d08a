package com.belrito.xsp.performance;

/**
 * Interface used to update Perf gauges.
 */

public interface GaugeUpdater {
	/**
	 * The setGaugeValue method is called by the underlying implementation. 
	 */
	
	public void setGaugeValue(String stat, String value);
}

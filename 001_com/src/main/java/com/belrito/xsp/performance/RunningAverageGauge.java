package com.belrito.xsp.performance;

/**
 * Average calculation for a gauge, thread safe. <p>
 * The implementation of this interface computes the average value
 * of samples and returns the value to pass to the gauge when its
 * getValue() method is called.<p>
 * It computes the average in a thread safe way and also records
 * the number of samples, and the minimum and maximum values inputed
 * into the calculation.
 */

public class RunningAverageGauge
    implements GaugeRequestListener, GaugeUpdater 
{
    /**
     * The total and the count are longs; a very large total wraps around without warning.
     */
    private long nbSamples;
    private long runningTotal;

    private Gauge minGauge;
    private Gauge maxGauge;

    private StringStatistic maxStringStatistic;
    private StringStatistic minStringStatistic;

    /**
     * Allow negative samples.
     * Defaults to true, but can be set to false for gauge that do not allow
     * negative values.
     */
    private boolean allowNegativeSamples = true;

    /**
     * Constructor.
     */
    public
    RunningAverageGauge(Gauge min, StringStatistic minString, Gauge max, StringStatistic maxString) {
        minGauge = min;
        maxGauge = max;
        maxStringStatistic = maxString;
        minStringStatistic = minString;
        nbSamples = 0;
        runningTotal = 0;
    }

    public RunningAverageGauge(Gauge min, Gauge max) {
        this(min, null, max, null);
    }

    public boolean getAllowNegativeSamples() {
        return allowNegativeSamples;
    }

    public void setAllowNegativeSamples(boolean allow) {
        allowNegativeSamples = allow;
    }

    /**
     * Adds a sample to the collection of samples.
     */
    public synchronized void addSample(long sample) {
        // Passes null strings, so the min and max string stats stay unchanged.
        addSample(sample, null, null);
    }

    /**
     * If sample is a new min or max value, then the optional strings.
     * representing min and max is set int the string stats that
     * represent them.
     */
    public synchronized void addSample(
        long sample,
        String minString,
        String maxString)
    {
        // A rejected negative sample affects neither the average nor the min and max.
        if (!allowNegativeSamples && (sample < 0)) {
            return;
        }
        // A new instance, never the cached one that a gauge may hold as its initial value.
        Long element = new Long(sample);

        runningTotal += sample;
        nbSamples += 1;

        /** 
         * check to see if this is new min and if so change value if min gauge
         * was specified
         */
        if (minGauge != null) {
        	// The gauge value must be a Long. While the gauge still holds its initial value object,
        	// as after a reset, any sample replaces it, so an initial 0 does not pin the minimum at
        	// 0, while a sample of 0 that was recorded stays the minimum.
        	long minGaugeValue = ((Long)minGauge.getValue()).longValue();
        	if ((sample < minGaugeValue) ||
        			(minGauge.getValue() == minGauge.getInitialValue())) {
                minGauge.setValue(element);

                if (minStringStatistic != null && minString != null) {
                    minStringStatistic.setValue(minString);
                }
            }
        }

        /** 
         * check to see if this is new max and if so change value if max gauge
         * was specified
         */
        if (maxGauge != null) {
        	// Same rule for the maximum: a gauge still holding its initial value takes any sample.
        	long maxGaugeValue = ((Long)maxGauge.getValue()).longValue();
        	if ((sample > maxGaugeValue) ||
        			(maxGauge.getValue() == maxGauge.getInitialValue())) {
                maxGauge.setValue(element);
                
                if (maxStringStatistic != null && maxString != null) {
                    maxStringStatistic.setValue(maxString);
                }
            }
        }
    }

    public synchronized String toString() {
        StringBuffer s = new StringBuffer(
            nbSamples + " samples for a total of " + runningTotal + "\n");

        s.append("\n");

        if (minGauge != null) {
            s.append("min = " + ((Long)minGauge.getValue()) + "\n");
        }

        if (minStringStatistic != null) {
            s.append(
                "minString = " + ((String)minStringStatistic.getValue()) + "\n");
        }

        if (maxGauge != null) {
            s.append("max = " + ((Long)maxGauge.getValue()) + "\n");
        }

        if (maxStringStatistic != null) {
            s.append(
                "maxString = " + ((String)maxStringStatistic.getValue()) + "\n");
        }

        return s.toString();
    }

    /**
     * Called when the gauges value is being retrieved, calculates the gauge value as
     * the running total divided by the number of samples. 
     */
    public synchronized Object getGaugeValue(String statName) {
        long average = 0;
        
        if (nbSamples != 0) {
            // Round to nearest.
            average = (runningTotal + nbSamples / 2) / nbSamples;
        }
        
        // With no samples the result is 0, boxed as a Long.
        return average;
    }

    /**
     * Called when the gauge has been reset, to reset the running total and number of samples. 
     */
	public synchronized void setGaugeValue(String statName, String value) {
		if (value != null) {
			// Only "0" clears the total and the count; any other value is ignored.
			if (value.equals("0")) {
				this.runningTotal = 0;
				this.nbSamples = 0;
			}
		}
	}
}

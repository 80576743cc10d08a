package com.belrito.xsp.performance;

import java.util.Iterator;

/**
 * The GaugeTable class. <p>
 * Each gauge table is associated with a gauge request listener service
 * running as background for updating the values. Each time getValue
 * or setValue is called on a particular index the request listener
 * is notified.
 *
 */
public class GaugeTable extends StatisticsTable {
    //  Interface used to refresh the gauge value.
    //  Called when data are requested via getValue()
    protected GaugeRequestListener gaugeReqListener;
    //  Interface used to set the gauge value.
    protected GaugeUpdater gaugeUpdater; 
    //  Interface used to reset the the gauge value.
    protected GaugeResetListener gaugeResetListener;
    /**
     * Off by default, so calls without a stored gauge are not forwarded.
     */
    private boolean passThrough = false;
    
    //  passThrough is a flag for protected operations, it controls passing
    //  getValues, setValues, and reset, through to the gaugeRequestListener.
    //  to the gaugeUpdater, the default is to not pass values through.
    //
    //  To overide the default setting concrete subclasses can override these methods
    //  or the public interface for addGaugeTable in the PerfMgr can be changed.
    
	/**
	 * Constructor 
	 */
	public GaugeTable(String gtName, GaugeRequestListener gaugeReqListener) {
	    this(gtName, gaugeReqListener, false);
	}
	
	 /**
     * Constructor 
     */
    public GaugeTable(String gtName, GaugeRequestListener gaugeReqListener, boolean passThrough) {
        super(gtName);
        this.gaugeReqListener = gaugeReqListener;
        // Gauges copy the updater when they are created. Set it with addAGaugeUpdater before
        // adding gauges, because existing gauges keep what they got.
        this.gaugeUpdater = null;
        this.passThrough = passThrough;
    }
	
	
	/**
	 *  Returns the value of the gauge for the given index.
	 */
	public Object getValue(int index) {
		Gauge gauge = (Gauge)getStatistic(index);
		Object result = null;
		
		if (gauge != null) {
			// The gauge's own listener answers if it has one.
			result = gauge.getValue(gauge.getName());
		}

		// With passThrough, the table listener's answer replaces the gauge's value even when a
		// gauge exists. The index is passed as its decimal string.
		if ((passThrough) && (gaugeReqListener != null)) {
		    result = gaugeReqListener.getGaugeValue(String.valueOf(index));
		}
		return (result);
	}

	/**
	 * Add a new Gauge in the table for the specified index. The new gauge
	 * has an initial value of null.
	 */
	public void addGauge(int index) {
		Gauge gauge = new Gauge(Integer.toString(index));
		gauge.addAGaugeRequestListener(this.gaugeReqListener);
		gauge.addAGaugeUpdater(gaugeUpdater);
		addStatistic(index, gauge);
	}

	/**
	 * Add an index to the table and create a new Gauge
	 * for the specified index. The new gauge has an initial value of null.
	 * Throws InvalidIndexException if table index is undefined 
	 */
	public void addGauge(String stringIndex) throws InvalidIndexException {
		if (tableWrapper != null) {
			// The wrapper assigns the int slot for the string.
			int index = tableWrapper.addIndex(stringIndex);  
			Gauge gauge = new Gauge(stringIndex);
			gauge.addAGaugeRequestListener(this.gaugeReqListener);
			gauge.addAGaugeUpdater(gaugeUpdater);
			addStatistic(index, gauge);
		} else {
			throw new InvalidIndexException(stringIndex);
		}
	}
	
	/**
     * Add an index to the table and create a new Gauge
     * for the specified index. The new gauge has an initial value of null.
     * Throws InvalidIndexException if table index is undefined 
     */
    public void addGaugeAtIndex(String stringIndex, int index) throws InvalidIndexException {
        if (tableWrapper != null) {
            // Here the caller chooses the slot instead of the wrapper.
            tableWrapper.addIndex(stringIndex, index);  
            Gauge gauge = new Gauge(stringIndex);
            gauge.addAGaugeRequestListener(this.gaugeReqListener);
            gauge.addAGaugeUpdater(gaugeUpdater);
            addStatistic(index, gauge);
        } else {
            throw new InvalidIndexException(stringIndex);
        }
    }

	/**
	 * Register a GaugeUpdater object for gauge changes. */
	public void addAGaugeUpdater(GaugeUpdater gu) {
		gaugeUpdater = gu;
	}

	/**
	 * Unregister the gauge request listener.
	 */
	public void removeAGaugeRequestListener(GaugeRequestListener grl) {
		// Gauges already added keep the listener they were given.
		gaugeReqListener = null;
	}
	
	/**
     * Register an GaugeResetListener for gauge reset. */
	public void addGaugeResetListener(GaugeResetListener grl) {
		gaugeResetListener = grl;
	}
	
	/**
     * Unregister a GaugeResetListener for gauge reset. */
	public void removeGaugeResetListener(GaugeResetListener grl) {
		gaugeResetListener = null;
	}
	
	
	/**
	 *  Set the gauge value in the specified index position. 
	 *  Throws ClassCastException if value is not compatible with the gauge. 
	 */
	public void setValue(int index, Object o) {
		Gauge gauge = (Gauge)getStatistic(index);
		Object result = null;
		
		// An existing gauge takes the value. Pass-through applies only to an index with no gauge.
		if (gauge != null) {
			gauge.setValue(gauge.getName(), o);
		} else if ((passThrough) && (gaugeUpdater != null) ) {
		    gaugeUpdater.setGaugeValue(String.valueOf(index), o.toString());
		}
	}
	
    /**
     * Reset all gauges in this table. 
     */
    
    public void resetGaugeValues() {
        Iterator itr = ct.values().iterator();
        Gauge gauge = null;
        
        while (itr.hasNext()) {
            // Every entry must be a Gauge.
            gauge = (Gauge)itr.next();
            gauge.resetValue();
        }
        // Runs only with passThrough, after the local gauges are reset.
        if ((passThrough) && (gaugeResetListener != null)) {
	    	gaugeResetListener.reset();
	    }
    }

}

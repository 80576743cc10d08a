package com.belrito.xsp.performance;

/**
 * <u>
 * General purpose gauge stat (Any values allowed). For a gauge
 * there's no increment methods. Instead when a GaugeRequestListener
 * is registered, a getValue() call on this class is forwarded to
 * the GaugeRequestListener to allow the client code to supply the
 * value of the gauge. <p>
 * This values can be set at any moment so no synchronization is necessary<p>
 * This class implements Observer pattern : listeners are added with
 * addAGaugeRequestListener, and removed with removeAGaugeRequestListener
 * </u>
 */
public final class Gauge extends Statistic {
	//	Interface used to refresh the gauge value.
	//  Called when data are requested via getValue()
	protected GaugeRequestListener gaugeReqListener;
	//	Interface used to set the gauge value.
	protected GaugeUpdater gaugeUpdater;
	
	/**
	 * Constructor
	 */
	public Gauge(String name) {
		// A new gauge starts with a null value.
		super(name, null);
	}
	
	/**
	 * Gets the value of the gauge.
	 * The listener can be seen as a callback method that must
	 * return a value of type Long. 
	 */
	public Object getValue(String name) {
		// While a listener is registered, the stored value is ignored and the listener is asked
		// under the given name.
		if (gaugeReqListener == null) {
			return(super.getValue());
		} else {
			return(gaugeReqListener.getGaugeValue(name));
		}
	}
	
	public Object getValue() {
		if (gaugeReqListener == null) {
			return(super.getValue());
		} else {
			return(gaugeReqListener.getGaugeValue(name));
		}
	}
	
	/**
	 * Sets the value using the gauge's own name.
	 * Ambiguous stat is converted to long if possible.
	 */
	public void setValue(Object o) {
		
		// Only Long and String are accepted; any other type is ignored. A non-numeric String
		// throws NumberFormatException.
		if (o instanceof Long) {
			setValue(name, o);
		} else if (o instanceof String) {
			setValue(name, Long.valueOf((String)o));
		}
    }
	
	
	
	/**
	 * Sets the value.
	 * The value is passed to the super class (Store method) and,
	 * if a GaugeUpdater is registered, forwarded to it as well.
	 * Ambiguous stat is converted to long if possible.
	 */
	public void setValue(String name, Object o) {
		if (o instanceof Long) {
			super.setValue(o);
		} else if (o instanceof String) {
			super.setValue(Long.valueOf((String)o));
		}

		// The updater gets the original text, so "007" is stored as 7 but forwarded as "007".
		if (gaugeUpdater != null) {
			if (o instanceof String) {
				gaugeUpdater.setGaugeValue(name, (String)o);
			} else if (o instanceof Long) {
				gaugeUpdater.setGaugeValue(name, ((Long)o).toString());
			}
		}
	}
	

	/**
	 * Register an object to be queried for the gauge value.
	 */
	public void addAGaugeRequestListener(GaugeRequestListener grl) {
		// Only one listener is kept; a later registration replaces the earlier one.
		gaugeReqListener = grl;
	}

	/**
	 * Unregister the object queried for the gauge value.
	 */
	public void removeAGaugeRequestListener(GaugeRequestListener grl) {
		// Clears the listener whatever argument is passed.
		gaugeReqListener = null;
	}

	/**
	 * Register an GaugeUpdater object for gauge changes. 
	 */
	public void addAGaugeUpdater(GaugeUpdater gu) {
		gaugeUpdater = gu;
	}
}

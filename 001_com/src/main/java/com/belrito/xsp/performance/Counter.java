package com.belrito.xsp.performance;

/**
 * A derivative of the Statistic class this class implement a simple 32-bit
 * counter storage class. It is important to note that there is no replicating
 * or sharing of shared within the class to support warning threshold or the
 * like. This would need to be accomplished using Java Bean functionality or a
 * lesson from SNMMP, and MIBs that specify thresholds and traps.
 * 
 */
public final class Counter extends Statistic
{
	/**
	 * The maximum counter can attain before rolling over.
	 */
	public static final long MAX_COUNTER_VAL = (1L << 32L) - 1L;

	/**
	 * count information on what the current counter is indeed.
	 */
	private long count = 0;

	/**
	 * Counter simply gets a counter and sets it up. In this context simply
	 * means the counter is a simple statistic that is not organized in a table.
	 * 
	 * @param name
	 *            The name of the counter.
	 */
	public Counter(String name)
	{
		// The count lives in this class's own field, and getValue reports it rather than the value
		// passed to Statistic.
		super(name, null);
	}

	// ----------------------------------------------------------------------
	// Required overrides of Statistic
	// ----------------------------------------------------------------------

	/**
	 * Gets the value as a basic type.
	 * 
	 * @return A Long number containing the counter's current value.
	 */
	public Object getValue()
	{
		return (count);
	}

	/**
	 * Sets the value of the counter here..
	 * 
	 * @param o
	 *            The value to set the counter to.
	 */
	public synchronized void setValue(Object o)
	{
		// Neither branch checks the range, so negative values or values above MAX_COUNTER_VAL are
		// stored as given. Other types are ignored, and a non-decimal string throws
		// NumberFormatException.
		if (o instanceof Long)
		{
			count = ((Long) o).longValue();
		}
		else if (o instanceof String)
		{
			count = Long.parseLong((String) o, 10);
		}
	}

	/**
	 * Resets this statistic to its default value.
	 */
	public synchronized void resetValue()
	{
		count = 0;
	}

	/**
	 * Resets this statistic to newValue. There really is no reason for this
	 * function, but it is useful when operating through Statistic interface.
	 * 
	 * @param value
	 *            The value to reset the statistic to.
	 */
	public void resetValue(Object value)
	{
		setValue(value);
	}

	// ----------------------------------------------------------------------
	// Functionality for counter itself
	// ----------------------------------------------------------------------

	/**
	 * Increments a counter and handles rollover of the value itself.
	 */
	public synchronized void increment()
	{
		// Wraps like an unsigned 32-bit counter: 4294967295 increments to 0. A count already above
		// the maximum also drops to 0 on the next increment.
		if (++count > MAX_COUNTER_VAL)
		{
			count = 0;
		}
	}

	/**
	 * Gets the counter as a string.
	 * 
	 * @return The string equivalent of the value itself.
	 */
	public String toString()
	{
		return Long.toString(count);
	}

}

package com.belrito.xsp.performance;

/**
 * The ControlColumnTable is an extension class of the ObservedCounterTable.
 * Which, enables the use of controls for sub items, i.e: <b>createRow</b> and
 * <b>deleteRow</b>.
 * 
 * Observers may be notified with any changes that are made to this table.
 */
class ControlColumnTable extends ObservedCounterTable
{
	private int deleteValue;

	private int createValue;

	/**
	 * An ControlColumnTable extends and overrides the setValue and index
	 * looking given an ObservedCounterTable base's implementation, and takes
	 * into consideration the control values of createRow and deleteRow.
	 * 
	 * @param name
	 *            The name of the statistic to add.
	 * @param thObserver
	 *            The ThresholdObserver to notify.
	 * @param columnId
	 *            The number to change when a threshold is crossed.
	 * @param createValue
	 *            The value that indicates createRow.
	 * @param deleteValue
	 *            The value that indication deleteRow.
	 * @throws Exception
	 *             General Exception case.
	 * @see ThresholdObserver
	 */
	public ControlColumnTable(String name, ThresholdObserver thObserver, int columnId, int createValue, int deleteValue)
			throws Exception
	{

		super(name, thObserver, columnId);
		this.createValue = createValue;
		this.deleteValue = deleteValue;
		this.columnId = columnId;
	}

	/**
	 * This method has been overridden to accept the control flow features of
	 * this table type.
	 * 
	 * @param index
	 *            the index of the value.
	 * @param value
	 *            the value.
	 */
	public void setValue(int index, Object value)
	{
		boolean changed = false;
		int operation = 0; // 0 = nothing, 1 = delete, 2 = create, 3 = update

		// A delete applies only to an existing row and a create only to a missing one. Any other
		// value is an update, signalled only if it would change the stored value.
		Statistic stat = (Statistic) ct.get(index);

		int cmd;
		// Long values are truncated to int. Any type other than String or Long must be an Integer,
		// or the cast throws.
		if (value instanceof String)
		{
			cmd = Integer.parseInt((String) value, 10);
		}
		else if (value instanceof Long)
		{
			cmd = ((Long) value).intValue();
		}
		else
		{
			cmd = (Integer) value;
		}

		// If createValue equals deleteValue, the delete test wins.
		if (cmd == deleteValue)
		{
			/**
			 * delete the row only if it exists
			 */
			if (stat != null)
			{
				operation = 1;
				changed = true;
			}
		}
		else if (cmd == createValue)
		{
			if (stat == null)
			{
				operation = 2;
				changed = true;
			}
		}
		else
		{
			operation = 3;
			changed = super.wouldChange(index, value);
		}

		if (changed)
		{
			// The command value itself is stored, and only then is the observer told the
			// operation, index and column.
			super.setValueSilent(index, value);
			thObserver.update(operation, (long)index, this.columnId);
		}
	}

	/**
	 * This method overrides the base class's setValueSilent method.
	 * 
	 * @param index
	 *            The index of the value.
	 * @param value
	 *            The value.
	 */
	public void setValueSilent(int index, Object value)
	{
		super.setValueSilent(index, value);
	}

}

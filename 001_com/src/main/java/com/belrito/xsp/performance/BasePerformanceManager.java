package com.belrito.xsp.performance;

import java.io.Writer;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

/**
 * Performance management functionality which is extremely counter-centric.
 * Holds counters, gauges, string statistics and statistic tables, provides
 * querying and updating of them, and generates XML based performance reports.
 * 
 */
public final class BasePerformanceManager implements AbstractPerformanceManager
{
	/**
	 * Shared zero used to clear counters and counter tables, and as the reset counter's starting
	 * value.
	 */
	private static final Long LONG_0 = Long.valueOf(0);

	/**
	 * statTable contatins mappings between a string defining the statistic
	 * name, and the actually storage mechanism.
	 */
	protected Hashtable<String, Object> statTable = new Hashtable<String, Object>();

	/**
	 * ResetCounter simple implemenetation of a counter that when set
	 * dynamically change resets all counters in the table.
	 * 
	 */
	class ResetCounter extends Statistic
	{
		/**
		 * Registered under this key by the constructor, so setStatistic with this name reaches it.
		 * Adding another statistic under the same name replaces it.
		 */
		public static final String NAME = "resetAllCounters";

		public ResetCounter()
		{
			super(NAME, LONG_0);
		}

		//
		// Statistic interface
		//

		/**
		 * Set a new statistic's value, automatically resets all the counters
		 * and statistics if set to anything other than zero.
		 * 
		 * @param o
		 *            The value to set the statistic to.
		 */
		public synchronized void setValue(Object o)
		{
			Long newValue;

			// Strings are parsed as decimal longs, so a non-numeric string throws
			// NumberFormatException. Any type other than String or Long is ignored.
			if (o instanceof String)
			{
				newValue = Long.parseLong((String) o);
			}
			else if (o instanceof Long)
			{
				newValue = (Long) o;
			}
			else
			{
				return;
			}

			/**
			 * If non-zero, reset all statistics and reset the reset value to
			 * zero.
			 */
			if (newValue.longValue() != 0)
			{
				// Counters and counter tables go back to zero, while gauges and gauge tables use
				// their own reset. String statistics, string tables and table wrappers are left
				// unchanged.
				Iterator iter = statTable.values().iterator();
				while (iter.hasNext())
				{
					Object stat = iter.next();
					if (stat instanceof Counter)
					{
						Counter counter = (Counter) stat;
						counter.setValue(LONG_0);
					}
					else if (stat instanceof CounterTable)
					{
						CounterTable table = (CounterTable) stat;
						table.resetCounterValue(LONG_0);
					}
					else if (stat instanceof Gauge)
					{
						Gauge gauge = (Gauge) stat;
						gauge.resetValue();
					}
					else if (stat instanceof GaugeTable)
					{
						GaugeTable gaugeTable = (GaugeTable) stat;
						gaugeTable.resetGaugeValues();
					}
				}

				// A zero value takes no branch above, so this call returns at once.
				setValue(LONG_0);
			}
		}
	}

	/**
	 * Performance report related variables.
	 */
	private String hostname;

	/**
	 * The resetCounter is held here, and has special significance, see
	 * documentation in resetCounter class.
	 */
	private ResetCounter resetCounter = new ResetCounter();

	// -------------------------------------------------------------------------
	// Management methods for adding statistics and statistic table to
	// statTable.
	// -------------------------------------------------------------------------

	/**
	 * BasePerformanceManager is the constructor.
	 */
	public BasePerformanceManager()
	{
		// The reset counter is present from construction, before any other statistic is added.
		statTable.put(ResetCounter.NAME, resetCounter);
	}

	/**
	 * Allocated a Counter and sets up a mapping for the Statistic name.
	 * 
	 * @param name
	 *            The name of the statistic to return a counter for.
	 * @return The counter for the requested statistic.
	 * @see com.belrito.xsp.performance.Counter
	 */
	public synchronized Counter addCounter(String name)
	{
		// An existing counter is reused, so repeated registration returns the same object. The
		// name must not already map to another type, or the cast throws ClassCastException.
		Counter counter = (Counter) statTable.get(name);
		if (counter == null)
		{
			counter = new Counter(name);
			statTable.put(name, counter);
		}

		return counter;
	}

	/**
	 * Allocated a CounterTable and sets up a mapping for the Statistic name.
	 * 
	 * @param name
	 *            The name of the statistic to add.
	 * @return A CounterTable object.
	 * @see com.belrito.xsp.performance.CounterTable
	 */
	public synchronized CounterTable addCounterTable(String name)
	{
		CounterTable ct = (CounterTable) statTable.get(name);

		if (ct == null)
		{
			ct = new CounterTable(name);
			statTable.put(name, ct);
		}

		return ct;
	}

	/**
	 * Allocated a CounterTable and sets up a mapping for the Statistic name and
	 * associates a CounterTable with existing TableWrapper.
	 * 
	 * @param name
	 *            The name of the statistic to add.
	 * @param tableWrapperName
	 *            The name of the TableWrapper to be mapped to.
	 * @return A CounterTable object.
	 * @see com.belrito.xsp.performance.CounterTable
	 * @see com.belrito.xsp.performance.TableWrapper
	 */
	public synchronized CounterTable addCounterTable(String name, String tableWrapperName)
	{
		// An existing wrapper of this name is shared; otherwise one is created. The name must map
		// to a TableWrapper or to nothing, or the cast throws.
		TableWrapper tw = (TableWrapper) statTable.get(tableWrapperName);

		if (tw == null)
		{
			tw = new TableWrapper(tableWrapperName);
			statTable.put(tableWrapperName, tw);
		}

		// An existing counter table of this name is reused and linked to this wrapper.
		CounterTable ct = addCounterTable(name);
		ct.setTableWrapper(tw);

		return ct;
	}

	/**
	 * Allocated a Gauge and sets up a mapping for the Statistic name. This
	 * method is intended for 'Gauges' that do not expect to be updated by an
	 * Observer, but will be updated by a request listener.
	 * 
	 * @param name
	 *            The name of the statistic to add.
	 * @param grl
	 *            The GaugeRequestListener to notify when a value is requested.
	 * @see com.belrito.xsp.performance.Gauge
	 */
	public synchronized void addGauge(String name, GaugeRequestListener grl)
	{
		// Unlike addCounter, any existing entry of any type is replaced. Holders of the old object
		// keep it, but it is no longer reported.
		if (statTable.containsKey(name))
		{
			statTable.remove(name);
		}

		Gauge gauge = new Gauge(name);
		gauge.addAGaugeRequestListener(grl);
		statTable.put(name, gauge);
	}

	/**
	 * Allocated a Gauge and sets up a mapping for the Statistic name. The
	 * GaugeUpdater will be assigned to the gauge.
	 * 
	 * @param name
	 *            The name of the statistic to add.
	 * @param grl
	 *            The GaugeRequestListener to notify when a value is requested.
	 * @param gu
	 *            The GaugeUpdater.
	 * @see com.belrito.xsp.performance.Gauge
	 * @see GaugeUpdater
	 */
	public synchronized void addGaugeWithObserver(String name, GaugeRequestListener grl, GaugeUpdater gu)
	{
		// addGauge has just registered name, so the lookup below finds the new gauge and the
		// updater is attached to it.
		addGauge(name, grl);

		/*
		 * Adds a observer to this table, if the Gauge was found.
		 */
		if (statTable.containsKey(name))
		{
			Gauge gauge = (Gauge) statTable.get(name);
			gauge.addAGaugeUpdater(gu);
		}
	}

	/**
	 * A Table based gauge.
	 * 
	 * @param name
	 *            The name of the statistic to add.
	 * @param grl
	 *            The GaugeRequestListener to notify when a value is requested.
	 * @return A reference to the GaugeTable object.
	 * @throws Exception
	 *             General Exception case.
	 */
	public synchronized GaugeTable addGaugeTable(String name, GaugeRequestListener grl) throws Exception
	{
		// Defaults to caching: the listener is only asked when no cached value is available.
		return addGaugeTable(name, grl, false);
	}

	/**
	 * A Table based gauge.
	 * 
	 * @param name
	 *            The name of the statistic to add.
	 * @param grl
	 *            The GaugeRequestListener to notify when a value is requested.
	 * @param passThrough
	 *            If TRUE then a call to "setValue" always calls the
	 *            GaugeRequestListener. Otherwise, the GaugeRequestListener is
	 *            only called if the gauge has not been cached, or the cached
	 *            value has 'timed out'.
	 * @return A reference to the GaugeTable object.
	 * @throws Exception
	 *             General Exception case.
	 */
	public synchronized GaugeTable addGaugeTable(String name, GaugeRequestListener grl, boolean passThrough)
			throws Exception
	{
		// Replaces any entry of the same name, as addGauge does.
		if (statTable.containsKey(name))
		{
			statTable.remove(name);
		}

		GaugeTable gaugeTable = new GaugeTable(name, grl, passThrough);
		statTable.put(name, gaugeTable);

		return gaugeTable;
	}

	/**
	 * A Table based gauge.
	 * 
	 * @param name
	 *            The name of the statistic to add.
	 * @param grl
	 *            The GaugeRequestListener to notify when a value is requested.
	 * @param tableWrapperName
	 *            The name of the TableWrapper to be mapped to.
	 * @return A reference to the GaugeTable object.
	 * @throws Exception
	 *             General Exception case.
	 */
	public synchronized GaugeTable addGaugeTable(String name, GaugeRequestListener grl, String tableWrapperName)
			throws Exception
	{
		TableWrapper tw = (TableWrapper) statTable.get(tableWrapperName);

		if (tw == null)
		{
			tw = new TableWrapper(tableWrapperName);
			statTable.put(tableWrapperName, tw);
		}

		// Any gauge table of the same name is replaced before being linked to the wrapper.
		GaugeTable gt = addGaugeTable(name, grl);
		gt.setTableWrapper(tw);

		return gt;
	}

	/**
	 * Adds a string statistic table.
	 * 
	 * @param name
	 *            The name of the statistics table.
	 * @param value
	 *            The string value to add to the table.
	 * @return The StringStatistic table.
	 * @throws Exception
	 *             General Exception case.
	 * @see com.belrito.xsp.performance.StringStatistic
	 */
	public synchronized StringStatistic addStringStatistic(String name, String value) throws Exception
	{
		// Replaces any entry of the same name.
		if (statTable.containsKey(name))
		{
			statTable.remove(name);
		}

		StringStatistic stringStat = new StringStatistic(name, value);
		statTable.put(name, stringStat);

		return stringStat;
	}

	/**
	 * Adds a string statistic table.
	 * 
	 * @param name
	 *            The name of the statistic table.
	 * @return the StringTable associated with the request name.
	 * @throws Exception
	 *             General Exception case.
	 * @see com.belrito.xsp.performance.StringTable
	 */
	public synchronized StringTable addStringStatisticTable(String name) throws Exception
	{
		// Replaces any entry of the same name, so an earlier table and its rows are dropped.
		if (statTable.containsKey(name))
		{
			statTable.remove(name);
		}

		StringTable stringTable = new StringTable(name);
		statTable.put(name, stringTable);

		return stringTable;
	}

	/**
	 * Adds a string statistic table and associates the table with an existing
	 * TableWrapper.
	 * 
	 * @param name
	 *            The name of the statistic table.
	 * @param tableWrapperName
	 *            The name of the TableWrapper to be mapped to.
	 * @return the StringTable associated with the request name.
	 * @throws Exception
	 *             General Exception case.
	 * @see com.belrito.xsp.performance.StringTable
	 * @see com.belrito.xsp.performance.TableWrapper
	 */
	public synchronized StringTable addStringStatisticTable(String name, String tableWrapperName) throws Exception
	{
		TableWrapper tw = (TableWrapper) statTable.get(tableWrapperName);

		if (tw == null)
		{
			tw = new TableWrapper(tableWrapperName);
			statTable.put(tableWrapperName, tw);
		}

		// A new string table is created even if one existed, then linked to the wrapper.
		StringTable st = addStringStatisticTable(name);

		st.setTableWrapper(tw);

		return st;
	}

	/**
	 * Adds a general Statistic to the system.
	 * 
	 * @param name
	 *            The name of the statistic.
	 * @param stat
	 *            Define the statistic type.
	 * @see com.belrito.xsp.performance.Statistic
	 * @throws Exception
	 *             General Exception case.
	 */
	public synchronized void addStatistic(String name, Statistic stat) throws Exception
	{
		// Replaces any entry of this name, including the reset counter if the name is
		// resetAllCounters.
		if (statTable.containsKey(name))
		{
			statTable.remove(name);
		}

		statTable.put(name, stat);
	}

	/**
	 * Adds a StatisticsTable and associates it with an Statistic name.
	 * 
	 * @param name
	 *            The name of the statistics table.
	 * @param stat
	 *            The statistics table to add.
	 * @throws Exception
	 *             General Exception case.
	 * @see com.belrito.xsp.performance.StatisticsTable
	 */
	public synchronized void addStatisticTable(String name, StatisticsTable stat) throws Exception
	{
		// Replaces any entry of this name.
		if (statTable.containsKey(name))
		{
			statTable.remove(name);
		}

		statTable.put(name, stat);
	}

	/**
	 * Adds a StatisticsTable to a TableWrapper with a given name.
	 * 
	 * @param name
	 *            The name of the statistics table.
	 * @param tableWrapperName
	 *            The name of the new TableWrapper or the name of an existing
	 *            TableWrapper.
	 * @param stat
	 *            The statistics table to add.
	 * @throws Exception
	 *             General Exception case.
	 * @see com.belrito.xsp.performance.StatisticsTable
	 * @see com.belrito.xsp.performance.TableWrapper
	 */
	public synchronized void addStatisticTable(String name, String tableWrapperName, StatisticsTable stat)
			throws Exception
	{
		TableWrapper tw = (TableWrapper) statTable.get(tableWrapperName);

		if (tw == null)
		{
			tw = new TableWrapper(tableWrapperName);
			statTable.put(tableWrapperName, tw);
		}

		// The wrapper is set first, so the table is already linked when it appears in statTable.
		stat.setTableWrapper(tw);
		addStatisticTable(name, stat);
	}

	/**
	 * Removing statistics is not supported; this method does nothing.
	 * 
	 * @param name
	 *            The name of the statistic.
	 */
	public synchronized void removeStatistic(String name)
	{
	}

	// -------------------------------------------------------------------------
	// Query/update functionality for statistics contained in statTable
	// -------------------------------------------------------------------------

	/**
	 * Gets the Statistic associated with a CounterTable.
	 * 
	 * @param tableName
	 *            The table name.
	 * @param stringIndex
	 *            The index into the table.
	 * @return The statistic in object form.
	 * @throws InvalidIndexException
	 *             If the index was not found in the table.
	 */
	public Object getStatistic(String tableName, String stringIndex) throws InvalidIndexException
	{
		// Returns null for unknown names and for entries such as table wrappers or the reset
		// counter. stringIndex is used only by tables.
		Object stat = statTable.get(tableName);
		if (stat != null)
		{
			if (stat instanceof Counter)
			{
				return ((Counter) stat).getValue();
			}
			else if (stat instanceof Gauge)
			{
				return ((Gauge) stat).getValue(tableName);
			}
			else if (stat instanceof StatisticsTable)
			{
				return ((StatisticsTable) stat).getValue(stringIndex);
			}
			else if (stat instanceof StringStatistic)
			{
				return ((StringStatistic) stat).getValue();
			}
		}

		return null;
	}

	/**
	 * Gets a value from a Statistic.
	 * 
	 * @param name
	 *            The name of the statistic.
	 * @param index
	 *            The index to query to get the statistic.
	 * @return the requested Statistic.
	 */
	public Object getStatistic(String name, int index)
	{
		// The int index only matters for tables and table wrappers. A wrapper returns the string
		// name held at that index.
		Object stat = statTable.get(name);
		if (stat != null)
		{
			if (stat instanceof Counter)
			{
				return ((Counter) stat).getValue();
			}
			else if (stat instanceof Gauge)
			{
				return ((Gauge) stat).getValue(name);
			}
			else if (stat instanceof StatisticsTable)
			{
				return ((StatisticsTable) stat).getValue(index);
			}
			else if (stat instanceof StringStatistic)
			{
				return ((StringStatistic) stat).getValue();
			}
			else if (stat instanceof TableWrapper)
			{
				return ((TableWrapper) stat).getStringValue(index);
			}
		}

		return null;
	}

	/**
	 * Gets the gauge based on the column's name.
	 * 
	 * @param name
	 *            The column name to find the gauge on.
	 * @return The gauge for that column.
	 */
	public Gauge getGauge(String name)
	{
		Object stat = statTable.get(name);
		if (stat instanceof Gauge)
		{
			return (Gauge) stat;
		}

		return null;
	}

	/**
	 * Gets the Counter based on columns name.
	 * 
	 * @param name
	 *            The column name to find the counter on.
	 * @return The counter.
	 */
	public Counter getCounter(String name)
	{
		Object stat = statTable.get(name);
		if (stat instanceof Counter)
		{
			return (Counter) stat;
		}

		return null;
	}

	/**
	 * Gets the first index in a table that corresponds to an empty slot.
	 * 
	 * @param name
	 *            The name of the table to query.
	 * @return The table first index. It is a legal condition for an index to
	 *         be 0 in a table.
	 */
	public int getFirstIndexValue(String name)
	{
		// A table answers through its wrapper, so tables sharing one wrapper walk the same
		// indexes. Unknown names give Integer.MAX_VALUE.
		Object stat = statTable.get(name);

		if (stat != null)
		{
			if (stat instanceof StatisticsTable)
			{
				// This local shadows the statTable field.
				StatisticsTable statTable = (StatisticsTable) stat;
				return statTable.getTableWrapper().getFirstIndexValue();
			}
			else if (stat instanceof TableWrapper)
			{
				return ((TableWrapper) stat).getFirstIndexValue();
			}
		}

		return Integer.MAX_VALUE;
	}

	/**
	 * Gets the next index in a key array that corresponds to an empty slot.
	 * 
	 * @param name
	 *            The name of the table.
	 * @param firstIndexValue
	 *            The start location to search the table for.
	 * @return int The table value.
	 */
	public int getNextIndexValue(String name, int firstIndexValue)
	{
		// Unknown names give the same Integer.MAX_VALUE as getFirstIndexValue.
		Object stat = statTable.get(name);

		if (stat != null)
		{
			if (stat instanceof StatisticsTable)
			{
				StatisticsTable statTable = (StatisticsTable) stat;
				return statTable.getTableWrapper().getNextIndexValue(firstIndexValue);
			}
			else if (stat instanceof TableWrapper)
			{
				return ((TableWrapper) stat).getNextIndexValue(firstIndexValue);
			}
		}

		return Integer.MAX_VALUE;
	}

	/**
	 * Looks up a string index and returns the corresponding an index.
	 * 
	 * @param columnarTableName
	 *            Columnar table name to search in.
	 * @param index
	 *            The string based index to try and locate in the columnar
	 *            table.
	 * @return The integer index for the mapped statistics table.
	 */
	public int getIndexValue(String columnarTableName, String index)
	{
		// Only tables translate string indexes; wrappers and unknown names give Integer.MAX_VALUE.
		Object stat = statTable.get(columnarTableName);
		if (stat != null && stat instanceof StatisticsTable)
		{
			return ((StatisticsTable) stat).lookupIndex(index);
		}

		return Integer.MAX_VALUE;
	}

	/**
	 * Sets a Statistic value.
	 * 
	 * @param name
	 *            The name of the statistic.
	 * @param index
	 *            The index of the value.
	 * @param value
	 *            The value.
	 * @return The gauge value if a set value request is for a gauge. This might
	 *         be different from what was set if there is caching and a listener
	 *         associated with this gauge.
	 * @throws Exception
	 *             General Exception case.
	 */
	public synchronized Object setStatistic(String name, int index, String value) throws Exception
	{
		// Returns the value read back after setting, which for a gauge may differ from value.
		// Unknown names and table wrappers store nothing and return Integer 0. A non-numeric
		// string makes a counter throw NumberFormatException.
		Object stat = statTable.get(name);

		if (stat != null)
		{
			if (stat instanceof Counter)
			{
				Counter counter = (Counter) stat;
				counter.setValue(value);

				return (counter.getValue());
			}
			else if (stat instanceof ResetCounter)
			{
				// A non-zero value here clears every counter and gauge in statTable while this
				// manager's lock is held.
				Statistic statistic = (Statistic) stat;
				statistic.setValue(value);

				return (statistic.getValue());
			}
			else if (stat instanceof Gauge)
			{
				Gauge gauge = (Gauge) stat;

				gauge.setValue(value);
				return (gauge.getValue(name));
			}
			else if (stat instanceof StatisticsTable)
			{
				StatisticsTable statTable = (StatisticsTable) stat;

				statTable.setValue(index, value);
				return (statTable.getValue(index));
			}
			else if (stat instanceof StringStatistic)
			{
				StringStatistic stringStat = (StringStatistic) stat;

				stringStat.setValue(value);
				return (stringStat.getValue());
			}
			else if (stat instanceof TableWrapper)
			{
				return 0;
			}
		}

		return 0;
	}

	// -------------------------------------------------------------------------
	// Misc functionality, PM reports, req's, queries of incoming / outgoing
	// events etc..
	// -------------------------------------------------------------------------

	/**
	 * This method is used to generate a performance manager report based on
	 * subset filters for a given time interval, also if the Locked must reset
	 * all counters.
	 * 
	 * @param w
	 *            Writer where you want the data to go.
	 * @param interval
	 *            The number of minutes to look back and include statistics for.
	 * @param statFilter
	 *            A set containing the Statistics you are interested in.
	 * @param groupFilter
	 *            The usage report needs a group filter for gauge report
	 * @param spFilter
	 *            The usage report needs a sp filter for gauge report
	 * @param deviceFilter
	 *            The usage report needs a device filter for gauge report
	 * @param reset
	 *            Indicates that the performance manager data should be reset.
	 *            Once the XML based report document is generated, the counters
	 *            are reset to their stating state.
	 * @throws Exception
	 *             General Exception case.
	 */
	public synchronized void generatePmReport(Writer w, int interval, HashSet statFilter, HashMap groupFilter,
			HashMap spFilter, HashMap deviceFilter, boolean reset) throws Exception
	{
		// Null and empty filters count the same: that category is left out of the report.
		boolean enterprise = (groupFilter != null) && (groupFilter.size() > 0);
		boolean serviceprovider = (spFilter != null) && (spFilter.size() > 0);
		boolean device = (deviceFilter != null) && (deviceFilter.size() > 0);
		boolean stats = (statFilter != null) && (statFilter.size() > 0);

		w.write("<?xml version=\"1.0\"?>\n");
		w.write("<statisticsReport>\n");
		w.write("  <header>\n");
		w.write("    <serverName>");
		// The opening tags are written before the host lookup, so a lookup failure leaves a
		// partial document in w.
		w.write(getHostname());
		w.write("</serverName>\n");
		w.write("    <serverType>");
		w.write("Xtended Services Platform");
		w.write("</serverType>\n");
		w.write("    <interval>");
		w.write(String.valueOf(interval));
		w.write("</interval>\n");

		/**
		 * Now the dates and times
		 */
		DateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm");
		Date dateEnd = new Date();
		// The offset is computed in int milliseconds: 15 gives 900000 ms, a begin 15 minutes
		// before the end. Interval must stay at or below 35791, since 35792 * 60000 exceeds
		// Integer.MAX_VALUE.
		Date dateBegin = new Date(dateEnd.getTime() - interval * 60 * 1000);
		String strEnd = df.format(dateEnd);
		String strBegin = df.format(dateBegin);
		w.write("    <timeBegin>");
		w.write(strBegin);
		w.write("</timeBegin>\n");
		w.write("    <timeEnd>");
		w.write(strEnd);
		w.write("</timeEnd>\n");
		w.write("    <reset>");
		w.write(String.valueOf(reset));
		w.write("</reset>\n");
		w.write("  </header>\n");
		w.write("  <body>\n");

		/**
		 * Normalize the complex statistics keys.
		 */
		StringBuffer sb = new StringBuffer(32);

		// The keys are copied so they can be sorted; the report lists statistics in name order.
		List list = new ArrayList(statTable.keySet());
		Collections.sort(list);

		Iterator iter = list.iterator();
		while (iter.hasNext())
		{
			String name = (String) iter.next();
			Object obj = statTable.get(name);

			Statistic stat = null;
			StatisticsTable table = null;

			// Only these types are reported. String statistics, table wrappers and the reset
			// counter produce no output.
			if (obj instanceof Counter)
			{
				stat = (Statistic) obj;
			}
			else if (obj instanceof Gauge)
			{
				stat = (Statistic) obj;
			}
			else if (obj instanceof CounterTable)
			{
				table = (StatisticsTable) obj;
			}
			else if (obj instanceof GaugeTable)
			{
				table = (StatisticsTable) obj;
			}
			else if (obj instanceof StringTable)
			{
				table = (StatisticsTable) obj;
			}
			else if (obj instanceof TableWrapper)
			{
				// Skip
			}
			else if (obj instanceof ResetCounter)
			{
				// Skip
			}

			/**
			 * If the last retrieved stat is a simple statistic then write it
			 * out to the Writer, then reset the value if the reset flag was
			 * set.
			 */
			if ((stat != null) && (!stat.getName().startsWith("__")))
			{
				// Names starting with "__" are never reported. A simple statistic appears only if
				// its name is in a non-empty statFilter, and only reported statistics are reset.
				if (stats && statFilter.contains(stat.getName()))
				{
					w.write("    <stat><name>");
					w.write(stat.getName());
					w.write("</name><value>");
					w.write(stat.getValue().toString());
					w.write("</value></stat>\n");

					/**
					 * Reset the value if requested
					 */
					if (reset)
					{
						stat.resetValue();
					}
				}
			}
			/**
			 * StatisticsTable
			 **/
			else
			{
				// Tables without a wrapper are skipped, since their indexes come from the wrapper.
				if ((table != null) && (!table.getName().startsWith("__")) && (table.getTableWrapper() != null))
				{
					boolean ok = true;
					// Group, SP and device tables each need their own non-empty filter. This also
					// keeps the lookups below from reaching a null filter map.
					if (enterprise == false && table.getTableWrapper().getName().equals(
							com.belrito.xsp.performance.CounterStringConstants.GROUP_TW_NAME))
					{
						ok = false;
					}

					if (serviceprovider == false && table.getTableWrapper().getName().equals(
							com.belrito.xsp.performance.CounterStringConstants.SP_TW_NAME))
					{
						ok = false;
					}

					if (device == false && table.getTableWrapper().getName().equals(
							com.belrito.xsp.performance.CounterStringConstants.DEVICE_TW_NAME))
					{
						ok = false;
					}

					HashMap indexFilter = null;
					if (ok)
					{
						String tableWrapperName = table.getTableWrapper().getName();
						String colName = table.getName();

						// Each filter maps a column name to a map of index names. A column with no
						// entry is left out. An entry holding the empty-string key reports every
						// index; otherwise only the listed indexes are reported.
						if (tableWrapperName.equals(com.belrito.xsp.performance.CounterStringConstants.GROUP_TW_NAME))
						{
							HashMap groupsForCol = (HashMap) groupFilter.get(colName);

							if (groupsForCol == null)
							{
								ok = false;
							}
							else if (!groupsForCol.containsKey(""))
							{
								indexFilter = groupsForCol;
							}
						}
						else if (tableWrapperName
								.equals(com.belrito.xsp.performance.CounterStringConstants.SP_TW_NAME))
						{
							HashMap spsForCol = (HashMap) spFilter.get(colName);

							if (spsForCol == null)
							{
								ok = false;
							}
							else if (!spsForCol.containsKey(""))
							{
								indexFilter = spsForCol;
							}
						}
						else if (tableWrapperName.equals(com.belrito.xsp.performance.CounterStringConstants.DEVICE_TW_NAME))
						{
							HashMap devicesForCol = (HashMap) deviceFilter.get(colName);

							if (devicesForCol == null)
							{
								ok = false;
							}
							else if (!devicesForCol.containsKey(""))
							{
								indexFilter = devicesForCol;
							}
						}
						else
						{
							// Other tables follow the rule for simple statistics: the column name
							// must be in statFilter.
							if (!stats)
							{
								ok = false;
							}
							else
							{
								if (!statFilter.contains(colName))
								{
									ok = false;
								}
							}
						}
					}

					if (ok)
					{
						/**
						 * Go through the table and generate the values
						 */
						int oldIndex = Integer.MAX_VALUE;
						// The walk ends when the wrapper returns the index it was given. Because
						// oldIndex starts at Integer.MAX_VALUE, a first index of Integer.MAX_VALUE
						// writes nothing.
						int index = table.getTableWrapper().getFirstIndexValue();

						boolean doIndexFiltering = (indexFilter != null);

						while (index != oldIndex)
						{
							String indexName = table.getTableWrapper().getStringValue(index);
							// Indexes without a string name are reported, and filtered, by their
							// decimal number, e.g. "7".
							if (indexName == null || indexName.length() <= 0)
							{
								indexName = String.valueOf(index);
							}

							if (!doIndexFiltering || indexFilter.containsKey(indexName))
							{
								w.write("    <stat><name>");
								// Only the index part is escaped; table names are written as they
								// stand.
								w.write(table.getName() + "." + normalize(indexName, sb));
								w.write("</name><value>");
								w.write(table.getValue(index).toString());
								w.write("</value></stat>\n");

								/**
								 * Reset value if requested
								 */
								if (reset)
								{
									// This reuses stat, which is null on this branch. Rows with no
									// Statistic are skipped.
									stat = (Statistic) table.getStatistic(index);
									if (stat != null)
									{
										stat.resetValue();
									}
								}
							}

							oldIndex = index;
							index = table.getTableWrapper().getNextIndexValue(index);
						}
					}
				}
			}
		}

		w.write("  </body>\n");
		w.write("</statisticsReport>\n");
	}

	/**
	 * This method performs the following operations on the input string <br>
	 * (1) Replaces characters &gt, &lt, &amp and &quot with associated escape
	 * sequences, <br>
	 * (2) Replaces carriage return, line feed and non-ASCII characters with
	 * numeric character references.
	 * 
	 * @param s
	 *            the string to be normalized
	 * @param str
	 *            the buffer to use, this is more effecient.
	 * @return the normalized string.
	 */
	private String normalize(String s, StringBuffer str)
	{
		int len;
		// The shared buffer is cleared first, so results never carry over between calls. Null
		// input gives an empty string. For example "a<b" becomes "a&lt;b", a line feed becomes
		// "&#10;", and a char of 233 becomes "&#233;".
		str.delete(0, str.length());

		len = (s != null) ? s.length() : 0;
		for (int i = 0; i < len; i++)
		{
			char ch = s.charAt(i);
			switch (ch)
			{
			case '<':
			{
				str.append("&lt;");
				break;
			}
			case '>':
			{
				str.append("&gt;");
				break;
			}
			case '&':
			{
				str.append("&amp;");
				break;
			}
			case '"':
			{
				str.append("&quot;");
				break;
			}
			case '\r':
			case '\n':
			{
				str.append("&#");
				str.append(Integer.toString(ch));
				str.append(';');
				break;
			}
			default:
			{
				if (ch > 0x7F)
				{
					str.append("&#");
					str.append(Integer.toString(ch));
					str.append(';');
				}
				else
				{
					str.append(ch);
				}
				break;
			}
			}
		}
		return str.toString();

	} // normalize

	/**
	 * Performance report related methods.
	 * 
	 * @return The hostname the PM instance is running on.
	 * @throws UnknownHostException
	 *             java.net.UnknownHostException;
	 */
	private String getHostname() throws UnknownHostException
	{
		// The name is looked up once and then cached. The only caller, generatePmReport, holds the
		// manager's lock.
		if (hostname == null)
		{
			hostname = InetAddress.getLocalHost().getCanonicalHostName();
		}
		return hostname;
	}
}

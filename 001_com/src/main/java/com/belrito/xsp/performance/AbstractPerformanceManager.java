package com.belrito.xsp.performance;

import java.io.Writer;
import java.util.HashMap;
import java.util.HashSet;

/**
 * The AbstractPerformanceManager interface describes the methods needed by 
 * a component that manages complex statistics, such as counter tables, 
 * string based statistics and reset all counters functionality.  
 *
 */
public interface AbstractPerformanceManager
{
	/**
	 * Allocated a Counter and sets up a mapping for the Statistic name.
	 * 
	 * @param name
	 *            The name of the statistic to return a counter for.
	 * @return The counter for the requested statistic.
	 * @throws Exception
	 *             General Exception case.
	 * @see com.belrito.xsp.performance.Counter
	 */
	Counter addCounter(String name) throws Exception;

	/**
	 * Allocated a CounterTable and sets up a mapping for the Statistic name.
	 * 
	 * @param name
	 *            The name of the statistic to add.
	 * @return A CounterTable object.
	 * @throws Exception
	 *             General Exception case.
	 * @see com.belrito.xsp.performance.CounterTable
	 */
	CounterTable addCounterTable(String name) throws Exception;

	/**
	 * Allocated a CounterTable and sets up a mapping for the Statistic name and
	 * associates a CounterTable with existing TableWrapper.
	 * 
	 * @param name
	 *            The name of the statistic to add.
	 * @param tableWrapperName
	 *            The name of the TableWrapper to be mapped to.
	 * @return A CounterTable object.
	 * @throws Exception
	 *             General Exception case.
	 * @see com.belrito.xsp.performance.CounterTable
	 * @see com.belrito.xsp.performance.TableWrapper
	 */
	CounterTable addCounterTable(String name, String tableWrapperName) throws Exception;

	/**
	 * Allocated a Gauge and sets up a mapping for the Statistic name. This
	 * method is intended for 'Gauges' that do not expect to be updated by an
	 * Observer, but will be updated by a request listener.
	 * 
	 * @param name
	 *            The name of the statistic to add.
	 * @param grl
	 *            The GaugeRequestListener to notify when a value is requested.
	 * @throws Exception
	 *             General Exception case.
	 * @see com.belrito.xsp.performance.Gauge
	 */
	void addGauge(String name, GaugeRequestListener grl) throws Exception;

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
	 * @throws Exception
	 *             General Exception case.
	 * @see com.belrito.xsp.performance.Gauge
	 * @see GaugeUpdater
	 */
	void addGaugeWithObserver(String name, GaugeRequestListener grl, GaugeUpdater gu) throws Exception;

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
	GaugeTable addGaugeTable(String name, GaugeRequestListener grl) throws Exception;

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
	GaugeTable addGaugeTable(String name, GaugeRequestListener grl, boolean passThrough) throws Exception;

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
	GaugeTable addGaugeTable(String name, GaugeRequestListener grl, String tableWrapperName) throws Exception;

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
	StringStatistic addStringStatistic(String name, String value) throws Exception;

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
	StringTable addStringStatisticTable(String name) throws Exception;

	/**
	 * Adds a string statistic table and associates the table with an existing
	 * TableWrapper .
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
	StringTable addStringStatisticTable(String name, String tableWrapperName) throws Exception;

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
	void addStatistic(String name, Statistic stat) throws Exception;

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
	void addStatisticTable(String name, StatisticsTable stat) throws Exception;

	/**
	 * Adds a StatisticsTable to a TableWrapper with a given name
	 * 
	 * @param name
	 *            The name of the statistics table.
	 * @param tableWrapperName
	 *            The name of the new TableWrapper or the name of an existing
	 *            TableWrapper
	 * @param stat
	 *            The statistics table to add
	 * @throws Exception
	 *             General Exception case.
	 * @see com.belrito.xsp.performance.StatisticsTable
	 * @see com.belrito.xsp.performance.TableWrapper
	 */
	void addStatisticTable(String name, String tableWrapperName, StatisticsTable stat) throws Exception;

	/**
	 * Removes (if possible) the Statistic from the system.
	 * 
	 * @param name
	 *            The name of the statistic.
	 * @throws Exception
	 *             General Exception case.
	 */
	void removeStatistic(String name) throws Exception;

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
	Object getStatistic(String tableName, String stringIndex) throws InvalidIndexException;

	/**
	 * Gets a value from a Statistic.
	 * 
	 * @param name
	 *            The name of the statistic.
	 * @param index
	 *            The index to query to get the statistic.
	 * @return the requested Statistic.
	 * @throws Exception
	 *             General Exception case.
	 */
	Object getStatistic(String name, int index) throws Exception;

	/**
	 * Gets the gauge based on the column's name.
	 * 
	 * @param name
	 *            The column name to find the gauge on.
	 * @return The gauge for that column.
	 */
	Gauge getGauge(String name);

	/**
	 * Gets the Counter based on columns name.
	 * 
	 * @param name
	 *            The column name to find the counter on.
	 * @return The counter.
	 */
	Counter getCounter(String name);

	/**
	 * Gets the first index in a table that corresponds to an empty slot.
	 * 
	 * @param name
	 *            The name of the table to query.
	 * @return The table first index. It is a legal condition for an index to
	 *         be 0 in a table.
	 * @throws Exception
	 *             General Exception case.
	 */
	int getFirstIndexValue(String name) throws Exception;

	/**
	 * Gets the next index in a key array that corresponds to an empty slot.
	 * 
	 * @param name
	 *            The name of the table.
	 * @param firstIndexValue
	 *            The start location to search the table for.
	 * @return int The table value.
	 * @throws Exception
	 *             General Exception case.
	 */
	int getNextIndexValue(String name, int firstIndexValue) throws Exception;

	/**
	 * Looks up a string index and returns the corresponding an index.
	 * 
	 * @param columnarTableName
	 *            Columnar table name to search in.
	 * @param index
	 *            The string based index to try and locate in the columnar
	 *            table.
	 * @return The integer index for the mapped statistics table.
	 * @throws Exception
	 *             General Exception case.
	 */
	int getIndexValue(String columnarTableName, String index) throws Exception;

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
	Object setStatistic(String name, int index, String value) throws Exception;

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
	 *			  The usage report needs a group filter for gauge report
	 * @param spFilter
	 *			  The usage report needs a sp filter for gauge report
	 * @param deviceFilter
	 *			  The usage report needs a device filter for gauge report
	 * @param reset
	 *            Indicates that the performance manager data should be reset.
	 *            Once the XML based report document is generated, the counters
	 *            are reset to their stating state.
	 * @throws Exception
	 *             General Exception case.
	 */
	void generatePmReport(java.io.Writer w, int interval, HashSet statFilter, HashMap groupFilter, HashMap spFilter,
			HashMap deviceFilter, boolean reset) throws Exception;
}

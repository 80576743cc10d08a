package com.belrito.xsp.performance;

import java.io.Writer;
import java.util.HashMap;
import java.util.HashSet;

/**
 * The Performance Manager.
 * 
 * PerformanceManager only encapsulate a AbstractPerformanceManager object.
 * The AbstractPerformanceManager is the main object responsible in managing
 * statistics (Counter, Gauge, String, ...)
 */

public class PerformanceManager {
	
	/**
	 * This is the single shared instance. Every static method delegates to it, so calling one
	 * before init throws NullPointerException.
	 */
	private static AbstractPerformanceManager perfManager; 
	
	/**
	 * Initialize the Performance Manager
	 */
	public static void init(AbstractPerformanceManager pm) {
		// Calling init again replaces the instance; nothing here is synchronized.
		perfManager = pm;
	}
	
	/**
	 * Return true if the Performance Manager is initialized. 
	 * If not yet initialized, the Performance Manager must
	 * be initialized by the init method. 
	 */ 
	public static boolean isInitialized() {
		// True once init has been given a non-null manager.
		if (perfManager != null) {
			return(true);
		}
		return(false);
	}
	
	/**
	 * Get the Performance Manager instance. 
	 */ 
	public static AbstractPerformanceManager getInstance() {
		return(perfManager);
	}
	
	/**
	 * Add a counter statistic.
	 */
	public static Counter addCounter(String name) throws Exception {
		return perfManager.addCounter(name);
	}
	
	/**
	 * Add a counter table statistic. 
	 */
	public static CounterTable addCounterTable(String name) throws Exception {
		return perfManager.addCounterTable(name);
	}
	
	/**
	 * Add a counter table statistic. 
	 */
	public static CounterTable addCounterTable(String name, String tableWrapperName) throws Exception {
		return perfManager.addCounterTable(name, tableWrapperName);
	}
	
	/**
	 * Add a gauge statistic. 
	 */
	public static void addGauge(String name, GaugeRequestListener grl) throws Exception {
		perfManager.addGauge(name, grl);
	}
	
	public static void addGaugeWithObserver(String name, GaugeRequestListener grl, GaugeUpdater gu) throws Exception {
		perfManager.addGaugeWithObserver(name, grl, gu);
	}
	
	/**
	 * Add a gauge table statistic. 
	 */
	public static GaugeTable addGaugeTable(String name, GaugeRequestListener grl) throws Exception {
		return perfManager.addGaugeTable(name, grl);
	}
	
	/** 
	 * Add a gauge table statistic.
	 * This method provides an additional option 'passThrough' to the GaugeTable...
	 * When a getValue or setValue is called on this table if there is no value at the given index
	 * passThrough controls whether the value is 'passed through' (call is redirected to the gaugeRequestLister or
	 * the gaugeUpdater.  The passThrough option isn't a documented feature of gaugetables, but this provides
	 * it's function at the public API. 
	 */
	public static GaugeTable addGaugeTable(String name, GaugeRequestListener grl, boolean passThrough) throws Exception {
	    // passThrough is handed to the table unchanged.
	    return perfManager.addGaugeTable(name, grl, passThrough);

	}
	
	/**
	 * Add a gauge table statistic. 
	 */	
	public static GaugeTable addGaugeTable(String name, GaugeRequestListener grl, String tableWrapperName) throws Exception {
		return perfManager.addGaugeTable(name, grl, tableWrapperName);	
	}
	
	/**
	 * Add a string statistic. 
	 */
	public static StringStatistic addStringStatistic(String name, String value) throws Exception {
		return perfManager.addStringStatistic(name, value);	
	}
	
	/**
	 * Add a string statistic table. 
	 */
	public static StringTable addStringStatisticTable(String name) throws Exception {
		return perfManager.addStringStatisticTable(name);	
	}
	
	/**
	 * Add a string statistic table. 
	 */
	public static StringTable addStringStatisticTable(String name, String tableWrapperName) throws Exception {
		return perfManager.addStringStatisticTable(name, tableWrapperName);	
	}
	
	/**
	 * Add a generic statistic. 
	 */
	public static void addStatistic(String name, Statistic stat) throws Exception {
		perfManager.addStatistic(name, stat);	
	}
	
	/**
	 * Add a generic statistic table. 
	 */
	public synchronized void addStringStatisticTable(String name, StatisticsTable stat) throws Exception {
		// This overload is an instance method, unlike the others, and registers any
		// StatisticsTable through addStatisticTable.
		perfManager.addStatisticTable(name, stat);	
	}
	
	/**
	 * Add a generic statistic table with a index table wrapper. 
	 */
	public static void addStatisticsTable(String name, String tableWrapperName, StatisticsTable stat) throws Exception {
		perfManager.addStatisticTable(name, tableWrapperName, stat);	
	}
	
	/**
	 * Remove a statistic from the Performance Manager.  
	 */
	public static void removeStatistic(String name) throws Exception {
		perfManager.removeStatistic(name);	
	}
	
	/**
	 * Get a statistic value. The table name must be explicitly knowing since both
	 * counter table and gauge can exists at the same index, for example. 
	 */
	public static Object getStatistic(String name, int index) throws Exception {
		// The same index can exist in several tables, so the table name selects which one.
		return perfManager.getStatistic(name, index);
	}
	
	/**
	 * Get a statistic value. The table name must be explicitly knowing since both
	 * counter table and gauge can exists at the same index, for example. 
	 */
	public static Object getStatistic(String tableName, String stringIndex) throws Exception {
		return perfManager.getStatistic(tableName, stringIndex);
	}
	
	/**
	 * Get a gauge statistic value. 
	 */
	public static Gauge getGauge(String name) throws Exception {
		return perfManager.getGauge(name);
	}
	
	/**
	 * Get a counter statistic value. 
	 */
	public static Counter getCounter(String name) throws Exception {
		return perfManager.getCounter(name);
	}
	
	/**
	 * Returns an index value (int index value) from the given
	 * perf table name.
	 */
	
	public static int getFirstIndexValue(String name) throws Exception {
	    
		// Start an index walk here, then pass each returned index to getNextIndexValue.
		return perfManager.getFirstIndexValue(name);
		
	}
		
	public static int getNextIndexValue(String name, int index) throws Exception {
	    
		return perfManager.getNextIndexValue(name, index);
		
	}
		
	public static int getIndexValue(String name, String index) throws Exception {
	    
		// Maps a string index to its int slot in the named table.
		return perfManager.getIndexValue(name, index);
		
	}
	
	/**
	 * Set a statistic value. The table name must be explicitly knowing since both
	 * counter table and gauge can exists at the same index, for example. 
	 */
	public static Object setStatistic(String name, int index, String value) throws Exception {
		// The value is passed as text; the table's setter does any conversion.
		return perfManager.setStatistic(name, index, value);
	}
	
	
	
	/**
	 * Output stats in the format appropriate for pm.cgi 
	 */
	public static void generatePmReport(Writer writer, int interval, HashSet statFilter, HashMap groupFilter, HashMap spFilter, HashMap deviceFilter, boolean reset) throws Exception { 
		// The filters and the reset flag are passed through unchanged.
		perfManager.generatePmReport(writer, interval, statFilter, groupFilter, spFilter, deviceFilter, reset);
	}

	
}

/*
 * Counts HTTP responses per method and status code in three performance columns that share one
 * index: method text, status-code text and a counter. getRow builds the key from both values. On a
 * new key it writes the descriptive columns and creates the counter; otherwise it fetches the
 * existing counter. It then returns the counter wrapped in a Row. Without an initialized
 * performance manager nothing is built and getRow returns null, as it also does on any exception.
 */
package com.belrito.xsp.io;

import com.belrito.xsp.performance.Counter;
import com.belrito.xsp.performance.CounterTable;
import com.belrito.xsp.performance.PerformanceManager;
import com.belrito.xsp.performance.StringTable;

public class BwHttpOverallResponsesTable
{
	private static final String TABLE_INDEX = "bwHttpOverallResponsesIndex";
	private StringTable bwMethodColumn = null;
	private StringTable bwStatusCodeColumn = null;
	private CounterTable bwNbOfResponsesColumn = null;
	
	public class Row
	{
		private Counter bwNbOfResponses;
		
		public Counter getResponsesCounter()
		{
			return bwNbOfResponses;
		}
	}
	
	public BwHttpOverallResponsesTable()
	{
		// If performance manager is not installed, we simply return without initializing
		// anything.
		if (!PerformanceManager.isInitialized())
		{
			return;
		}
		
		try
		{
			bwMethodColumn = PerformanceManager.addStringStatisticTable("bwHttpOverallResponsesMethod", TABLE_INDEX);
		    bwStatusCodeColumn = PerformanceManager.addStringStatisticTable("bwHttpOverallResponsesStatusCode", TABLE_INDEX);
		    bwNbOfResponsesColumn = PerformanceManager.addCounterTable("bwHttpOverallResponsesNbOfResponses", TABLE_INDEX);
		}
		catch (Exception e)
		{
			// If the tables can't be built, no stats are collected.
		}
	}
	
	public Row getRow(String aMethod, int aStatusCode)
	{
		Row row = null;
		
		// Stats are disabled.
		if (!PerformanceManager.isInitialized())
		{
			return null;
		}
		try
		{
			// Example: method "GET" with status 404 gives the key "GET.404", so each method and
			// status pair has its own counter.
			String index = aMethod+"."+Integer.toString(aStatusCode);
			
			row = new Row();
			if (!rowExists(index))
			{
				bwMethodColumn.addStringStatistic(index, aMethod);
				bwStatusCodeColumn.addStringStatistic(index, Integer.toString(aStatusCode));
				row.bwNbOfResponses = bwNbOfResponsesColumn.addCounter(index);
			}
			else
			{
				row.bwNbOfResponses = bwNbOfResponsesColumn.getCounter(index);
			}
		}
		catch (Exception e)
		{
			// Don't propagate, just use a null Row object.
			row = null;
		}
		return row;
	}
	
	/**
	 * Only the method column is checked, since getRow fills it in the same step as the other
	 * columns of a new row; the result is false when that column was never built.
	 */
	public boolean rowExists(String internalIndex) throws Exception 
	{
		if (bwMethodColumn == null) 
		{
			return false;
		}
			
		if (bwMethodColumn.getValue(internalIndex) != null)
		{
			return true;
		}
		return false;
	}
}

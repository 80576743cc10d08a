/*
 * Counts HTTP responses per web application, method and status code in four performance columns
 * that share one index: three descriptive string columns and one counter column. getRow forms a
 * key from all three values. When the key is new it fills the descriptive columns and creates the
 * counter; otherwise it fetches the existing counter. It returns the counter in a Row for the
 * caller to increment. When the performance manager is not initialized nothing is built and getRow
 * returns null, as it does on any exception.
 */
package com.belrito.xsp.io;

import com.belrito.xsp.performance.Counter;
import com.belrito.xsp.performance.CounterTable;
import com.belrito.xsp.performance.PerformanceManager;
import com.belrito.xsp.performance.StringTable;

public class BwHttpWebAppResponsesTable
{
	private static final String TABLE_INDEX = "bwHttpWebAppResponsesIndex";
	private StringTable bwWebAppColumn = null;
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
	
	public BwHttpWebAppResponsesTable()
	{
		// If performance manager is not installed, we simply return without initializing
		// anything.
		if (!PerformanceManager.isInitialized())
		{
			return;
		}
		
		try
		{
			bwWebAppColumn = PerformanceManager.addStringStatisticTable("bwHttpWebAppResponsesWebApp", TABLE_INDEX);
			bwMethodColumn = PerformanceManager.addStringStatisticTable("bwHttpWebAppResponsesMethod", TABLE_INDEX);
		    bwStatusCodeColumn = PerformanceManager.addStringStatisticTable("bwHttpWebAppResponsesStatusCode", TABLE_INDEX);
		    bwNbOfResponsesColumn = PerformanceManager.addCounterTable("bwHttpWebAppResponsesNbOfResponses", TABLE_INDEX);
		}
		catch (Exception e)
		{
			// If the tables can't be built, no stats are collected.
		}
	}
	
	public Row getRow(String aWebAppName, String aMethod, int aStatusCode)
	{
		Row row = null;
		
		// Stats are disabled.
		if (!PerformanceManager.isInitialized())
		{
			return null;
		}
		try
		{
			// Example: "shop", "GET" and 200 give the key "shop.GET.200"; the status code appears
			// both in the key and, as text, in its own column.
			String index = aWebAppName+"."+aMethod+"."+Integer.toString(aStatusCode);
			
			row = new Row();
			if (!rowExists(index))
			{
				bwWebAppColumn.addStringStatistic(index, aWebAppName);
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
	 * Checks only the method column, which getRow writes in the same step as the other columns of
	 * a new row; the result is false when that column was never built.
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

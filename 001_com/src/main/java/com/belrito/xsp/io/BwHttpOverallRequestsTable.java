/*
 * Counts HTTP requests per method in two performance columns that share one index: a string column
 * naming the method and a counter column. getRow uses the method itself as the row key. It creates
 * both entries the first time a method is seen and fetches the existing counter afterwards, and
 * callers increment the counter exposed by Row. Without an initialized performance manager nothing
 * is built and getRow returns null, as it also does on any exception.
 */
package com.belrito.xsp.io;

import com.belrito.xsp.performance.Counter;
import com.belrito.xsp.performance.CounterTable;
import com.belrito.xsp.performance.PerformanceManager;
import com.belrito.xsp.performance.StringTable;

public class BwHttpOverallRequestsTable
{
	public static final String TABLE_INDEX = "bwHttpOverallRequestsIndex";
	private StringTable bwMethodColumn = null;
	private CounterTable bwNbOfRequestsColumn = null;
		
	public class Row
	{
		private Counter bwXspNbOfRequests;
		
		public Counter getRequestsCounter()
		{
			return bwXspNbOfRequests;
		}
	}
	
	public BwHttpOverallRequestsTable()
	{
		// If performance manager is not installed, we simply return without initializing
		// anything.
		if (!PerformanceManager.isInitialized())
		{
			return;
		}
		
		try
		{
			bwMethodColumn = PerformanceManager.addStringStatisticTable("bwHttpOverallRequestsMethod", TABLE_INDEX);
		    bwNbOfRequestsColumn = PerformanceManager.addCounterTable("bwHttpOverallRequestsNbOfRequests", TABLE_INDEX);
		}
		catch (Exception e)
		{
			// If the tables can't be built, no stats are collected.
		}
	}
	
	public Row getRow(String aMethod)
	{
		Row row = null;
		
		// Stats are disabled.
		if (!PerformanceManager.isInitialized())
		{
			return null;
		}
		try
		{
			// The method string is the key itself, so "GET" indexes the row "GET".
			String index = aMethod;
			
			row = new Row();
			if (!rowExists(index))
			{
				bwMethodColumn.addStringStatistic(index, aMethod);
				row.bwXspNbOfRequests = bwNbOfRequestsColumn.addCounter(index);
			}
			else
			{
				row.bwXspNbOfRequests = bwNbOfRequestsColumn.getCounter(index);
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
	 * Presence is judged by the method column alone; the result is false if that column was never
	 * built.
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

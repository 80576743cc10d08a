/*
 * Counts HTTP requests per web application and method in three performance columns that share one
 * index: application name, method and a counter. getRow keys rows on the application and method
 * together. It creates the row on first use, fetches its counter afterwards, and returns a Row
 * whose counter the caller increments. With the performance manager uninitialized nothing is built
 * and getRow returns null; any exception inside getRow also yields null.
 */
package com.belrito.xsp.io;

import com.belrito.xsp.performance.Counter;
import com.belrito.xsp.performance.CounterTable;
import com.belrito.xsp.performance.PerformanceManager;
import com.belrito.xsp.performance.StringTable;

public class BwHttpWebAppRequestsTable
{
	private static final String TABLE_INDEX = "bwHttpWebAppRequestsIndex";
	private StringTable bwWebAppColumn = null;
	private StringTable bwMethodColumn = null;
	private CounterTable bwNbOfRequestsColumn = null;
		
	public class Row
	{
		private Counter bwNbOfRequests;
		
		public Counter getRequestsCounter()
		{
			return bwNbOfRequests;
		}
	}
	
	public BwHttpWebAppRequestsTable()
	{
		// If performance manager is not installed, we simply return without initializing
		// anything.
		if (!PerformanceManager.isInitialized())
		{
			return;
		}
		
		try
		{
			bwWebAppColumn = PerformanceManager.addStringStatisticTable("bwHttpWebAppRequestsWebApp", TABLE_INDEX);
		    bwMethodColumn = PerformanceManager.addStringStatisticTable("bwHttpWebAppRequestsMethod", TABLE_INDEX);
		    bwNbOfRequestsColumn = PerformanceManager.addCounterTable("bwHttpWebAppRequestsNbOfRequests", TABLE_INDEX);
		}
		catch (Exception e)
		{
			// If the tables can't be built, no stats are collected.
		}
	}
	
	public Row getRow(String aWebAppName, String aMethod)
	{
		Row row = null;
		
		// Stats are disabled.
		if (!PerformanceManager.isInitialized())
		{
			return null;
		}
		try
		{
			// Example: application "shop" and method "POST" give the key "shop.POST".
			String index = aWebAppName+"."+aMethod;
			
			row = new Row();
			if (!rowExists(index))
			{
				bwWebAppColumn.addStringStatistic(index, aWebAppName);
				bwMethodColumn.addStringStatistic(index, aMethod);
				row.bwNbOfRequests = bwNbOfRequestsColumn.addCounter(index);
			}
			else
			{
				row.bwNbOfRequests = bwNbOfRequestsColumn.getCounter(index);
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
	 * A key is present when the method column holds a value for it, which getRow writes together
	 * with the application column and counter; the result is false when that column was never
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

/*
 * Keeps per-connection communication statistics in performance tables that all share one index
 * column. Each row is keyed by the normalized source address, the local interface address and the
 * protocol number. The constructor builds three string columns and eight counter columns. Only if
 * every one of them is built does it register the instance with BcctConnection as its stats
 * collector. getConnectionStats turns a connection's addresses into a key, creates the row the
 * first time that key is seen or looks up its existing counters otherwise, and hands back a Row
 * whose peg methods increment those counters. When the performance manager is not initialized,
 * nothing is built and lookups return null.
 */
package com.belrito.xsp.io;

import com.belrito.util.inet.IPNormalization;
import com.belrito.xsp.performance.Counter;
import com.belrito.xsp.performance.CounterTable;
import com.belrito.xsp.performance.PerformanceManager;
import com.belrito.xsp.performance.StringTable;

import java.net.InetAddress;

public class BwCommonCommStatsTable implements BcctStats
{
	/**
	 * Name of the index shared by all eleven columns below, so rows in every table line up by the
	 * same key string.
	 */
	private static final String TABLE_INDEX = "bwCommonCommStatsIndex";
	/**
	 * Descriptive columns holding the host, interface and protocol text for each row; the host
	 * column also serves as the presence test in rowExists.
	 */
	private StringTable bwCommonCommHost = null;
	private StringTable bwCommonCommInterface = null;
	private StringTable bwCommonCommProtocol = null;
	/**
	 * One counter column per measured event; a Row holds the counter taken from each of these
	 * tables at its own index.
	 */
	private CounterTable bwCommonCommAcceptedOutboundConnections = null;
	private CounterTable bwCommonCommAcceptedInboundConnections = null;
	private CounterTable bwCommonCommRejectedOutboundConnections = null;
	private CounterTable bwCommonCommRejectedInboundConnections = null;
	private CounterTable bwCommonCommOutputMessagesProcessed = null;
	private CounterTable bwCommonCommInputMessagesProcessed = null;
	private CounterTable bwCommonCommOutputCommunicationErrors = null;
	private CounterTable bwCommonCommInputCommunicationErrors = null;
	
	/**
	 * Handle for one connection key, returned by getConnectionStats; its counter fields are filled
	 * there directly, so a Row built by the constructor alone has null counters.
	 */
	public class Row implements PerConnection
	{
		private String internalIndex = null;
		private Counter bwCommonCommAcceptedOutboundConnections = null;
		private Counter bwCommonCommAcceptedInboundConnections = null;
		private Counter bwCommonCommRejectedOutboundConnections = null;
		private Counter bwCommonCommRejectedInboundConnections = null;
		private Counter bwCommonCommOutputMessagesProcessed = null;
		private Counter bwCommonCommInputMessagesProcessed = null;
		private Counter bwCommonCommOutputCommunicationErrors = null;
		private Counter bwCommonCommInputCommunicationErrors = null;

		public Row(String internalIndex)
		{
			this.internalIndex = internalIndex;
		}
		
		/**
		 * Each peg method increments one counter, and these are the counters the tables hold under
		 * this row's index.
		 */
		@Override
		public void pegAcceptedOutboundConnections()
		{
			bwCommonCommAcceptedOutboundConnections.increment();
		}

		@Override
		public void pegAcceptedInboundConnections()
		{
			bwCommonCommAcceptedInboundConnections.increment();
		}

		@Override
		public void pegRejectedOutboundConnections()
		{
			bwCommonCommRejectedOutboundConnections.increment();
		}

		@Override
		public void pegRejectedInboundConnections()
		{
			bwCommonCommRejectedInboundConnections.increment();
		}

		@Override
		public void pegOutputMessagesProcessed()
		{
			bwCommonCommOutputMessagesProcessed.increment();
		}

		@Override
		public void pegInputMessagesProcessed()
		{
			bwCommonCommInputMessagesProcessed.increment();
		}

		@Override
		public void pegOutputCommunicationErrors()
		{
			bwCommonCommOutputCommunicationErrors.increment();
		}

		@Override
		public void pegInputCommunicationErrors()
		{
			bwCommonCommInputCommunicationErrors.increment();
		}
	}
	
	public BwCommonCommStatsTable()
	{
		// If performance manager is not installed, we simply return without initializing
		// anything.
		if (!PerformanceManager.isInitialized())
		{
			return;
		}
		
		// Initialize the statistics table and register as the statistics collector
		try
		{
			bwCommonCommHost = PerformanceManager.addStringStatisticTable(
					"bwCommonCommHost", TABLE_INDEX);
			bwCommonCommInterface = PerformanceManager.addStringStatisticTable(
					"bwCommonCommInterface", TABLE_INDEX);
			bwCommonCommProtocol = PerformanceManager.addStringStatisticTable(
					"bwCommonCommProtocol", TABLE_INDEX);
			bwCommonCommAcceptedOutboundConnections = PerformanceManager.addCounterTable(
					"bwCommonCommAcceptedOutboundConnections", TABLE_INDEX);
			bwCommonCommAcceptedInboundConnections = PerformanceManager.addCounterTable(
					"bwCommonCommAcceptedInboundConnections", TABLE_INDEX);
			bwCommonCommRejectedOutboundConnections = PerformanceManager.addCounterTable(
					"bwCommonCommRejectedOutboundConnections", TABLE_INDEX);
			bwCommonCommRejectedInboundConnections = PerformanceManager.addCounterTable(
					"bwCommonCommRejectedInboundConnections", TABLE_INDEX);
			bwCommonCommOutputMessagesProcessed = PerformanceManager.addCounterTable(
					"bwCommonCommOutputMessagesProcessed", TABLE_INDEX);
			bwCommonCommInputMessagesProcessed = PerformanceManager.addCounterTable(
					"bwCommonCommInputMessagesProcessed", TABLE_INDEX);
			bwCommonCommOutputCommunicationErrors = PerformanceManager.addCounterTable(
					"bwCommonCommOutputCommunicationErrors", TABLE_INDEX);
			bwCommonCommInputCommunicationErrors = PerformanceManager.addCounterTable(
					"bwCommonCommInputCommunicationErrors", TABLE_INDEX);
			
			// Registration comes last, so a failure while building any table above skips it and
			// this instance is not set as the collector.
			BcctConnection.setStatsCollector(this);
		}
		catch (Exception e)
		{
			// If the tables can't be built, no stats are collected.
		}
	}

	// Get or create the row holding the stats for this connection.
	@Override
	public PerConnection getConnectionStats(InetAddress source, InetAddress localInterface, int protocolValue)
	{
		Row row = null;
		
		// The key and the host and interface columns use the strings from IPNormalization, not the
		// raw InetAddress values.
		String sourceAddress = IPNormalization.toNormalizedString(source);
		String interfaceAddress = IPNormalization.toNormalizedString(localInterface);
		
		// Stats are disabled.
		if (!PerformanceManager.isInitialized())
		{
			return null;
		}

		try
		{
			// Example: host "hostA", interface "ifB" and protocol 6 give the index "hostA.ifB.6".
			String index = computeInternalIndex(sourceAddress, interfaceAddress, protocolValue);

			// Create a new row object
			row = new Row(index);

			// The first time a key is seen, the three descriptive columns are written and all
			// eight counters are created; later calls only fetch the counters, so descriptive
			// values are set once per key.
			if (!rowExists(index))
			{
				bwCommonCommHost.addStringStatistic(index, sourceAddress);
				bwCommonCommInterface.addStringStatistic(index, interfaceAddress);
				bwCommonCommProtocol.addStringStatistic(index, Integer.toString(protocolValue));
				row.bwCommonCommAcceptedOutboundConnections = bwCommonCommAcceptedOutboundConnections.addCounter(index);
				row.bwCommonCommAcceptedInboundConnections = bwCommonCommAcceptedInboundConnections.addCounter(index);
				row.bwCommonCommRejectedOutboundConnections = bwCommonCommRejectedOutboundConnections.addCounter(index);
				row.bwCommonCommRejectedInboundConnections = bwCommonCommRejectedInboundConnections.addCounter(index);
				row.bwCommonCommOutputMessagesProcessed = bwCommonCommOutputMessagesProcessed.addCounter(index);
				row.bwCommonCommInputMessagesProcessed = bwCommonCommInputMessagesProcessed.addCounter(index);
				row.bwCommonCommOutputCommunicationErrors = bwCommonCommOutputCommunicationErrors.addCounter(index);
				row.bwCommonCommInputCommunicationErrors = bwCommonCommInputCommunicationErrors.addCounter(index);
			}
			else
			{
				row.bwCommonCommAcceptedOutboundConnections = bwCommonCommAcceptedOutboundConnections.getCounter(index);
				row.bwCommonCommAcceptedInboundConnections = bwCommonCommAcceptedInboundConnections.getCounter(index);
				row.bwCommonCommRejectedOutboundConnections = bwCommonCommRejectedOutboundConnections.getCounter(index);
				row.bwCommonCommRejectedInboundConnections = bwCommonCommRejectedInboundConnections.getCounter(index);
				row.bwCommonCommOutputMessagesProcessed = bwCommonCommOutputMessagesProcessed.getCounter(index);
				row.bwCommonCommInputMessagesProcessed = bwCommonCommInputMessagesProcessed.getCounter(index);
				row.bwCommonCommOutputCommunicationErrors = bwCommonCommOutputCommunicationErrors.getCounter(index);
				row.bwCommonCommInputCommunicationErrors = bwCommonCommInputCommunicationErrors.getCounter(index);
			}
		}
		catch (Exception e)
		{
			// Any exception, including one from a column the constructor left null, gives the
			// caller null rather than a partly filled Row.
			row = null;
		}

		// Return the row
		return row;

	}

	/**
	 * Joins the three parts with dots in host, interface, protocol order; every key for these
	 * tables is formed through this method, so lookups and creation agree.
	 */
	private String computeInternalIndex(String hostValue, String interfaceValue, int protocolValue)
	{
		// Index is "host.interface.protocol".
		StringBuilder sb = new StringBuilder(32);
		sb.append(hostValue).append(".").append(interfaceValue).append(".").append(protocolValue);
		return sb.toString();
	}

	
	/**
	 * A row counts as present when the host column has a non-null value at the index; the other
	 * columns are not checked because getConnectionStats writes them in the same step as the host.
	 * Returns false when the host column was never built.
	 */
	public boolean rowExists(String internalIndex) throws Exception
	{
		if (bwCommonCommHost == null) 
		{
			return false;
		}
		
		if (bwCommonCommHost.getValue(internalIndex) != null)
		{
			return true;
		}
		return false;
	}
}

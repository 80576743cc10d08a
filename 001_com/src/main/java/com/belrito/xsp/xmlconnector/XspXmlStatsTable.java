/*
 * Publishes XML interface statistics to the performance framework and hands per-connection counter
 * rows to XML connections. The constructor makes sure the performance manager exists and registers
 * three gauges whose listeners poll the protocol on each read. It then creates two string tables
 * and six counter tables, all keyed by one index column, and installs itself as the stats
 * collector for XmlConnection. Connections later call getConnectionStats, which finds or creates
 * the row for a source and local interface pair and returns a Row wrapping that row's counters.
 */
package com.belrito.xsp.xmlconnector;

import com.belrito.util.inet.IPNormalization;
import com.belrito.xsp.io.xml.XmlConnection;
import com.belrito.xsp.io.xml.XmlStats;
import com.belrito.xsp.performance.BasePerformanceManager;
import com.belrito.xsp.performance.Counter;
import com.belrito.xsp.performance.CounterTable;
import com.belrito.xsp.performance.Gauge;
import com.belrito.xsp.performance.GaugeRequestListener;
import com.belrito.xsp.performance.PerformanceManager;
import com.belrito.xsp.performance.StringTable;
import com.belrito.xsp.smap.client.SmapClient;

import java.net.InetAddress;

public class XspXmlStatsTable implements XmlStats
{
   /**
    * Index column name given to every table created in the constructor, so that one internal index
    * string selects the matching entry in each of them.
    */
   private static final String TABLE_INDEX = "bwXmlInterfaceStatsIndex";
   /**
    * Columns of the per-connection table, all keyed by the string from computeInternalIndex; the
    * two string tables record the addresses behind a key, and the counter tables hold its counts.
    */
   private StringTable bwXmlInterfaceHost;
   private StringTable bwXmlInterfaceInterface;
   private CounterTable bwXmlInterfaceAcceptedInboundConnections;
   private CounterTable bwXmlInterfaceRejectedInboundConnections;
   private CounterTable bwXmlInterfaceOutputMessagesProcessed;
   private CounterTable bwXmlInterfaceInputMessagesProcessed;
   private CounterTable bwXmlInterfaceOutputCommunicationErrors;
   private CounterTable bwXmlInterfaceInputCommunicationErrors;

   /**
    * Single-valued gauges whose values are refreshed by the listener classes below each time they
    * are requested.
    */
   private Gauge bwXmlInterfaceWorkersBusy;
   private Gauge bwXmlInterfaceWorkersIdle;
   private Gauge bwXmlInterfaceRequestsActive;

   /**
    * Source of the worker and request counts read by the gauge listeners.
    */
   private XspXmlProtocol xspXmlProtocol;

   /** Get the per-connection stats row for the given source host and local
    *  interface, creating the row if it does not exist yet.
    *
    * @param source              the remote address of the connection
    * @param localInterface      the local interface of the connection
    * @return                    the stats row, or null if the stats are
    *                            not available.
    */
   public synchronized XmlStats.PerConnection getConnectionStats(InetAddress source, InetAddress localInterface)
   {
      Row row = null;
      // Addresses are normalized first so that equal addresses written differently map to the same
      // index and therefore the same row.
      String sourceAddress = IPNormalization.toNormalizedString(source);
      String interfaceAddress = IPNormalization.toNormalizedString(localInterface);

      // Without an initialized performance manager there are no tables to write to, so the caller
      // gets null and must handle that case.
      if (!PerformanceManager.isInitialized())
      {
         return null;
      }

      try
      {
         // The same key is used for every table below, so all columns of this connection's row
         // line up.
         String index = computeInternalIndex(sourceAddress, interfaceAddress);
         row = new Row(index);
   
         // Existence is judged from the host string table only; the create branch fills every
         // table for a key together, so a key present there is expected to have counters in all
         // six tables. The method is synchronized so that two concurrent calls for a new pair
         // cannot both take the create branch.
         if (!rowExists(index))
         {
            bwXmlInterfaceHost.addStringStatistic(index, sourceAddress);
            bwXmlInterfaceInterface.addStringStatistic(index, interfaceAddress);
            row.bwXmlInterfaceAcceptedInboundConnections =
               bwXmlInterfaceAcceptedInboundConnections.addCounter(index);
            row.bwXmlInterfaceRejectedInboundConnections =
               bwXmlInterfaceRejectedInboundConnections.addCounter(index);
            row.bwXmlInterfaceOutputMessagesProcessed =
               bwXmlInterfaceOutputMessagesProcessed.addCounter(index);
            row.bwXmlInterfaceInputMessagesProcessed =
               bwXmlInterfaceInputMessagesProcessed.addCounter(index);
            row.bwXmlInterfaceOutputCommunicationErrors =
               bwXmlInterfaceOutputCommunicationErrors.addCounter(index);
            row.bwXmlInterfaceInputCommunicationErrors =
               bwXmlInterfaceInputCommunicationErrors.addCounter(index);
         }
         else
         {
            row.bwXmlInterfaceAcceptedInboundConnections =
               bwXmlInterfaceAcceptedInboundConnections.getCounter(index);
            row.bwXmlInterfaceRejectedInboundConnections =
               bwXmlInterfaceRejectedInboundConnections.getCounter(index);
            row.bwXmlInterfaceOutputMessagesProcessed =
               bwXmlInterfaceOutputMessagesProcessed.getCounter(index);
            row.bwXmlInterfaceInputMessagesProcessed =
               bwXmlInterfaceInputMessagesProcessed.getCounter(index);
            row.bwXmlInterfaceOutputCommunicationErrors =
               bwXmlInterfaceOutputCommunicationErrors.getCounter(index);
            row.bwXmlInterfaceInputCommunicationErrors =
               bwXmlInterfaceInputCommunicationErrors.getCounter(index);
         }
      }
      catch (Exception e)
      {
         // Any failure, including tables left null when construction failed, yields null rather
         // than a partly filled row.
         row = null;
      }

      return row;
   }

   private class WorkersBusyGaugeListener implements GaugeRequestListener
   {
      public Object getGaugeValue(String statName)
      {
         // The live count is read from the protocol and stored on the gauge, then read again for
         // the value handed back to the requester.
         bwXmlInterfaceWorkersBusy.setValue(xspXmlProtocol.getNumWorkerThreadsBusy());
         return xspXmlProtocol.getNumWorkerThreadsBusy();
      }
   }

   private class WorkersIdleGaugeListener implements GaugeRequestListener
   {
      public Object getGaugeValue(String statName)
      {
         // Same pattern as the busy listener, using the idle worker count.
         bwXmlInterfaceWorkersIdle.setValue(xspXmlProtocol.getNumWorkerThreadsIdle());
         return xspXmlProtocol.getNumWorkerThreadsIdle();
      }
   }

   private class NumRequestsActiveGaugeListener implements GaugeRequestListener
   {
      public Object getGaugeValue(String statName)
      {
         // Same pattern again, using the number of active requests.
         bwXmlInterfaceRequestsActive.setValue(xspXmlProtocol.getNumRequestsActive());
         return xspXmlProtocol.getNumRequestsActive();
      }
   }

   public XspXmlStatsTable(XspXmlProtocol xspXmlProtocol)
   {
      this.xspXmlProtocol = xspXmlProtocol;

      // Only the first user of the performance manager initializes it; later constructions reuse
      // the existing manager.
      if (!PerformanceManager.isInitialized())
      {
         PerformanceManager.init(new BasePerformanceManager());

         // Get the SMAP initialized right away.
         SmapClient.getSmapClient();
      }

      try
      {
         // Each gauge is registered with its listener and then looked up by the same name, so the
         // listener can write its value through the stored field.
         PerformanceManager.addGauge("bwXmlInterfaceWorkersBusy",
            new WorkersBusyGaugeListener());
         this.bwXmlInterfaceWorkersBusy =
            PerformanceManager.getGauge("bwXmlInterfaceWorkersBusy");
         PerformanceManager.addGauge("bwXmlInterfaceWorkersIdle",
            new WorkersIdleGaugeListener());
         this.bwXmlInterfaceWorkersIdle =
            PerformanceManager.getGauge("bwXmlInterfaceWorkersIdle");
         PerformanceManager.addGauge("bwXmlInterfaceRequestsActive",
            new NumRequestsActiveGaugeListener());
         this.bwXmlInterfaceRequestsActive =
            PerformanceManager.getGauge("bwXmlInterfaceRequestsActive");
         // The string and counter tables all share TABLE_INDEX, which lets getConnectionStats
         // address one logical row across eight tables with a single key.
         this.bwXmlInterfaceHost =
            PerformanceManager.addStringStatisticTable("bwXmlInterfaceHost", TABLE_INDEX);
         this.bwXmlInterfaceInterface =
            PerformanceManager.addStringStatisticTable("bwXmlInterfaceInterface", TABLE_INDEX);
         this.bwXmlInterfaceAcceptedInboundConnections =
            PerformanceManager.addCounterTable("bwXmlInterfaceAcceptedInboundConnections",
               TABLE_INDEX);
         this.bwXmlInterfaceRejectedInboundConnections =
            PerformanceManager.addCounterTable("bwXmlInterfaceRejectedInboundConnections",
               TABLE_INDEX);
         this.bwXmlInterfaceOutputMessagesProcessed =
            PerformanceManager.addCounterTable("bwXmlInterfaceOutputMessagesProcessed",
               TABLE_INDEX);
         this.bwXmlInterfaceInputMessagesProcessed =
            PerformanceManager.addCounterTable("bwXmlInterfaceInputMessagesProcessed",
               TABLE_INDEX);
         this.bwXmlInterfaceOutputCommunicationErrors =
            PerformanceManager.addCounterTable("bwXmlInterfaceOutputCommunicationErrors",
               TABLE_INDEX);
         this.bwXmlInterfaceInputCommunicationErrors =
            PerformanceManager.addCounterTable("bwXmlInterfaceInputCommunicationErrors",
               TABLE_INDEX);
   
         // This is how you make sure the XmlConnection objects in the XSP
         // will also graff their stats to SMAP.
         XmlConnection.setStatsCollector(this);
      }
      catch (Exception e)
      {
         // A failure here is only printed, and the object still exists with any later fields left
         // null. XmlConnection is not given this collector, because that call comes last.
         e.printStackTrace();
      }
   }

   /**
    * Row view handed to a connection. Its counters are assigned directly by getConnectionStats,
    * and the index passed to the constructor is not stored.
    */
   public class Row implements PerConnection
   {
      private Counter bwXmlInterfaceAcceptedInboundConnections;
      private Counter bwXmlInterfaceRejectedInboundConnections;
      private Counter bwXmlInterfaceOutputMessagesProcessed;
      private Counter bwXmlInterfaceInputMessagesProcessed;
      private Counter bwXmlInterfaceOutputCommunicationErrors;
      private Counter bwXmlInterfaceInputCommunicationErrors;

      public Row(String internalIndex)
      {
      }

      /**
       * Outbound connection counts have no table here, so this call records nothing.
       */
      public void pegAcceptedOutboundConnections()
      {
         // noop
      }

      public void pegAcceptedInboundConnections()
      {
         // Increments the shared counter for this source and interface, so every Row built for the
         // same pair adds to the same total.
         bwXmlInterfaceAcceptedInboundConnections.increment();
      }

      /**
       * As with accepted outbound connections, nothing is recorded.
       */
      public void pegRejectedOutboundConnections()
      {
         // noop
      }

      public void pegRejectedInboundConnections()
      {
         bwXmlInterfaceRejectedInboundConnections.increment();
      }

      public void pegOutputMessagesProcessed()
      {
         bwXmlInterfaceOutputMessagesProcessed.increment();
      }

      public void pegInputMessagesProcessed()
      {
         bwXmlInterfaceInputMessagesProcessed.increment();
      }

      public void pegOutputCommunicationErrors()
      {
         bwXmlInterfaceOutputCommunicationErrors.increment();
      }

      public void pegInputCommunicationErrors()
      {
         bwXmlInterfaceInputCommunicationErrors.increment();
      }
   }

   /**
    * Compute the "internal index" for the SMAP stats table.
    * @param   hostValue       the host part of the index.
    * @param   interfaceValue  the interface part of the index.
    */
   private String computeInternalIndex(String hostValue,
                                       String interfaceValue)
   {
      // The capacity is only an initial size; longer addresses just make the builder grow.
      StringBuilder sb = new StringBuilder(32);

      sb.append(hostValue).append(".").append(interfaceValue).append(".");
      return sb.toString();
   }

   /**
    * Does the row of the stats table exist?
    */
   public boolean rowExists(String internalIndex)
      throws Exception
   {
      // Before the constructor has created the host table, no row can be found, so every key is
      // reported as new.
      if (bwXmlInterfaceHost == null)
      {
         return false;
      }

      // A key counts as present once a host string has been stored for it.
      if (bwXmlInterfaceHost.getValue(internalIndex) != null)
      {
         return true;
      }

      return false;
   }
}

package com.belrito.xsp.cache;

import com.belrito.xsp.performance.Counter;
import com.belrito.xsp.performance.CounterTable;
import com.belrito.xsp.performance.GaugeRequestListener;
import com.belrito.xsp.performance.GaugeTable;
import com.belrito.xsp.performance.PerformanceManager;
import com.belrito.xsp.performance.StringTable;
import com.belrito.xsp.smap.Alarm;
import com.belrito.xsp.smap.AlarmState;
import com.belrito.xsp.smap.Component;
import com.belrito.xsp.smap.Severity;
import com.belrito.xsp.smap.SubComponent;
import com.belrito.xsp.smap.client.SmapClient;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Statistics of the web applications' caches, one row per web application: hits, misses and
 * evictions, and gauges of the entries and bytes its caches hold. Without a performance manager
 * nothing is counted. Also raises and clears the disk cache alarm of a web application.
 */
public class BwCacheMgrStats
{
    public static final String TABLE_INDEX = "bwCacheWebAppIndex";
    public static final String DISK_ALARM_NAME = "bwDiskCacheLimitReached";

    private final List<BwCacheMgr> caches = new CopyOnWriteArrayList<BwCacheMgr>();
    private final Map<String, WebAppStats> webApps = new ConcurrentHashMap<String, WebAppStats>();
    private final Set<String> raisedAlarms = Collections.synchronizedSet(new HashSet<String>());

    private StringTable webAppColumn = null;
    private CounterTable hitsColumn = null;
    private CounterTable missesColumn = null;
    private CounterTable evictionsColumn = null;
    private GaugeTable entriesColumn = null;
    private GaugeTable bytesColumn = null;

    /**
     * The counters of one web application; each peg is dropped when statistics are off.
     */
    public class WebAppStats
    {
        private Counter hits;
        private Counter misses;
        private Counter evictions;

        public void pegCacheHits()
        {
            peg(hits);
        }

        public void pegCacheMisses()
        {
            peg(misses);
        }

        public void pegCacheEvictions()
        {
            peg(evictions);
        }

        private void peg(Counter counter)
        {
            if (counter != null)
            {
                counter.increment();
            }
        }
    }

    public void registerCache(BwCacheMgr cache)
    {
        caches.add(cache);
    }

    public void unregisterCache(BwCacheMgr cache)
    {
        caches.remove(cache);
    }

    /**
     * @return the statistics of the web application, never null
     */
    public synchronized WebAppStats getWebAppStats(String webAppName)
    {
        String index = String.valueOf(webAppName);
        WebAppStats row = webApps.get(index);
        if (row == null)
        {
            row = new WebAppStats();
            if (createTables())
            {
                try
                {
                    webAppColumn.addStringStatistic(index, index);
                    row.hits = hitsColumn.addCounter(index);
                    row.misses = missesColumn.addCounter(index);
                    row.evictions = evictionsColumn.addCounter(index);
                    entriesColumn.addGauge(index);
                    bytesColumn.addGauge(index);
                }
                catch (Exception e)
                {
                    // the row counts nothing
                }
            }
            webApps.put(index, row);
        }
        return row;
    }

    /**
     * Raises or clears the disk cache alarm of a web application, once per change.
     */
    public void changeDiskCacheLimitAlarm(String webAppName, boolean raise)
    {
        boolean changed = raise ? raisedAlarms.add(webAppName) : raisedAlarms.remove(webAppName);
        if (changed)
        {
            Alarm alarm = new Alarm(DISK_ALARM_NAME, raise ? AlarmState.ON : AlarmState.OFF, Severity.HIGH,
                Component.XTENDEDSERVICESPLATFORM, SubComponent.FILESYSTEM);
            alarm.addProblemParameter(webAppName);
            SmapClient.getSmapClient().sendNotification(alarm);
        }
    }

    private boolean createTables()
    {
        if (hitsColumn != null)
        {
            return true;
        }
        if (!PerformanceManager.isInitialized())
        {
            return false;
        }
        try
        {
            webAppColumn = PerformanceManager.addStringStatisticTable("bwCacheWebAppName", TABLE_INDEX);
            hitsColumn = PerformanceManager.addCounterTable("bwCacheHits", TABLE_INDEX);
            missesColumn = PerformanceManager.addCounterTable("bwCacheMisses", TABLE_INDEX);
            evictionsColumn = PerformanceManager.addCounterTable("bwCacheEvictions", TABLE_INDEX);
            entriesColumn = PerformanceManager.addGaugeTable("bwCacheEntries", new GaugeRequestListener() {
                public Object getGaugeValue(String webAppName)
                {
                    return total(webAppName, false);
                }
            }, TABLE_INDEX);
            bytesColumn = PerformanceManager.addGaugeTable("bwCacheBytes", new GaugeRequestListener() {
                public Object getGaugeValue(String webAppName)
                {
                    return total(webAppName, true);
                }
            }, TABLE_INDEX);
            return true;
        }
        catch (Exception e)
        {
            hitsColumn = null;
            return false;
        }
    }

    /**
     * The entries, or the bytes, that the caches of a web application hold.
     */
    private long total(String webAppName, boolean bytes)
    {
        long total = 0;
        for (BwCacheMgr cache : caches)
        {
            if (webAppName.equals(String.valueOf(cache.getConfig().getWebAppName())))
            {
                total += bytes ? cache.getNumberBytes() : cache.getNumberElements();
            }
        }
        return total;
    }
}

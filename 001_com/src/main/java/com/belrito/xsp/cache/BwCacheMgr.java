package com.belrito.xsp.cache;

import com.belrito.xsp.BwLogger;
import com.belrito.xsp.platform.DefaultBwLogger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicLong;

import javax.servlet.ServletContext;

/**
 * Generic cache for storing temporary elements in disk. This manager relies in
 * the file system for storing cached elements (e.g. not in heap), and evicts
 * the eldest entries from cache when the configured limits are exceeded.
 * 
 * 
 * This manager is completely agnostic of the elements being stored. This
 * manager does no transformation and writes all elements exactly as received
 * and presented exactly as written. Callers are responsible of providing
 * streams for writing the element and for reading cached elements. This makes
 * the manager completely flexible for a variety of programming languages,
 * letting callers to chose their own encoding (e.g. xml, json, etc).
 * 
 * The location for storing cache content is a file system location under <code>
 * /var/broadworks/webapps/cache/{WebApp Context Path}/{Cache Name}/
 * </code>
 * 
 * This class is thread safe
 * 
 * Note: Is not guaranteed that this manager will survive for the entire life of
 * the webapp. Web apps are able to restart invalidating existing instances of
 * this class. Web apps should be coded to anticipate situations where this
 * class stopped behaving or which instances reference old contents no longer
 * available.
 * 
 * Because of this design, web apps should consume contents eagerly and move on.
 * 
 * Limitations: - Contents of the cache cannot be modified, only completely
 * replaced or evicted. - The same cache name cannot store multiple types of
 * data. Consumers must anticipate the data is encoded consistently.
 */
public class BwCacheMgr {

    protected static BwCacheMgrStats stats = new BwCacheMgrStats();

    private String contextPath = null;
    private BwLogger logger = new DefaultBwLogger(BwLogger.Severity.WARN);
    private BwCacheConfig config = null;
    private LinkedHashMap<String, Entry> entries = null;
    private Object entriesLock = new Object();
    private AtomicLong bytes = new AtomicLong();

    private BucketProvider bucketProvider = new BucketProvider();

    private static final String ROOT_CONTEXT_PATH = "/ROOT";
    private static final String LOG_KEY = "BwCacheMgr";
    private static final String TMP_FILE_PREFIX = "cache";
    private static final String TMP_FILE_EXTENSION = ".tmp";
    private static final int BUFFER_SIZE = 4096;

    /**
     * 
     * Specifies the behavior for caching.
     * 
     * By default time to live and all capacities are set to Long.MAX_VALUE.
     * 
     * 
     */
    public static class BwCacheConfig {
        protected String name = null;
        protected String webappName = null;
        protected long timeToLive = Long.MAX_VALUE;
        protected long entryCapacity = Long.MAX_VALUE;
        protected long byteCapacity = Long.MAX_VALUE;

        /**
         * Creates a new cache configuration with the specified name
         * 
         * @param name
         */
        public BwCacheConfig(final String name) {
            this.name = name;
        }

        public BwCacheConfig(final String name, final long timeToLive, final long entryCapacity, final long byteCapacity) {
            this.name = name;
            this.timeToLive = timeToLive;
            this.entryCapacity = entryCapacity;
            this.byteCapacity = byteCapacity;
        }

        /**
         * Gets the name of this cache configuration
         * 
         * @return
         */
        public String getName() {
            return name;
        }

        /**
         * Gets the name of the web application associated with this
         * configuration.
         * 
         * @return
         */
        public String getWebAppName() {
            return webappName;
        }

        /**
         * Gets the time to live for an item in the cache. Any item not updated
         * in more than this time is considered stale and is evicted from the
         * cache.
         * 
         * @return
         */
        public long getTimeToLive() {
            return timeToLive;
        }

        /**
         * The maximum number of items in this cache.
         * 
         * @return
         */
        public long getEntryCapacity() {
            return entryCapacity;
        }

        /**
         * The maximum number of bytes in this cache.
         * 
         * @return
         */
        public long getByteCapacity() {
            return byteCapacity;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + (int) (entryCapacity ^ (entryCapacity >>> 32));
            result = prime * result + ((name == null) ? 0 : name.hashCode());
            result = prime * result + (int) (byteCapacity ^ (byteCapacity >>> 32));
            result = prime * result + (int) (timeToLive ^ (timeToLive >>> 32));
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            BwCacheConfig other = (BwCacheConfig) obj;
            if (entryCapacity != other.entryCapacity) {
                return false;
            }
            if (name == null) {
                if (other.name != null) {
                    return false;
                }
            } else if (!name.equals(other.name)) {
                return false;
            }
            if (byteCapacity != other.byteCapacity) {
                return false;
            }
            if (timeToLive != other.timeToLive) {
                return false;
            }
            return true;
        }
    }

    /**
     * 
     * Common interface for all elements in this manager
     * 
     * 
     */
    public interface BwElement {

        /**
         * Returns the number of bytes in this element
         * 
         * @return
         */
        public long getSize();

        /**
         * Writes the content of this element to the specified output stream
         * 
         * @param out
         * @return if the write succeeded
         */
        public boolean read(final OutputStream out);

        /**
         * The last update time for this file
         * 
         * @return
         */
        public long getLastUpdateTime();
    }

    /**
     * Internal representation of an entry stored in this cache.
     * 
     * Keep in mind the entry could be in two files at the same time (e.g. the
     * one that is being written and a stale copy that needs to be read).
     * 
     * 
     */
    private class Entry implements BwElement, Comparable<Entry> {

        /**
         * The full path of the file holding the content of this entry
         */
        private String path = null;
        private BufferedInputStream in = null;
        private long lastUpdate = 0;
        private long size = 0;
        private Object lock = new Object();
        private boolean deleted = false;

        protected void lockFileContent() {
            synchronized (lock) {
                if (in == null) {
                    try {
                        File f = new File(getPath());
                        in = new BufferedInputStream(new FileInputStream(f));
                        size = f.length();
                        lastUpdate = f.lastModified();
                    } catch (FileNotFoundException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        }

        protected void unlockFileContent() {
            synchronized (lock) {
                try {
                    if (in != null) {
                        in.close();
                        in = null;
                        size = 0;
                        lastUpdate = 0;
                    }
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
        }

        /**
         * Returns if the write worked or not
         * 
         * @param in
         * @return
         */
        protected boolean write(InputStream in) {

            int readBytes = 0;
            byte[] buffer = new byte[BUFFER_SIZE];
            BufferedOutputStream out = null;
            File tmpFile = null;
            boolean success = false;

            // Write the input stream to a tmp file while the actual file has
            // stale content
            try {
                File cacheDir = new File(bucketProvider.getBasePath());
                cacheDir.mkdirs();

                tmpFile = File.createTempFile(TMP_FILE_PREFIX, TMP_FILE_EXTENSION, cacheDir);
                out = new BufferedOutputStream(new FileOutputStream(tmpFile));

                while ((readBytes = in.read(buffer)) != -1) {
                    out.write(buffer, 0, readBytes);
                }

                success = true;
            } catch (IOException e) {
                logger.log(BwLogger.Severity.WARN, LOG_KEY, "Failed to write temporary file : " + tmpFile + " because of " + e.getMessage());
                stats.changeDiskCacheLimitAlarm(config.webappName, true);
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                        success = false;
                    }
                }

                if (!success && tmpFile != null) {
                    // was a failure no need to keep the file there
                    tmpFile.delete();
                }
            }

            // The tmp file was ready move it to the actual location
            if (success) {
                synchronized (lock) {
                    if (deleted) {
                        // the entry left the cache while it was being written
                        tmpFile.delete();
                        return false;
                    }
                    File destination = new File(getPath());

                    destination.getParentFile().mkdirs();

                    // Delete current and update byte count
                    bytes.addAndGet(-destination.length());
                    destination.delete();

                    success = tmpFile.renameTo(destination);

                    if (!success) {
                        logger.log(BwLogger.Severity.WARN, LOG_KEY, "Failed to rename " + tmpFile + " to " + destination);

                        tmpFile.delete();
                    } else {
                        bytes.addAndGet(destination.length());
                        lastUpdate = destination.lastModified();
                        size = destination.length();
                    }
                }
            }

            return success;
        }

        @Override
        public synchronized boolean read(final OutputStream out) {
            int readBytes = 0;

            boolean toReturn = false;

            try {
                if (out != null) {
                    lockFileContent();

                    byte[] buffer = new byte[BUFFER_SIZE];

                    while ((readBytes = in.read(buffer)) != -1) {
                        out.write(buffer, 0, readBytes);
                    }

                    toReturn = true;
                } else {
                    toReturn = true;
                }
            } catch (Exception e) {
                logger.log(BwLogger.Severity.WARN, LOG_KEY, "Failed to read file because of " + e.getMessage());
            } finally {
                unlockFileContent();
            }

            return toReturn;
        }

        @Override
        public long getLastUpdateTime() {
            return lastUpdate;
        }

        @Override
        public long getSize() {
            return size;
        }

        @Override
        public int compareTo(Entry o) {
            return new Long(lastUpdate).compareTo(o.getLastUpdateTime());
        }

        /**
         * Deletes this entry from the disk
         */
        private void delete() {
            synchronized (lock) {
                deleted = true;
                if (path != null) {
                    File f = new File(path);
                    long size = f.length();
                    if (f.delete()) {
                        bytes.addAndGet(-size);
                    }

                    f = f.getParentFile();
                    if (f.isDirectory() && f.list().length == 0) {
                        f.delete();
                    }

                    bucketProvider.releaseKey(path);

                    path = null;
                }
            }
        }

        private String getPath() {
            if (path == null) {
                path = bucketProvider.newKey();
            }

            return path;
        }
    }

    /**
     * Creates a new manager with the specified configuration (call setConfig
     * for possible changing the current configuration)
     * 
     * @param context
     *            CANNOT be null
     * @param config
     *            CANNOT be null
     */
    public BwCacheMgr(ServletContext context, BwCacheConfig config) {
        if (context == null || config == null) {
            throw new IllegalArgumentException("null parameter");
        }

        config.webappName = context.getServletContextName();
        contextPath = context.getContextPath();
        if ("".equals(contextPath)) {
            contextPath = ROOT_CONTEXT_PATH;
        }

        stats.registerCache(this);

        setConfig(config);
        bucketProvider.cleanUp();
    }

    public void shutdodwn() {
        stats.unregisterCache(this);
    }

    /**
     * Updates the contents of a cache entry
     * 
     * @param key
     *            the key of the cache entry. CANNOT be null
     * @param in
     *            the new contents of the cache entry
     * @return if the content could be written
     */
    public boolean update(String key, InputStream in) {
        if (key == null || in == null) {
            throw new IllegalArgumentException("null parameter");
        }

        logger.log(BwLogger.Severity.TRACE, LOG_KEY, "Update: " + key);

        Entry entry = null;

        synchronized (entriesLock) {
            entry = entries.get(key);

            if (entry == null) {
                entry = new Entry();
                entries.put(key, entry);
            }
        }

        boolean success = entry.write(in);

        if (!success) {
            // was a failure remove from memory alike
            evict(key);
        }

        return success;
    }

    /**
     * Gets the entry located by this cache manager.
     * 
     * @param key
     * @return
     */
    public BwElement fetch(final String key) {
        logger.log(BwLogger.Severity.TRACE, LOG_KEY, "Fetch: " + key);
        if (key == null) {
            return null;
        }

        Entry entry = null;

        synchronized (entriesLock) {
            entry = entries.get(key);
            if (entry != null) {
                try {
                    entry.lockFileContent();
                } catch (RuntimeException e) {
                    // content is not available yet
                    entry = null;
                }
            }
        }

        // Remove expired entries
        if (entry != null && System.currentTimeMillis() - entry.getLastUpdateTime() > config.timeToLive) {
            logger.log(BwLogger.Severity.TRACE, LOG_KEY, "Found stale entry " + key);
            entry.unlockFileContent();
            evict(key);
            entry = null;
        }

        if (entry != null) {
            stats.getWebAppStats(config.webappName).pegCacheHits();
        } else {
            stats.getWebAppStats(config.webappName).pegCacheMisses();
        }

        return entry;
    }

    /**
     * Evict a specified element.
     * 
     * @param key
     */
    public void evict(final String key) {
        logger.log(BwLogger.Severity.TRACE, LOG_KEY, "Evict: " + key);
        Entry entry = null;

        synchronized (entriesLock) {
            entry = entries.remove(key);
            if (entry != null) {
                entry.delete();
                stats.getWebAppStats(config.webappName).pegCacheEvictions();
            }
        }
    }

    /**
     * Removes all entries in the cache.
     */
    public void evictAll() {
        synchronized (entriesLock) {
            // iterate over a copy since evict removes from the map
            for (String key : new ArrayList<String>(entries.keySet())) {
                evict(key);
            }
        }
    }

    /**
     * Used to sets a logger for this class. By default, this class uses a
     * default logger with WARN severity
     * 
     * @param logger
     *            Cannot be null (use a no operation instance of BwLogger
     *            instead)
     */
    public void setExternalLogger(final BwLogger logger) {
        this.logger = logger;
    }

    /**
     * Sets the new configuration for this cache. If this configuration instance
     * is different from the current one, the behavior is updated as per the new
     * values specified.
     * 
     * @param newConfig
     */
    public void setConfig(BwCacheConfig newConfig) {
        if (newConfig == null) {
            return;
        }

        if (newConfig.equals(config)) {
            return;
        }

        synchronized (entriesLock) {

            final LinkedHashMap<String, Entry> existing = entries;

            if (config != null) {
                newConfig.webappName = config.webappName;
            }

            config = newConfig;

            entries = new LinkedHashMap<String, Entry>() {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, Entry> eldest) {
                    if (!this.isEmpty()) {
                        if (size() > newConfig.entryCapacity || bytes.get() > newConfig.byteCapacity) {
                            logger.log(BwLogger.Severity.TRACE, LOG_KEY, "Enforcing constraints: Elements: " + size() + "/" + newConfig.entryCapacity + " Bytes: " + bytes
                                    + "/" + newConfig.byteCapacity);
                            evict(eldest.getKey());
                        }
                    }

                    return super.removeEldestEntry(eldest);
                }
            };

            if (existing != null) {
                entries.putAll(existing);
            }
        }
    }

    /**
     * 
     * @return the current configuration settings running for this manager
     */
    public BwCacheConfig getConfig() {
        return config;
    }

    /**
     * Returns the number of valid and stale entries available in this cache.
     * Note: Stale entries are removed upon fetching them
     * 
     * @return long
     */
    public long getNumberElements() {
        synchronized (entriesLock) {
            if (entries != null) {
                return entries.size();
            } else {
                return 0;
            }
        }
    }

    /**
     * 
     * @return the number of bytes allocated by this cache directory
     */
    public long getNumberBytes() {
        return bytes.get();
    }

    /**
     * 
     * Utility class for dispensing space that has the following behavior:
     * 
     * - Allocates file keys without exceeding the specified directory capacity
     * in each directory.
     * 
     * - Re-assigns used keys
     * 
     * 
     */
    private class BucketProvider {

        private static final String BASE_DIRECTORY = "/var/broadworks/webapps/cache";
        private static final String DISKBUCKET_PREFIX = "bucket";
        private static final String DISKBUCKET_DATAFILE_EXT = "bin";
        private static final int DEFAULT_DISKBUCKET_CAPACITY = 5000;

        private String cacheRoot = null;
        private int bucketCount = 0;
        private Object keyProtection = new Object();
        private Queue<String> keys = new ArrayDeque<String>();

        public String getBasePath() {
            if (cacheRoot == null) {
                StringBuilder sb = new StringBuilder(BASE_DIRECTORY);
                sb.append(contextPath);
                sb.append("/");
                sb.append(config.name);

                cacheRoot = sb.toString();
            }

            return cacheRoot;
        }

        protected void cleanUp() {
            boolean error = false;

            File[] existingBuckets = new File(getBasePath()).listFiles(new FilenameFilter() {

                @Override
                public boolean accept(File dir, String name) {
                    return name.startsWith(DISKBUCKET_PREFIX);
                }
            });
            if (existingBuckets != null) {
                for (File bucket : existingBuckets) {
                    for (File file : bucket.listFiles()) {
                        if (!file.delete()) {
                            error = true;
                        }
                    }
                    if (!bucket.delete()) {
                        error = true;
                    }
                }
            }

            if (error) {
                logger.log(BwLogger.Severity.WARN, LOG_KEY, "Failed to clean up old cache content at " + getBasePath());
            }
        }

        /**
         * Creates a new disk bucket and allocates its available keys.
         */
        protected void createDiskBucket() {
            StringBuilder sb = new StringBuilder(getBasePath());

            sb.append("/");
            sb.append(DISKBUCKET_PREFIX);
            sb.append(++bucketCount);

            File dir = new File(sb.toString());
            if (dir.mkdirs()) {
                for (int i = 1; i <= DEFAULT_DISKBUCKET_CAPACITY; ++i) {
                    keys.add(String.format("%s/%s.%s", dir.getName(), i, DISKBUCKET_DATAFILE_EXT));
                }
            }
        }

        /**
         * Allocates an element in the file system
         * 
         * @return
         */
        public String newKey() {
            String key = null;

            synchronized (keyProtection) {
                key = keys.poll();

                if (key == null) {
                    createDiskBucket();
                    key = keys.poll();
                }
            }

            return getBasePath() + "/" + key;
        }

        /**
         * Puts back a used key onto the queue of keys
         * 
         * @param key
         */
        public void releaseKey(String key) {
            if (key != null) {
                synchronized (keyProtection) {
                    key = key.substring((getBasePath() + "/").length());
                    keys.offer(key);
                }
            }
        }
    }
}

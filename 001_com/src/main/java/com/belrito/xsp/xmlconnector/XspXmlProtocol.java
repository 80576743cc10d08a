/*
 * Bridges a TCP server for XML packets into a servlet-container protocol handler. Each incoming
 * request packet is bound to a session, wrapped in an XspXmlProcessor and run on a bounded worker
 * pool, while event-response packets are routed back to the processor that issued the matching
 * request. Call order matters: the setters fill config, init builds the logger, session manager
 * and server from it, start opens the port and creates the pool, and destroy shuts both down. The
 * packet, completion and disconnect paths share per-connection maps of live processors keyed by
 * request id, plus a synchronized running count.
 */
package com.belrito.xsp.xmlconnector;

import com.belrito.util.inet.IPNormalization;
import com.belrito.xsp.BwCommunicationMgr;
import com.belrito.xsp.BwLogger;
import com.belrito.xsp.io.xml.XmlConnection;
import com.belrito.xsp.io.xml.XmlPacket;
import com.belrito.xsp.io.xml.XmlPacketCodec;
import com.belrito.xsp.io.xml.XmlServer;
import com.belrito.xsp.platform.DefaultBwLogger;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.coyote.Adapter;
import org.apache.coyote.ProtocolHandler;

/**
 * XspXmlProtocol is a coyote protocol handler for serving the BroadWorks XML protocol.  XspXmlProtocol delegates to
 * XspXmlProcessor objects to perform the work, mapping each XML packet to its corresponding processor.
 */
public class XspXmlProtocol implements ProtocolHandler, XmlServer.Listener, XmlConnection.Listener, XspXmlProcessor.Listener {

    protected static final int SESSION_CLEANUP_PERIOD_SEC = 60;

    protected static final int WORKER_THREADS_INITIAL_TO_MAX_FACTOR = 4;  //start with 1/Nth the maximum worker threads
    protected static final int WORKER_THREADS_MAX_REQUESTS_PER_THREAD = 50;  //set request queue limit such that this is the maximum allowed requests if all worker threads are busy

	protected static final int PROCESSOR_MAP_INITIAL_SIZE = 256;

    protected static final String MSG_PROTOCOL_DESC = "BroadWorks XML";
    protected static final String MSG_ENDPOINT_DESC = "XML TCP Server";
    protected static final String LOG_NAME = "XspXmlProtocol";
    protected static final String TOMCAT_LOG_KEY = "com.belrito.xsp.xmlconnector";
    /**
     * Wildcard bind address used when no "address" attribute is configured;
     * getProtocolInstanceName also leaves it out of the instance name.
     */
    protected static final String DEFAULT_NETWORK = "0.0.0.0";
    /**
     * Name handed to the server's setSecure when SSL is enabled in config.
     */
    protected static final String CTI_NAME = "cti";

    /**
     * java.util.logging logger used for lifecycle messages; per-packet logging goes through bwLog
     * instead.
     */
    protected Logger tomcatLog;
    protected final XspXmlProtocolConfig config;
    protected BwLogger bwLog;

    private XmlServer xmlTcpServer;
    /**
     * Created in init, so start, packetReceived and disconnected depend on init having run first.
     */
    XspXmlSessionManager sessionManager;
    XspXmlStatsTable snmpCounters;

    /**
     * Created fresh inside startApplicationThreads just before it is locked on; the null check on
     * the pool there decides whether a pool is built.
     */
    private Object threadPoolMutex;
    /**
     * Null until start runs startApplicationThreads; the SNMP getters return 0 while it is null,
     * and scheduleProcessorForExecution locks on it, so scheduling requires start to have
     * completed.
     */
    private ThreadPoolExecutor processorThreadPool = null;
    private Adapter coyoteAdapter;

    /**
     * Outer key is each live connection, added in connected and removed in disconnected; the inner
     * map goes from the request id of the packet that created a processor to that processor, and
     * is how event responses find it.
     */
    private final ConcurrentHashMap<XmlConnection, Map<String, XspXmlProcessor>> conn2ProcessorMap;
    /**
     * Number of processors currently held in the maps; changed only through addToProcessorCount so
     * updates from different threads are serialized.
     */
    private int processorCount;

    public void setAdapter(Adapter theAdapter) {
        coyoteAdapter = theAdapter;
    }

    public Adapter getAdapter() {
        return coyoteAdapter;
    }

    public XspXmlProtocol() {
        super();
        config = new XspXmlProtocolConfig();
        conn2ProcessorMap = new ConcurrentHashMap<XmlConnection, Map<String, XspXmlProcessor>>(16);
        processorCount = 0;
    }

    @Override
	public void processorDone(XspXmlProcessor proc) {
    	// Looks up by the processor's own connection; after a disconnect the entry is gone and
    	// nothing is done, because the disconnect path already removed and counted down this
    	// processor.
    	Map<String, XspXmlProcessor> procMap = conn2ProcessorMap.get(proc.conn);

    	if (procMap != null) {

            // Only a non-null removal decrements the count, so a processor reported done twice, or
            // already drained by disconnected, is counted down once.
            XspXmlProcessor aProc = procMap.remove(proc.getInitialRequestId());

            if (aProc != null) {
                int remaining = addToProcessorCount(-1);

                if (isLogLevelActive(BwLogger.Severity.DEBUG)) {
                    String msg = new StringBuilder("Removed processor #").append(proc.getInitialRequestId()).append(" from connection-to-processors map. ").append(procMap.size()).append(" processors remaining for connection ").append(proc.conn.toString()).toString();
                    bwLog.log(BwLogger.Severity.DEBUG, LOG_NAME, msg);
                }

                // A negative remainder means more decrements than increments reached the counter;
                // it is logged but the value is left as is.
                if (remaining < 0) {
                    String msg = "Internal Error.  Active processor count is negative.";
                    bwLog.log(BwLogger.Severity.WARN, LOG_NAME, msg);
                }
            }
            else {
                if (isLogLevelActive(BwLogger.Severity.DEBUG)) {
                    String msg = new StringBuilder("Processor #").append(proc.getInitialRequestId()).append(" was not found in connection-to-processors map.").toString();
                    bwLog.log(BwLogger.Severity.DEBUG, LOG_NAME, msg);
                }
            }
		}
    }

    @Override
    public byte allows(InetAddress remote, InetAddress local) {
        return 0;
    }

    @Override
    public void connected(XmlConnection connection) {

        if (isLogLevelActive(BwLogger.Severity.INFO)) {
            bwLog.log(BwLogger.Severity.INFO, LOG_NAME, new StringBuilder("New XmlConnection reported: ").append(connection.toString()).toString());
        }

        // Registering this object as the connection listener makes packetReceived and disconnected
        // arrive here for this connection.
        connection.setListener(this);
        // The map must exist before the first request packet, since packetReceived only records
        // and counts a processor when it finds this entry.
        conn2ProcessorMap.put(connection, new ConcurrentHashMap<String, XspXmlProcessor>(64));
    }

    @Override
    public void disconnected(final XmlConnection connection) {

        //Close the connection as a separate thread
        Runnable worker = new Runnable() {
            @Override
            public void run() {

                if (isLogLevelActive(BwLogger.Severity.INFO)) {
                    bwLog.log(BwLogger.Severity.INFO, LOG_NAME, new StringBuilder("XmlConnection dropped: ").append(connection.toString()).toString());
                }

                // Detaching the listener first stops further packets for this connection reaching
                // packetReceived while cleanup runs.
                connection.setListener(null);
                Map<String, XspXmlProcessor> removedMap = conn2ProcessorMap.remove(connection);

                // Each entry is taken out through remove, so this loop and a concurrent
                // processorDone cannot both decrement for the same processor; whichever gets the
                // non-null value does it.
                for (String requestId : removedMap.keySet()) {
                    XspXmlProcessor proc = removedMap.remove(requestId);
                    if (proc != null) {
                        addToProcessorCount(-1);
                        proc.clientDisconnected();
                    }
                }

                // Sessions are dropped after the processors are told of the disconnect, and the
                // socket is closed last.
                sessionManager.killSessionsForConnection(connection);
                connection.close();
            }
        };

        // A daemon thread does not keep the JVM alive, and the listener callback returns at once
        // instead of waiting for cleanup.
        Thread t = new Thread(worker, new StringBuilder("XspXmlProcotol.disconnecting ").append(connection.toString()).toString());
        t.setDaemon(true);
        t.start();

    }

    @Override
    public void packetReceived(XmlConnection connection, XmlPacket packet) {

        if (isLogLevelActive(BwLogger.Severity.DEBUG)) {
            String msg = new StringBuilder("Received XmlPacket #").append(packet.getRequestId()).append(" (type= ").append(packet.getType().toString()).append(", sessionId=").append(packet.getSessionId()).append(")").toString();
            bwLog.log(BwLogger.Severity.DEBUG, LOG_NAME, msg);

            String content = XmlPacketCodec.encodeForLogging(packet);

            bwLog.log(BwLogger.Severity.DEBUG, LOG_NAME, content);
        }

        // Requests start new work, event responses feed an existing processor, and any other
        // packet type is rejected with IllegalArgumentException thrown back to the caller.
        if (packet.isRequest()) {

            //Check for an existing session in the packet.  If none, create a new session
            //and add the sessionID to the packet.
            XspXmlSession session = null;

            // A null or empty session id, or one the session manager does not know for this
            // connection, leads to a new session whose id is written into the packet so the
            // processor carries it.
            if ((packet.getSessionId() != null) && (packet.getSessionId().length() != 0)) {
                session = sessionManager.findSession(connection, packet.getSessionId());

                if ((session == null) && (isLogLevelActive(BwLogger.Severity.INFO))) {
                    bwLog.log(BwLogger.Severity.INFO, LOG_NAME, new StringBuilder("Could not find session #").append(packet.getSessionId()).append(" for connection ").append(connection).toString());
                }
            }

            if (session == null) {
                session = sessionManager.createNewSession(connection);
                packet.setSessionId(session.getSessionId());

                if (isLogLevelActive(BwLogger.Severity.INFO)) {
                    bwLog.log(BwLogger.Severity.INFO, LOG_NAME, new StringBuilder("Created session #").append(packet.getSessionId()).append(" for connection ").append(connection).toString());
                }
            }
            else {
                if (isLogLevelActive(BwLogger.Severity.TRACE)) {
                    bwLog.log(BwLogger.Severity.TRACE, LOG_NAME, new StringBuilder("Found session #").append(packet.getSessionId()).append(" for connection ").append(connection).toString());
                }
            }

            //Create and schedule a processor to process the XML packet asynchronously.
            XspXmlProcessor proc = new XspXmlProcessor(connection, session, packet, this, this, bwLog);
            proc.setAdapter(coyoteAdapter);

            // If disconnected has already removed the connection, the processor is still scheduled
            // but never recorded or counted.
            Map<String, XspXmlProcessor> procMap = conn2ProcessorMap.get(connection);
            if (procMap != null) {
            	procMap.put(packet.getRequestId(), proc);
            	addToProcessorCount(1);
            }

            // Submission can fail, for example when all maxThreads workers are busy, the bounded
            // queue is full and the executor rejects the task; processorDone then removes the
            // processor and restores the count before the error is logged.
            try {
                scheduleProcessorForExecution(proc);
            }
            catch (Exception ex) {
                processorDone(proc);
                if (isLogLevelActive(BwLogger.Severity.ERROR)) {
                    String msg = new StringBuilder(ex.getClass().getName()).append(" while processing XmlPacket #").append(packet.getRequestId()).append(": ").append(ex.getMessage()).toString();
                    bwLog.log(BwLogger.Severity.ERROR, LOG_NAME, msg);
                }
            }
        }
        else if (packet.isEventResponse()) {

        	// Only the part of the id before a colon names the processor, so "1234:7" routes to
        	// processor "1234", and an id without a colon is used whole.
        	String processorRequestId = packet.getRequestId();
        	int indexSemicolon = processorRequestId.indexOf(':');
        	
        	if (indexSemicolon != -1) {
        		processorRequestId = processorRequestId.substring(0, indexSemicolon);
        	}
        	
            XspXmlProcessor proc = conn2ProcessorMap.get(connection).get(processorRequestId);
            
            if (proc != null) {
                boolean needsBeScheduled = false;

                //First, enqueue the event response so we don't get async corruption
                synchronized (proc.eventResponseQueue) {
                    // The processor is scheduled only when its queue was empty before this
                    // enqueue; a non-empty queue is taken to mean an earlier response already
                    // scheduled it, and holding the queue lock keeps the check and the add
                    // together.
                    if (proc.eventResponseQueue.isEmpty()) {
                        needsBeScheduled = true;
                    }
                    proc.enqueueEventResponse(packet);
                }

                //Now, submit the processor for execution if necessary
                if (needsBeScheduled) {
                    try {
                        scheduleProcessorForExecution(proc);
                    }
                    catch (Exception ex) {
                        // A scheduling failure here is only logged; the response stays in the
                        // processor's queue.
                        logInternalError(ex);
                    }
                }
            }
            else {
                if (isLogLevelActive(BwLogger.Severity.INFO)) {
                    bwLog.log(BwLogger.Severity.INFO, LOG_NAME, new StringBuilder("No processor #").append(processorRequestId).append(" found for XML packet ").append(packet.getRequestId()).toString());
                }
            }
        }
        else {
            throw new IllegalArgumentException("Can only process Request or EventResponse");
        }
    }

    // Accessible by SNMP Stats Table
    protected int getNumRequestsActive() {
        // Reports the shared counter; three requests scheduled and one finished gives 2.
        return processorCount;
    }

    // Accessible by SNMP Stats Table
    protected int getNumWorkerThreadsIdle() {
        if (processorThreadPool == null) {
            return 0;
        }

        // getPoolSize counts threads currently alive, which may be fewer than maxThreads; with 3
        // alive and 1 running a task this returns 2.
        int numTotalWorkers = processorThreadPool.getPoolSize();
        int numBusyWorkers = processorThreadPool.getActiveCount();
        return (numTotalWorkers - numBusyWorkers);
    }

    // Accessible by SNMP Stats Table
    protected int getNumWorkerThreadsBusy() {
        if (processorThreadPool == null) {
            return 0;
        }

        return processorThreadPool.getActiveCount();
    }

    @Override
    public void init() throws Exception
    {
        // The container logger's level is mapped to the BwLogger severity used for all per-packet
        // logging and handed to the shared BwCommunicationMgr.
        tomcatLog = Logger.getLogger(TOMCAT_LOG_KEY);

        if (tomcatLog.isLoggable(Level.INFO)) {
            tomcatLog.info(new StringBuilder("Initializing ").append(MSG_PROTOCOL_DESC).append(" on ").append(getProtocolInstanceName()).toString());
        }

        BwLogger.Severity logLevel = DefaultBwLogger.mapFromJavaUtilLoggingLevel(tomcatLog);
        bwLog = new DefaultBwLogger(logLevel);

        BwCommunicationMgr.getInstance().setLogEngine(bwLog, logLevel);

        sessionManager = new XspXmlSessionManager(bwLog);

        try {
            String configuredAddress = getAddress();

            // Binds to the "address" attribute, or the wildcard address, on the configured port;
            // failures in this block are logged and rethrown so init fails.
            InetSocketAddress socket = new InetSocketAddress(configuredAddress, config.getPort());
            xmlTcpServer = new XmlServer(socket, this);
            xmlTcpServer.setLogger(bwLog);

            if (config.isSSLEnabled()) {
                xmlTcpServer.setSecure(CTI_NAME);
            }

            xmlTcpServer.setKeepalivePeriod(config.getKeepAlivePeriod());
            // Activity timeout is the keepalive period times the link timeout, narrowed to short;
            // keepalive 30 and link timeout 3 give 90.
            xmlTcpServer.setActivityTimeout((short)(config.getLinkTimeout() * config.getKeepAlivePeriod()));

            xmlTcpServer.setSchemaValidation(config.isSchemaValidation());

        }
        catch(Exception ex) {
            tomcatLog.severe(new StringBuilder("Error initializing ").append(MSG_ENDPOINT_DESC).append(": ").append(ex.getMessage()).toString());
            throw ex;
        }

        sessionManager.init();
        sessionManager.setSessionTimeoutMinutes(config.getSessionTimeout());

        // Optional override read from the raw attribute map; a non-String value or unparsable text
        // is swallowed and the session manager keeps its own period.
        Object cleanupDelay = config.getAttribute("sessionCleanupPeriod");
        if (cleanupDelay != null) {
            try {
                sessionManager.setCleanupPeriodSeconds(Integer.parseInt((String)cleanupDelay));
            }
            catch (Exception ex) {
            	//ignore
            }
        }

        snmpCounters = new XspXmlStatsTable(this);
        // Installed through a static setter on XmlConnection rather than on this server instance.
        XmlConnection.setStatsCollector(snmpCounters);

        config.logConfig();
    }

    @Override
    public void start() throws Exception
    {
        if (tomcatLog.isLoggable(Level.INFO)) {
            tomcatLog.info(new StringBuilder("Starting ").append(MSG_PROTOCOL_DESC).append(" on ").append(getProtocolInstanceName()).toString());
        }

        //Start the TCP Port Listener
        try {
            // Errors opening the port are only logged, so start still goes on to start the session
            // manager and worker pool.
            xmlTcpServer.enable();

            if (tomcatLog.isLoggable(Level.FINE)) {
                tomcatLog.fine(new StringBuilder(MSG_ENDPOINT_DESC).append(" listening on port ").append(config.getPort()).toString());
            }

        }
        catch (Exception ex) {
            if (tomcatLog.isLoggable(Level.SEVERE)) {
                String msg = new StringBuilder(ex.getClass().getName()).append(" starting ").append(MSG_ENDPOINT_DESC).append(" on ").append(IPNormalization.toNormalizedReference(getAddress(), config.getPort())).append(": ").append(ex.getMessage()).toString();
                tomcatLog.severe(msg);
            }
        }

        //Start the processor queue and other application threads
        try {
            // Also only logged; if startApplicationThreads fails, the pool stays null and later
            // scheduling cannot proceed.
            sessionManager.start();
            startApplicationThreads();
        }
        catch (Exception ex) {
            if (tomcatLog.isLoggable(Level.SEVERE)) {
                String msg = new StringBuilder(ex.getClass().getName()).append(" starting ").append(MSG_PROTOCOL_DESC).append(": ").append(ex.getMessage()).toString();
                tomcatLog.severe(msg);
            }
        }
    }

    @Override
    public void pause() throws Exception {
        tomcatLog.info(new StringBuilder(MSG_PROTOCOL_DESC).append(" on ").append(getProtocolInstanceName()).append(": pause/resume is not supported").toString());
    }

    @Override
    public void resume() throws Exception {
        tomcatLog.info(new StringBuilder(MSG_PROTOCOL_DESC).append(" on ").append(getProtocolInstanceName()).append(": pause/resume is not supported").toString());
    }

    @Override
    public void destroy() throws Exception {
        if (tomcatLog.isLoggable(Level.INFO)) {
            tomcatLog.info(new StringBuilder("Stopping ").append(MSG_PROTOCOL_DESC).append(" on ").append(getProtocolInstanceName()).toString());
        }

        xmlTcpServer.shutdown();
        // shutdownNow discards queued processors and interrupts running ones rather than waiting
        // for them.
        processorThreadPool.shutdownNow();
    }

    public String getAddress() {
        // Read from the same attribute map that setAttribute and setProperty write to.
        Object configuredAddress = getAttribute("address");

        if (configuredAddress != null) {
            return configuredAddress.toString();
        }

        return DEFAULT_NETWORK;
    }

    private String getProtocolInstanceName() {
        String getAddress = getAddress();
        int port = config.getPort();

        // Port 2208 on the wildcard address gives "xml-2208"; any other address is normalized and
        // inserted between the prefix and the port.
        if (getAddress.equals(DEFAULT_NETWORK)) {
            return new StringBuilder("xml").append("-").append(port).toString();
        }
        else {
            return new StringBuilder("xml").append("-").append(IPNormalization.toNormalizedString(getAddress)).append("-").append(port).toString();
        }
    }

    protected void startApplicationThreads() {

        threadPoolMutex = new Object();

        synchronized(threadPoolMutex) {
            if (processorThreadPool == null) {

                final int maxThreads = config.getMaxThreads();
                // Core size is a quarter of maxThreads rounded up, and the queue holds 50 tasks
                // per maximum thread; maxThreads 10 gives 3 core threads and a 500-slot queue.
                final int initThreads = (int)Math.ceil(maxThreads / (double) WORKER_THREADS_INITIAL_TO_MAX_FACTOR);
                final int maxQueuedRequests = maxThreads * WORKER_THREADS_MAX_REQUESTS_PER_THREAD;

                if (tomcatLog.isLoggable(Level.FINE)) {
                    String msg = new StringBuilder("Starting processor thread pool with ").append(initThreads).append(" initial threads, resizable to a maximum of ").append(maxThreads).append(" threads").toString();
                    tomcatLog.log(Level.FINE, msg);
                }

                // Because the queue is bounded, threads beyond the core count are added only once
                // it is full, and those extra threads exit after 10 idle seconds.
                processorThreadPool = new ThreadPoolExecutor(initThreads, maxThreads, 10000, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(maxQueuedRequests));

                processorThreadPool.setThreadFactory(
                        new ThreadFactory() {
                            // Threads are named XspXmlProcessor-0, -1 and so on in one group, so
                            // pool workers are easy to pick out in thread dumps.
                            private AtomicInteger threadCounter = new AtomicInteger();
                            private ThreadGroup threadGroup = new ThreadGroup(new StringBuilder(XspXmlProcessor.class.getSimpleName()).append(" Thread Group").toString());

                            @Override
                            public Thread newThread(Runnable r) {
                                Thread thread = new Thread(threadGroup, r, new StringBuilder(XspXmlProcessor.class.getSimpleName()).append("-").append(threadCounter.getAndIncrement()).toString());
                                return thread;
                            }
                        });
            }
        }

    }

    public void scheduleProcessorForExecution(XspXmlProcessor proc) {
        // Locks on the pool itself, so it must be non-null; execute either queues or hands off the
        // task, or throws RejectedExecutionException to the caller.
        synchronized (processorThreadPool) {
            processorThreadPool.execute(proc);
        }
    }

    private boolean isLogLevelActive(BwLogger.Severity severity) {
        return (isLogLevelActive(bwLog, severity));
    }

    protected static boolean isLogLevelActive(BwLogger bwLog, BwLogger.Severity severity) {
        // True when the configured level is at or after the requested severity in
        // BwLogger.Severity's declared order, so the result rests on that enum's ordering.
        if (bwLog.getLogLevel().compareTo(severity) >= 0) {
            return true;
        }
        return false;
    }

    /**
     * Synchronized on this instance so packet, completion and disconnect threads update one
     * consistent total; the new value is returned so processorDone can check for a negative count.
     */
    private synchronized int addToProcessorCount(int delta) {
        processorCount += delta;
        return processorCount;
    }

    private void logInternalError(Exception ex) {
        if (isLogLevelActive(BwLogger.Severity.ERROR)) {
            bwLog.log(BwLogger.Severity.ERROR, LOG_NAME, new StringBuilder("Internal Error. ").append(ex.getClass().getName()).append(": ").append(ex.getMessage()).toString());
            // The stack trace goes to standard error rather than to bwLog, and only when ERROR is
            // enabled.
            ex.printStackTrace();
        }
    }

    /**
     * These setters only store strings in config; the server settings are read from config in
     * init, so later calls do not change what init already applied.
     */
    public void setEnabled(String enabled) {
        config.setEnabled(enabled);
    }

    public void setKeepAlivePeriod(String keepAlivePeriod) {
        config.setKeepAlivePeriod(keepAlivePeriod);
    }

    public void setLinkTimeout(String linkTimeout) {
        config.setLinkTimeout(linkTimeout);
    }

    public void setPort(String port) {
        config.setPort(port);
    }

    public void setSchemaValidation(String schemaValidation) {
        config.setSchemaValidation(schemaValidation);
    }

    public void setSessionTimeout(String sessionTimeout) {
        config.setSessionTimeout(sessionTimeout);
    }

    public void setSSLEnabled(String SSLEnabled) {
        config.setSSLEnabled(SSLEnabled);
    }

    public void setMaxThreads(String maxThreads) {
        config.setMaxThreads(maxThreads);
    }

    @SuppressWarnings("unchecked")
    public void setAttribute(String name, Object value) {
        config.setAttribute(name, value);
    }

    public Object getAttribute(String key) {
        return config.getAttribute(key);
    }

    @SuppressWarnings("unchecked")
    public Iterator<String> getAttributeNames() {
        return config.getAttributeNames();
    }

    /**
     * Stores the value as an attribute and always reports success, whatever the name.
     */
    public boolean setProperty(String name, String value) {
        config.setAttribute(name, value);
        return true;
    }

    public String getProperty(String name) {
        // Casts to String, so a non-String value stored through setAttribute under this name
        // throws ClassCastException.
        return (String)getAttribute(name);
    }
}

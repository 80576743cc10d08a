package com.belrito.xsp.io;

import com.belrito.util.BWX509KeyManager;
import com.belrito.util.inet.IPNormalization;
import com.belrito.xsp.BwLogger;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509KeyManager;

/**
 * This class provides basic functionality for sending and receiving socket
 * data using the BCCT protocol. It is used for outbound connections as well
 * as on the inbound side of a link.
 *
 * This class does not recover from socket errors and either member of the
 * pair must initiate a reconnection. It does however send keepalives so
 * that the pair can discover that the connection is broken.
 *
 * SSL is optional; it is enabled through setSecure() for outbound connections
 * or by passing an SSLContext for inbound connections.
 */
public class BcctConnection {
    /**
     * Interface which must be implemented by any potential consumer of data from BcctConnections
     *
     */
    public interface Listener {
        /**
         * Invoked to provide access control for potential sources of inbound connections which wish to register protocols.
         *
         * @param connection - the connection to the source attempting the registration
         * @param protocol - the protocol to be used on the connection
         * @return ACL status for the protocol the inbound connection wishes to use. 0==success; !0==error code to be sent in the registration reply
         */
        abstract byte allows(BcctConnection connection, short protocol);

        /**
         * Indicate that a protocol was successfully registered on a given connection
         *
         * @param connection - the connection to the source attempting the registration
         * @param protocol - the protocol to which the producer wished to register
         */
        abstract void protocolRegistered(BcctConnection connection, short protocol);

        /**
         * To receive a filter packet from the BCCT layer
         *
         * @param connection - the connection from which the packet arrived
         * @param bcctPacket - the data packet from the source
         *
         */
        abstract void packetReceived(BcctConnection connection, BcctPacket bcctPacket);

        /**
         * Called when a socket is disconnected. The listener is responsible for
         * de-registering any protocols it may have registered on the connection.
         *
         * @param connection - the disconnected socket
         */
        public void disconnected(BcctConnection connection);
    }

    //Defaults
    private static final int DEFAULT_BCCT_REPLY_TIMEOUT_MSEC = (30 * 1000);
    private static final int DEFAULT_RECONNECT_TIMER_MSECS = (10 * 1000);
    private static final short DEFAULT_KEEPALIVE_PERIOD_SECS = 30;
    private static final short DEFAULT_ACTIVITY_TIMEOUT_SECS = 60;

    //Optional stats collector; null disables statistics.
    private static BcctStats statsCollector = null;

    /** Flag indicating that static one-time initialization has been performed */
    protected static boolean initialized = false;

    protected static int connectionCount = 0;

    /** Selector for inbound traffic handling */
    private static Selector connectionSelector = null;

    /** Reference to the connection endpoint this object will use. */
    private InetSocketAddress remoteEndpoint = null;

    /** Reference to the connection */
    private SocketChannel channel = null;

    /** Lock object for managing connection status */
    private Object socketLock = new Object();

    /**
     * Timestamp taken when an open system exception was thrown.
     * This is used to prevent rapid-fire retries
     */
    private long failedOpenTimestamp = 0;

    /** Flag indicating the connection is open */
    private boolean opened = false;

    /** Minimum time between connection attempts */
    private long reconnectTimer = DEFAULT_RECONNECT_TIMER_MSECS;

    /** Rx management */
    private static Thread rxThread = null;
    private static boolean rxBusy = false;
    private static Object rxHalt = new Object();
    private ByteBuffer rxHeader = ByteBuffer.allocate(36); // packet header size
    private BcctPacket rxPacket = null;
    private Listener listener = new BcctDefaultConnectionListener() {};
    private long lastRxTimestamp = 0;

    /** Tx management */
    private Thread txThread = null;
    private boolean txEnabled = true;
    private BlockingQueue<TxJob> txQueue = new LinkedBlockingQueue<TxJob>();
    /**
     * Jobs awaiting replies, keyed by message id. It is guarded by its own monitor and read by the
     * Rx thread.
     */
    private Map<Long, TxJob> waitingRoom = new HashMap<Long, TxJob>();

    /** Logging facility */
    private BwLogger logger = null;
    private static final String SIGNATURE = "BcctConnection";

    /** SSL Context */
    private static SSLContext sslDefaultContext = null;
    private SSLContext sslContext = null;
    private SSLEngine sslEngine = null;

    /** SSL data buffers */
    private ByteBuffer netDataIn = null;
    private ByteBuffer netDataOut = null;
    private ByteBuffer appDataIn = null;
    /**
     * Guards netDataIn and appDataIn between the Rx and Tx threads, and is the monitor the Tx
     * thread waits on during the handshake.
     */
    private Object sslFsmLock = new Object();

    public final static char[] JKS_KEYSTORE_PWD = "<KEYSTORE_PASSWORD>".toCharArray();
    public static final String JKS_KEYSTORE_PATH = "/var/broadworks/ssl/keystore/bwKeystore";

    /** Keep-alive support */
    private short keepalivePeriod = DEFAULT_KEEPALIVE_PERIOD_SECS;
    private short activityTimeout = DEFAULT_ACTIVITY_TIMEOUT_SECS;

    /** Protocols we've negotiated */
    private Map<Short, BcctStats.PerConnection> registeredProtocols = Collections.synchronizedMap(new HashMap<Short, BcctStats.PerConnection>());
    /** User opaque data */
    private Object userData = null;

    static {
        initialize();
    }

    /**
     * Constructor, creates a connection object in full disconnected state.
     *
     * @param server - the remote (server) address of the physical host to which connections are to be made.
     */
    public BcctConnection(InetSocketAddress server) {
        remoteEndpoint = server;
    }

    /**
     * Constructor for inbound connections.
     *
     * @param existing a SocketChannel used by an inbound connection
     * @param sslContext The sslContext used by the inbound connection
     */
    protected BcctConnection(SocketChannel existing, SSLContext sslContext) {
        remoteEndpoint = (InetSocketAddress)existing.socket().getRemoteSocketAddress();
        this.sslContext = sslContext;

        /**
         * Nagle's algorithm is disabled. BCCT sends lots of little
         * payloads that don't need to be delayed by streaming smoothing.
         */
        try {
            this.channel = existing;
            channel.configureBlocking(false);
            channel.socket().setKeepAlive(true);
            channel.socket().setTcpNoDelay(true);

            /** SSL AUTHENTICATION */
            if (sslContext != null) {
            	// SSLException is an IOException, so a failed SSL setup takes the catch below and
            	// leaves the connection closed and not opened.
            	if (!initSSL(false)) {
            		log(BwLogger.Severity.WARN, SIGNATURE, "Failed to initialize SSL");
            		throw new SSLException("Failed to initialize SSL");
            	}
            }

            enableTx();
            if (isLogRelevant(BwLogger.Severity.INFO))
                log(BwLogger.Severity.INFO, SIGNATURE, "Tx keepalive");
            // Protocol 0, type 4 is the keepalive form also used by the Tx thread. Sending one at
            // once gives the peer early traffic and, on a secure link, starts the handshake.
            TxJob job = new TxJob(new BcctPacket((short) 0, (byte) 4));
            job.message.setReplyExpected(true);
            job.message.setNextKeepAlive(keepalivePeriod);
            requestTx(job);

            // Set only after Tx is running. Registration with the Rx selector is done by
            // enableRx(), which this constructor does not call.
            opened = true;
        }
        catch (IOException ex) {
            ex.printStackTrace();
            try {
                synchronized (socketLock) {
                    if (channel != null) {
                        channel.close();
                    }
                    channel = null;
                }
            }
            catch (IOException exAgain) {
                channel = null;
            }
        }
    }

    /**
     * Turns on TCP socket security capability for this connection object
     * using the default SSL context.
     * This must be called *before* the connection is actually opened.
     *
     * @return TRUE if SSL security was successfully enabled for this
     * connection, FALSE if enabling failed.
     */
    public boolean setSecure() {
    	boolean successful = true;

    	// SSL is only set up in open(), so this must be called before open(). A null default
    	// context comes from a failed static SSL setup.
    	if (!opened) {
    		sslContext = sslDefaultContext;
    	}
        if (sslDefaultContext == null)
        {
            log(BwLogger.Severity.WARN, SIGNATURE, "Secure BCCTConnection fail, sslContext is null.");
            successful = false;
        }
        else if (opened)
        {
            log(BwLogger.Severity.WARN, SIGNATURE, "Secure BCCTConnection fail, connection already opened.");
            successful = false;
        }
        
        return successful;
    }

    /**
     * Create and run a TxThread instance to manage BCCT packets for this connection
     */
    protected void enableTx() {
        txEnabled = true;
        txThread = new Thread(new TxThread(), "BcctConnectionTxThread"+IPNormalization.toNormalizedString(remoteEndpoint));
        txThread.setDaemon(true); // Normal termination is via notification through close() method
        txThread.start();
    }

    /**
     * Add the connection's socket to the global selector set used by
     * the shared receive thread.
     */
    protected void enableRx() {
        try {
            synchronized(rxHalt) {
                // A channel cannot be registered while the shared selector is blocked in select().
                // Waking the selector while holding rxHalt keeps the Rx thread off select() until
                // register() has returned.
                connectionSelector.wakeup();
                channel.register(connectionSelector, SelectionKey.OP_READ, this);
                // Starts the activity clock at registration, so isUp() does not report a new
                // connection as down before its first packet arrives.
                lastRxTimestamp = System.currentTimeMillis();
            }
        }
        catch (ClosedChannelException ex) {
            // There is no suitable logging facility for this system error.
        }
    }

    /**
     * Since the logger can't be guaranteed to exist, this method drops
     * log traffic on the floor if the logger reference hasn't been set.
     *
     * @param sev
     * @param signature
     * @param logText
     */
    protected final void log(BwLogger.Severity sev, String signature, String logText) {
        if (logger != null) {
            logger.log(sev, signature, logText);
        }
    }

    /**
     * Convenience method for callers that want to check if logging with
     * a particular severity will result in the log text being emitted.
     */
    protected final boolean isLogRelevant(BwLogger.Severity sev) {
        return ((logger != null) && (logger.getLogLevel().compareTo(sev) >= 0));
    }

    /**
     * Convenience method to retrieve user data for connection. May
     * be set to NULL.
     *
     * @return user data for this connection
     */
    public Object getUserData() {
        return userData;
    }

    /**
     * Convenience method to store user data for this connection. May
     * be set to NULL to erase current user data
     *
     * @return the prior user data
     */
    public Object setUserData(Object opaque) {
        Object oldData = userData;
        userData = opaque;
        return oldData;
    }

    /**
     * Sets the logger used by this connection.
     *
     * @param logger - the logger to be used by this connector
     */
    public void setLogger(BwLogger logger) {
        this.logger = logger;
    }

    /**
     * Installs a BcctStats implementation and begins providing run-time statistics.
     *
     * Note: Only one BcctStats object is installed at any given time, as it is
     * shared by all connections.
     *
     * @param statsColl The object used to support BcctStats  functionality.
     * Setting to null indicates an absence of statistical functionality.
     */
    public static void setStatsCollector(BcctStats statsColl) {
        statsCollector = statsColl;
    }

    /**
     * Sets time interval that defines when two successive connection attempts could be made on this object.
     *
     * @param msecs - number of milliseconds that should have elapsed since the last failed attempt
     */
    public void setReconnectTimer(long msecs) {
        reconnectTimer = msecs;
    }

    /**
     * Sets the keepalive tranmission period designed for connection activity.
     *
     * @param seconds number of seconds that should lapse before generating channel activity
     */
    public void setKeepalivePeriod(short seconds) {
        keepalivePeriod = seconds;
    }

    /**
     * Sets the maximum acceptable period between receipt of two inbound messages
     *
     * @param seconds the amount of elapsed time between messages before the connection is considered to be inactive.
     */
    public void setActivityTimeout(short seconds) {
        activityTimeout = seconds;
    }

    /**
     * Attempt to open a connection to the configured host. This method is
     * disabled if a connection already exists to the host.
     *
     * @return Whether or not the connection succeeded.
     */
    public boolean open() {
		return open(DEFAULT_BCCT_REPLY_TIMEOUT_MSEC);
    }

    /**
     * Attempt to open a connection to the configured host. This method is
     * disabled if a connection already exists to the host.
     *
     * @return Whether or not the connection succeeded.
     */
    public boolean open(long timeoutWindow) {
        if (opened)
            return true;

        log(BwLogger.Severity.DEBUG, SIGNATURE, "Opening connection to " + IPNormalization.toNormalizedString(remoteEndpoint));

        /** SSL AUTHENTICATION */
        if (isSecure()) {
        	if (!initSSL(true)) {
        		log(BwLogger.Severity.DEBUG, SIGNATURE, "Failed to initialize SSL");
        		return false;
        	}
        }

        if (connect(timeoutWindow)) {
            enableTx();

            opened = true;
        }

        return opened;
    }

    /**
     * Close the connection. Queued jobs and jobs waiting for a reply
     * are released without a reply.
     */
    public void close() {
        if (!opened)
            return;

        if (isLogRelevant(BwLogger.Severity.DEBUG))
            log(BwLogger.Severity.DEBUG, SIGNATURE,  "Closing connection to " + IPNormalization.toNormalizedString(remoteEndpoint));

        // txEnabled is cleared before the Tx thread is interrupted and joined, so the thread
        // leaves its loop rather than taking more jobs. The channel is closed only after the join.
        opened = false;
        txEnabled = false;
        txThread.interrupt();
        while (true) {
            try {
                txThread.join();
                break;
            }
            catch (InterruptedException ex) {}
        }

        try {
            // The key is null if the channel was never registered with the selector.
            SelectionKey key = channel.keyFor(connectionSelector);
            // The key is cancelled before the channel closes. The Rx thread catches
            // CancelledKeyException for a key cancelled while it is iterating.
            if (key != null) {
                key.cancel();
            }
            channel.close();
        }
        catch (IOException ex) {
            ex.printStackTrace(); /** System error */
        }

        // The wakeup makes select() return, so the Rx thread finishes its current keys and parks
        // on rxHalt with rxBusy false. Once this loop exits, the Rx thread cannot be inside
        // rxBytes()/rxSecure() for this connection, and channel can be nulled below. When close()
        // runs on the Rx thread itself, from a listener callback, the loop is skipped.
        synchronized(rxHalt) {
            connectionSelector.wakeup();
            while (rxBusy && (Thread.currentThread() != rxThread)) {
                try {
                    Thread.sleep(500);
                }
                catch (InterruptedException ex) {}
            }
        }

        channel = null;
        registeredProtocols.clear();

        // Queued jobs and jobs awaiting replies are released with a null reply, so no caller stays
        // blocked after close().
        synchronized (txQueue) {
            Iterator<TxJob> itor = txQueue.iterator();
            while (itor.hasNext()) {
                itor.next().setReply(null);
            }
            txQueue.clear();
        }

        synchronized (waitingRoom) {
            Iterator<TxJob> itor = waitingRoom.values().iterator();
            while (itor.hasNext()) {
                itor.next().setReply(null);
            }
            waitingRoom.clear();
        }

        /** SSL AUTHENTICATION */
    	if (isSecure()) {
    		cleanSSL();
    	}
    }

    /**
     * Returns whether the connection is successfully open and tx'ing.
     *
     * @return TRUE if connection is UP; FALSE if it is DOWN
     */
    public boolean isUp() {
        // activityTimeout is seconds. The default 60 gives 60000 ms. A short times 1000 is at most
        // 32,767,000, which fits in an int. Any complete inbound packet, keepalive replies
        // included, resets lastRxTimestamp.
        if ((txEnabled) && (System.currentTimeMillis() - lastRxTimestamp < (activityTimeout * 1000))) {
            return true;
        }
        return false;
    }

    /**
     * Returns a reference to the local endpoint of the connection if one exists:
     *   - will be the same for a physical lifetime of the connection
     *
     * Get the InetSocketAddress of the local adapter card used in creating
     * this connection. This information can be used to bypass selecting
     * an IP address to bind to in a later bind() call with a client socket
     * api.
     *
     * @returns null if not connected; an InetSocketAddress if connected
     */
    public InetSocketAddress getLocalEndpoint() {
        return (channel != null) ? (InetSocketAddress)channel.socket().getLocalSocketAddress() : null;
    }

    /**
     * Returns a reference to the peer endpoint of the connection:
     *   - on an outbound connection, this is the address given to the constructor.
     *   - on an inbound connection, this is the remote address of the accepted socket.
     *
     * @return InetSocketAddress identifying the peer.
     */
    public InetSocketAddress getRemoteEndpoint() {
        return remoteEndpoint;
    }

    /**
     * Returns a reference to any active Listener
     *
     * @return A reference to any active listener
     */
    public Listener getListener() {
        return listener;
    }

    /**
     * Sets an active listener for the connection. For system calm,
     * one may not remove a listener without installing another. Passing
     * NULL as the listener parameter will result in installation of
     * a no-op consumer.
     *
     * @param listener an implementation of the listener interface. Passing NULL results in installation of no-op interface
     */
    public void setListener(Listener listener) {
        // A listener is always installed, so callbacks never need a null check.
        this.listener = (listener != null) ? listener : new BcctDefaultConnectionListener() {};
    }

    /**
     * Register a specific protocol to the connected peer.
     *
     * @param protocol identifies the protocol to be registered on the connection
     *
     * @return TRUE if registration was successful. FALSE if the peer rejected the registration request.
     */
    public boolean registerProtocol(short protocol, long msTimeout) {
        boolean registered = false;
        BcctPacket packet = null;
        TxJob job = null;
        BcctStats.PerConnection statsRow = null;

        // An already registered protocol returns true without a round trip to the peer.
        if (registeredProtocols.containsKey(protocol)) {
            return true;

        } else {
            if (statsCollector != null) {
                statsRow = statsCollector.getConnectionStats(remoteEndpoint.getAddress(), channel.socket().getLocalAddress(), protocol);
            }

            if (statsRow == null) {
                log(BwLogger.Severity.DEBUG, SIGNATURE, "Stats disabled");
            }

            packet = new BcctPacket(protocol, (byte) 0);
            packet.setReplyExpected(true);

            if (isLogRelevant(BwLogger.Severity.INFO))
                log(BwLogger.Severity.INFO, SIGNATURE, "Tx protocol registration");
            job = new TxJob(packet);
            requestTxAndWait(job, msTimeout);

            // A null reply covers timeout, close and a refused queue. A reply that carries an
            // error code is also a rejection.
            if ((job.reply == null) || (job.reply.isError())) {
                if (statsRow != null) {
                    statsRow.pegRejectedOutboundConnections();
                }
            } else {
                registered = true;
                registeredProtocols.put(protocol, statsRow);

                listener.protocolRegistered(this, protocol);
                if (statsRow != null) {
                    statsRow.pegAcceptedOutboundConnections();
                }
            }
        }

        return registered;
    }

    /**
     * Send a message on the connection and wait for up to a specified
     * timeout for a reply to be received.
     *
     * @param protocol the protocol ID to use in the data packet
     * @param msgData the data to be sent
     * @param msTimeout the maximum time in milliseconds to wait for a (valid) reply
     * @return a ByteBuffer containing the reply if the send succeeded && reply received; null otherwise
     */
    public ByteBuffer sendAndWait(short protocol, ByteBuffer msgData, long msTimeout) {
        BcctPacket packet = new BcctPacket(protocol, (byte) 2);
        TxJob job = new TxJob(packet);

        packet.setPayload(msgData);
        packet.setReplyExpected(true);

        requestTxAndWait(job, msTimeout);
        // An error reply still returns its payload. Null means no reply arrived or the packet was
        // never queued.
        return (job.reply != null) ? job.reply.payload : null;
    }

    /**
     * Send this message in response to a received packet using the sourcePacket as a template used for the reply header
     *
     * @param sourcePacket the BcctPacket from a message received earlier on the connection
     * @param msgData the data to be sent
     * @return whether the send was successful
     */
    public boolean reply(BcctPacket sourcePacket, ByteBuffer msgData) {
        BcctPacket packet = sourcePacket.createReplyPacket();
        TxJob job = new TxJob(packet);

        packet.setPayload(msgData);
        return requestTx(job);
    }

    /**
     * Send a message on the specified connection. The message ID of the sent message is returned to the caller.
     * The message ID can be used to correlate requests with replies as well as for such operations as emulating
     * resource-constrained send operations and other flow control algorithms.
     *
     * @param protocol the protocol to use in the data packet
     * @param msgData the data to be sent
     * @param expectAck TRUE means the other end of the pipe is expected to reply with an acknowledgment of receipt
     * @return the message ID; null if the message could not be queued
     */
    public Long send(short protocol, ByteBuffer msgData, boolean expectAck) {
        BcctPacket packet = new BcctPacket(protocol, (byte) 2);
        TxJob job = new TxJob(packet);

        packet.setPayload(msgData);
        packet.setReplyExpected(expectAck);
        // The id is returned once the packet is queued, not when it is written.
        return (requestTx(job)) ? packet.getMessageId() : null;
    }

    /**
     * This method initializes the SSL Engine that will be used by this
     * BcctConnection instance.
     *
     * @param isOutboundClient - if TRUE, the connection initiator is this
     * connection instance; if FALSE, then we accepted the connection remotely.
     * This parameter is needed to determine the SSL connection role we will
     * "play" during the TLS handshake.
     * @return FALSE if the procedure failed (null SSLEngine object is created).
     * TRUE if it succeeded.
     */
    private boolean initSSL(boolean isOutboundClient)
    {
    	if (sslContext != null) {
            if( isOutboundClient ) {
        		sslEngine = sslContext.createSSLEngine();
        	}
            else {
                String localInterface = IPNormalization.toNormalizedString(getLocalEndpoint().getAddress());
                sslEngine = sslContext.createSSLEngine(localInterface, getLocalEndpoint().getPort());
            }
            
    		// The client/server role must be set before beginHandshake(). The outbound side acts
    		// as the TLS client.
    		sslEngine.setUseClientMode(isOutboundClient);

    		SSLSession session = sslEngine.getSession();

    		//setup for handshaking
    		try
    		{
				sslEngine.beginHandshake();
			}
    		catch (Exception e)
    		{
				e.printStackTrace();
			}

    		// Buffers are sized from the session so that one TLS record, or the plaintext of one
    		// record, always fits.
    		appDataIn = ByteBuffer.allocateDirect(session.getApplicationBufferSize());

    		//set up network input buffer
    		netDataIn = ByteBuffer.allocateDirect(session.getPacketBufferSize());
    		// flip() on a fresh buffer sets limit to 0, making it empty in read mode. The first
    		// compact() in rxSecure() then sees no leftover bytes.
    		netDataIn.flip();

            //set up out buffer
    		netDataOut = ByteBuffer.allocateDirect(session.getPacketBufferSize());
    	}

    	if (sslEngine != null)
    		return true;
    	return false;
    }

    /**
     * This method clean the SSL engine and buffers that were initiated for
     * this BcctConnection instance.
     *
     * @return TRUE.
     */
    private boolean cleanSSL()
    {
    	sslEngine = null;
    	appDataIn = null;
    	netDataIn = null;
        netDataOut = null;

        return true;
    }

    /**
     * This method is used to verify if this BcctConnection instance
     * requires SSL authentication.
     *
     * @return TRUE if an SSL context is set, FALSE otherwise.
     */
    private boolean isSecure()
    {
        if (sslContext != null) {
    		return true;
    	}

    	return false;
    }

    /**
     * Static initialization method
     */
    private static void initialize() {
        if (initialized)
            return;

        try {
            connectionSelector = Selector.open();
            rxThread = new Thread(new RxThread(),
                                BcctConnection.class.getName() + ":" + "RxThread");
            rxThread.setPriority(rxThread.getPriority()+1);
            rxThread.setDaemon(true);
            rxThread.start();

            /**
             * The default SSL context uses the keystore on disk, or an empty
             * keystore if it can't be read, as both key store and trust store.
             */
            FileInputStream jksInStream = null;
        	try {
                KeyStore ks = KeyStore.getInstance("JKS");

                try {
                	jksInStream = new FileInputStream(JKS_KEYSTORE_PATH);
                	ks.load(jksInStream, JKS_KEYSTORE_PWD);
                }
				catch ( IOException ex )
				{
                    // An unreadable keystore falls back to an empty one. The same store then
                    // serves as both key and trust material.
                    ks.load(null, null);
				}
	        	finally
                {
            		try {
            			if (jksInStream != null) {
            				jksInStream.close();
            			}
					}
					catch (IOException e) {
						e.printStackTrace();
					}
                }

                KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
                kmf.init(ks, JKS_KEYSTORE_PWD);
                BWX509KeyManager bwKeyManager = new BWX509KeyManager((X509KeyManager) kmf.getKeyManagers()[0], "", null);

                TrustManagerFactory tmf = TrustManagerFactory.getInstance("SunX509");
                tmf.init(ks);

                sslDefaultContext = SSLContext.getInstance("TLS");
                sslDefaultContext.init(new KeyManager[]{bwKeyManager}, tmf.getTrustManagers(), null);
            }
            catch (Exception ex) {
                // Any SSL setup failure leaves the default context null. setSecure() then returns
                // false while plain connections still work.
                sslDefaultContext = null; // SSL not available because of above exception
            }

			/** Mark the initialization as complete */
            initialized = true;
        }
        catch (IOException ex) {
            // initialized stays false when the selector cannot be opened. In that case the Rx
            // thread is never started.
            return; /** Too bad.  No connection can work without this */
        }
    }

    /**
     * Attempts to get a corresponding SocketChannel object and connect
     * it to the remote end of the connection, polling until connected
     * or the timeout has elapsed.
     *
	 * @param timeoutWindow
     *
     * @return TRUE if connected, FALSE otherwise
     */
    private boolean connect(long timeoutWindow) {
        boolean connected = false;

        synchronized(socketLock) {
            if ((channel != null) && (channel.isConnected())) {
                return true;
            }

            // failedOpenTimestamp starts at 0, so the first attempt always passes. After a
            // failure, attempts within reconnectTimer (10 s by default) return false at once.
            if (System.currentTimeMillis() - failedOpenTimestamp < reconnectTimer) {
                log(BwLogger.Severity.INFO, SIGNATURE, "Too soon to try reconnect");
                return connected;
            }

            try {
                channel = SocketChannel.open();
                channel.configureBlocking(false);
                channel.socket().setKeepAlive(true); /** Enable TCP level 'ping' */
                channel.socket().setTcpNoDelay(true); /** Disable Nagle's algorithm; BCCT works with lots of small payloads */

                connected = channel.connect(remoteEndpoint);
                // Polls every 500 ms, so the default 30000 ms window allows about 60
                // finishConnect() calls.
                while (!connected && timeoutWindow > 0) {
                    connected = channel.finishConnect();
                    if (!connected) {
                        try {
                            Thread.sleep(500);
                            timeoutWindow -= 500;
                        }
                        catch (InterruptedException ex) {}
                    }
                }

                if (timeoutWindow <= 0) {
                    throw new SocketTimeoutException();
                }

                if (connected) {
                    // The channel joins the shared selector only once connected. A timeout or
                    // error closes it and starts the reconnect back-off.
                    enableRx();
                    connected = true;
                }
            }
            catch (IOException ex) {
                try {
                    synchronized (socketLock) {
                        if (channel != null) {
                            channel.close();
                        }
                        channel = null;
                    }
                }
                catch (IOException exAgain) {
                    channel = null;
                }

                failedOpenTimestamp = System.currentTimeMillis();
            }

            return connected;
        }
    }

    /**
     * Socket reading method that checks for a keepalive request and
     * responds according to the BCC protocol.
     */
    private void rxNonSecure() {
    	rxBytes(channel);
    }

    private void rxSecure() {
    	int bytesRead = 0;
		SSLEngineResult result = null;
    	boolean done = false;

    	try {
    		synchronized (sslFsmLock) {
            	// netDataIn stays in read mode between calls, with unread bytes between position
            	// and limit. compact() keeps a partial TLS record at the front before the channel
            	// appends to it, and flip() below returns it to read mode.
            	result = new SSLEngineResult(SSLEngineResult.Status.OK, sslEngine.getHandshakeStatus(), 0, 0);

            	// place existing bytes (if any) to the front of the input buffer
	            netDataIn.compact();

                if (channel == null) {
                    throw new IOException("Channel not found");
                }
	            bytesRead = channel.read(netDataIn);

	            if (isLogRelevant(BwLogger.Severity.DEBUG))
	                log(BwLogger.Severity.DEBUG, SIGNATURE, "Read " + bytesRead + " bytes from secure socket");

	            if (bytesRead == -1) {
                	throw new IOException("Channel reported EOF");
            	}

	            netDataIn.flip();
    		}

    		/** While there are still decrypted bytes in the buffer read from the channel */
            log(BwLogger.Severity.TRACE, SIGNATURE, "RxSSLFsm waking up...");
            // BUFFER_UNDERFLOW, meaning an incomplete TLS record, ends the loop. The record's
            // bytes stay in netDataIn for the next read.
            while (!done && (result.getStatus() == SSLEngineResult.Status.OK)) {
                if (isLogRelevant(BwLogger.Severity.TRACE))
    	            log(BwLogger.Severity.TRACE, SIGNATURE, "RxSSLFsm processing event:[" + result.toString() + "]");

                switch (result.getHandshakeStatus()) {
    		    	case NOT_HANDSHAKING:
    		    	case FINISHED:
    		    		// If there are incoming encrypted bits available we read them
    		    		if (netDataIn.hasRemaining()) {
    		    			appDataIn.clear();
    		    			result = sslEngine.unwrap(netDataIn, appDataIn);
    		    			if (result.bytesProduced() > 0) {
    		    				appDataIn.flip();
    		    				if (isLogRelevant(BwLogger.Severity.TRACE)) {
    		    					log(BwLogger.Severity.TRACE, SIGNATURE, "  Rx SSLEngine produced " + appDataIn.remaining() + " bytes, processing.");
    		    				}

                                /**
                                 * The clear text bytes in appDataIn are handed to the generic
                                 * Rx method for handling.
                                 */
                                ByteBufferChannel byteChannel = new ByteBufferChannel(appDataIn);

                                while (appDataIn.hasRemaining()) {
                                    rxBytes(byteChannel);
                                }
    		    			}
    		    		}
    		    		else {
    		    			done = true;
    		    		}
    		    		break;

    		    	// The Rx thread never drives the handshake. It only buffers network bytes and
    		    	// wakes the Tx thread waiting on sslFsmLock, which runs tasks, wraps and
    		    	// unwraps until the engine is no longer handshaking.
    		    	case NEED_TASK:
    		    	case NEED_WRAP:
    		    	case NEED_UNWRAP:
    		    		// Don't do anything, the other thread will handle it.
    		    		// However,  we do need to kick the other thread.
    		    		log(BwLogger.Severity.TRACE, SIGNATURE, "  Defer processing to TxThread");
    		    		done = true;
    		    		// Kick our other thread, it should see the state change and action it
    		    		synchronized(sslFsmLock) {
    		    			sslFsmLock.notify();
    		    		}
    		    		break;

    		    	default:
    		    		log(BwLogger.Severity.ERROR, SIGNATURE, "Unexpected SSL state");
    		    }
    		}
            if (isLogRelevant(BwLogger.Severity.TRACE))
                log(BwLogger.Severity.TRACE, SIGNATURE, "RxSSLFsm resting...state:[" + result.toString() + "]");
    	}
    	catch (IOException ex) {
    		// Same teardown as in rxBytes(). The channel is closed and partial packet state
    		// dropped, but channel is not nulled here. The listener decides whether to call
    		// close() and reconnect.
    		txEnabled = false;
    		if (channel != null) {
    			try { channel.close(); } catch (IOException ex2) {}
    		}
            rxPacket = null;
            rxHeader.clear();
            log(BwLogger.Severity.WARN, SIGNATURE, "Rx error on channel to " + IPNormalization.toNormalizedString(remoteEndpoint) + "[" + ex.getMessage() + "]");
            listener.disconnected(this);
    	}
    }

    /**
     * Method containing the basic BCCT connection handling code.  Note that
     * reading data from the channel using the channel.read methods
     * results in an SSL channel that returns the *ENCRYPTED* data if
     * SSL is in force!  Therefore a separate reader must be implemented
     * to handle SSL connections.
     *
     * @param source
     */
    private void rxBytes( ReadableByteChannel source ) {
        int bytesRead = 0;

        try {
            // Protect against a nulled channel object; nulling the channel
            // is a side-effect of closing the connection.
            if (source == null) {
                throw new IOException("Channel not found");
            }

            // If the previous data didn't make a full packet header, try to grab the rest
            if (rxPacket == null) {
                bytesRead = source.read(rxHeader);

                if (bytesRead == -1) {
                    throw new IOException("Channel reported EOF");
                }

                // Header bytes accumulate in rxHeader across reads, since its position carries
                // over between calls. Only a full 36-byte header is deserialized.
                if (!rxHeader.hasRemaining()) { // Returns FALSE if nothing is remaining in the buffer
                    rxHeader.flip();
                    rxPacket = BcctPacket.deSerialize(rxHeader);
                    rxHeader.clear();
                }
            }

            // The first rx loop for a new packet will fall through from above.
            // If there was a header in the rx queue, we continue on to try and
            // read the payload.
            if ((rxPacket != null) && (rxPacket.payload != null)) {
                // At most one header read and one payload read happen per call. A payload that
                // spans several reads is completed on later selector wakeups, or by repeated calls
                // on the secure path.
                bytesRead = source.read(rxPacket.payload);

                if (bytesRead == -1) {
                    throw new IOException("Channel reported EOF");
                }

                if (!rxPacket.payload.hasRemaining()) {
                    rxPacket();
                    rxPacket = null;
                }
            }
            else if (rxPacket != null) {
                // A packet without a payload is dispatched as soon as its header is complete.
                rxPacket();
                rxPacket = null;
            }
        }
        catch (IOException ex) {
            // Any read failure or EOF disables Tx and resets the partial header and packet, so a
            // later stream cannot start mid-packet. disconnected() is called on the Rx thread.
            txEnabled = false;
            if (channel != null) {
                try { channel.close(); } catch (IOException ex2) {}
            }
            rxPacket = null;
            rxHeader.clear();
            log(BwLogger.Severity.WARN, SIGNATURE, "Rx error on channel to " + IPNormalization.toNormalizedString(remoteEndpoint) + "[" + ex.getMessage() + "]");
            listener.disconnected(this);
        }
    }

    /**
     * Method to extract a completed packet from rxBuffer and handle it per its type
     */
    private void rxPacket() {
        lastRxTimestamp = System.currentTimeMillis();
        // Type 4 is a keepalive. It is answered only when the sender asked for a reply.
        if (rxPacket.header.type == 4) { // keepalive
            if (isLogRelevant(BwLogger.Severity.DEBUG))
                log(BwLogger.Severity.DEBUG, SIGNATURE, "Rx keepalive #" + rxPacket.getMessageId() + " from " + IPNormalization.toNormalizedString(remoteEndpoint));

            if (isLogRelevant(BwLogger.Severity.TRACE))
                log(BwLogger.Severity.TRACE, SIGNATURE, rxPacket.toString());

            if (rxPacket.isReplyExpected()) {
                TxJob reply = new TxJob(rxPacket.createReplyPacket());
                if (isLogRelevant(BwLogger.Severity.INFO))
                    log(BwLogger.Severity.INFO, SIGNATURE, "Rx responding to keepalive");
                requestTx(reply);
            }
        }
        else if (rxPacket.header.type == 0) { // protocol registration
            byte accessCheckResult = listener.allows(this, rxPacket.header.protocol);
            BcctPacket reply = rxPacket.createReplyPacket();
            BcctStats.PerConnection statsRow = null;

            if (isLogRelevant(BwLogger.Severity.DEBUG))
                log(BwLogger.Severity.DEBUG, SIGNATURE, "Rx registration #" + rxPacket.getMessageId() + " from " + IPNormalization.toNormalizedString(remoteEndpoint));

            if (isLogRelevant(BwLogger.Severity.TRACE))
                log(BwLogger.Severity.TRACE, SIGNATURE, rxPacket.toString());

            if (statsCollector != null) {
                statsRow = statsCollector.getConnectionStats(remoteEndpoint.getAddress(), channel.socket().getLocalAddress(), rxPacket.header.protocol);
            }

            if (accessCheckResult == 0) {
                // The protocol is recorded before the listener is told. The stats row may be null,
                // so the map holds null values when stats are disabled.
                registeredProtocols.put(rxPacket.getProtocol(), statsRow);
                listener.protocolRegistered(this, rxPacket.header.protocol);
                if (statsRow != null) {
                    statsRow.pegAcceptedInboundConnections();
                }
            }
            else {
                reply.setErrorCode(accessCheckResult);
                if (statsRow != null) {
                    statsRow.pegRejectedInboundConnections();
                }
            }

            // The registration reply is always sent. On rejection it carries the listener's
            // non-zero result as its error code.
            requestTx(new TxJob(reply));
        }
        else {
            TxJob request = null;

            if (isLogRelevant(BwLogger.Severity.DEBUG))
                log(BwLogger.Severity.DEBUG, SIGNATURE, "Rx packet #" + rxPacket.getMessageId() + " from " + IPNormalization.toNormalizedString(remoteEndpoint));

            if (isLogRelevant(BwLogger.Severity.TRACE))
                log(BwLogger.Severity.TRACE, SIGNATURE, rxPacket.toString());

            // First, try to correlate this packet with a previous Tx request
            if (rxPacket.header.repliesTo != -1L) {
                // repliesTo of -1 marks a packet that is not a reply. A reply whose waiter has
                // already timed out finds nothing here and goes to the listener as an ordinary
                // packet.
                synchronized (waitingRoom) {
                    request = waitingRoom.remove(rxPacket.header.repliesTo);
                }
            }

            // If the packet was not a reply to a request, send it off for general consumption.
            // If reply request exists, signal the wait operation that a reply packet arrived.
            // This will cause sendAndWait() to return the BcctPacket that arrived, including
            // payload and any errors.
            if (request != null) {
                if (request.statsRow != null) {
                    request.statsRow.pegInputMessagesProcessed();
                }
                request.setReply(rxPacket);
            }
            else {
            	BcctStats.PerConnection statsRow = registeredProtocols.get(rxPacket.getProtocol());
                if (statsRow != null) {
                	statsRow.pegInputMessagesProcessed();
                }
                listener.packetReceived(this, rxPacket);
            }
        }
    }

    /**
     * Pass this packet to the Tx thread for outbound transmission.
     * If the Tx thread fails to receive the packet, register a Tx fail.
     *
     * @param job - the Tx job
     */
    private boolean requestTx(TxJob job) {
        boolean sent = false;

        // txEnabled is tested under the same txQueue lock that close() uses to drain the queue.
        // Every job is either released by close() or refused here, never left queued on a closed
        // connection.
        synchronized (txQueue) {
            if (txEnabled)
                sent = txQueue.offer(job);

            if (sent && isLogRelevant(BwLogger.Severity.INFO))
                log(BwLogger.Severity.INFO, SIGNATURE, "Tx queued packet #" + job.msgId + " to "  + IPNormalization.toNormalizedString(remoteEndpoint));
        }

        if (job.statsRow != null) {
            if (sent)
            	job.statsRow.pegOutputMessagesProcessed();
            // With the default unbounded LinkedBlockingQueue, offer() fails only at capacity. A
            // refusal because Tx is disabled is not counted as a communication error.
            if (txEnabled && !sent)
            	job.statsRow.pegOutputCommunicationErrors();
        }

        return sent;
    }

    /**
     * Add the Tx job to the synchronized waiting room hash table and
     * initiate the Tx job. Wait the specified number of milliseconds
     * for a reply to arrive as defined by the Rx method which pulls
     * TxJobs from the waiting room and releases the condition latch.
     * If the timeout occurs before a reply arrives, remove the job
     * from the queue and return.
     *
     * @param job - the Tx job
     * @param msTimeout - timeout value
     * @return TRUE if a reply was received
     */
    private boolean requestTxAndWait(TxJob job, long msTimeout) {
        synchronized (waitingRoom) {
            // The job enters the waiting room before it is queued. A reply that the Rx thread
            // reads before requestTx() returns still finds its waiter.
            waitingRoom.put(job.msgId, job);
        }

        if (requestTx(job)) {
            if (job.waitForReply(msTimeout) == null) {
                // The job has timed out; remove it from the waiting room
                // and from the queue if it was never sent.
                synchronized (waitingRoom) {
                    waitingRoom.remove(job.msgId);
                }
                // A successful remove means the Tx thread never picked the job up. Only then is
                // the timeout counted as an output error rather than a lost reply.
                if (txQueue.remove(job) && (job.statsRow != null)) { // This job wasn't Tx'ed
                    job.statsRow.pegOutputCommunicationErrors();
                }

                if (isLogRelevant(BwLogger.Severity.INFO))
                    log(BwLogger.Severity.INFO, SIGNATURE, "Rx reply timeout for #" + job.msgId + " from " + IPNormalization.toNormalizedString(remoteEndpoint));
            }
            else {
                if (isLogRelevant(BwLogger.Severity.INFO))
                    log(BwLogger.Severity.INFO, SIGNATURE, "Rx reply to #" + job.msgId + " from " + IPNormalization.toNormalizedString(remoteEndpoint));
            }
        }
        else {
            synchronized (waitingRoom) {
                waitingRoom.remove(job.msgId);
            }
        }

        return (job.reply != null) ? true : false;
    }

    /**
     * Shared thread that receives data for all registered connections
     */
    private static class RxThread implements Runnable {
        /**
         * Main RxThread processor. It stops when the selector fails
         * or is closed.
         */
        @Override
        public void run() {
            Iterator<SelectionKey> readyKeyIterator;
            SelectionKey readyKey;
            BcctConnection owner;
            int selected = 0;
            boolean rxEnabled = true;

            while (rxEnabled) {
                try {
                    /**
                     * rxBusy is cleared while passing rxHalt so that close()
                     * and enableRx() can hold the thread off before the next select().
                     */
                    rxBusy = false;
                    // Handshake with close() and enableRx(). rxBusy is false only while this
                    // thread is parked here, and a thread holding rxHalt keeps it parked, so it
                    // cannot reach select() or touch any connection's buffers until that lock is
                    // released.
                    synchronized (rxHalt) { }
                    rxBusy = true;
                    selected = connectionSelector.select(); // Blocks here until we have stuff to read from the channel
                    if (selected > 0) {
                        readyKeyIterator = connectionSelector.selectedKeys().iterator();
                        while (readyKeyIterator.hasNext()) {
                            readyKey = readyKeyIterator.next();
                            readyKeyIterator.remove(); // key will remain in ready-key set if not removed here
                            if (readyKey.isValid()) {
                                try {
                                    owner = (BcctConnection)readyKey.attachment();
                                    if (readyKey.isReadable()) {
                                    	// Secure connections go through rxSecure() because a
                                    	// direct channel read would return encrypted bytes.
                                    	if (owner.isSecure())
                                    		owner.rxSecure();
                                    	else
                                    		owner.rxNonSecure();
                                    }
                                }
                                catch (CancelledKeyException ex) {
                                    // The key may be cancelled by close() concurrently; ignore it.
                                }
                            } // End isValid() check
                        } // End while selected keys exist
                    } // End if selected
                } // End try
                catch (IOException ex) {
                    ex.printStackTrace();
                    rxEnabled = false;
                }
                catch (ClosedSelectorException ex) {
                    /**
                     * The selector was closed; stop receiving.
                     */
                    rxEnabled = false;
                }
            }
        }
    }

    private class ByteBufferChannel implements ReadableByteChannel {
        ByteBuffer source = null;

        public ByteBufferChannel(ByteBuffer buffer) {
            source = buffer;
        }

        @Override
        public int read(ByteBuffer dst) throws IOException {
            int bytesTransferred = 0;
            byte[] tmp = null;

            // Copies as many bytes as both buffers allow. For example, 100 decrypted bytes into a
            // 36-byte header buffer copies 36 and leaves 64 for the payload read. It never returns
            // -1, so decrypted data never signals EOF.
            bytesTransferred = Math.min(source.remaining(), dst.remaining());
            tmp = new byte[bytesTransferred];
            source.get(tmp);
            dst.put(tmp);

            return bytesTransferred;
        }

        @Override
        public void close() throws IOException {
            // Nothing to do here
        }

        @Override
        public boolean isOpen() {
            return true;
        }
    }

    /**
     * Private class herein for offloading task of maintaining the tx_data queue
     * for a single data channel. Jobs are queued and written asynchronously;
     * a keepalive is sent when no job arrives within the keepalive period.
     */
    private class TxThread implements Runnable {
        private Selector txSelector = null;
        private ByteBuffer[] appDataOut = null;

        @Override
        public void run() {
            TxJob job = null;
            ArrayList<TxJob> readyJobs = new ArrayList<TxJob>();

            try {
                txSelector = Selector.open();
                // A channel may be registered with several selectors. This private selector is
                // used only to wait for writability in txBytes().
                channel.register(txSelector, SelectionKey.OP_WRITE, null);
            }
            catch (IOException ex) {
                if (txEnabled) {
                    ex.printStackTrace(); /** System error */
                }
                return;
            }

            try {
                while (txEnabled) {
                    try {
                        // The Tx thread blocks only when the queue is empty. Waiting one
                        // keepalivePeriod (30 s by default) with no job produces a keepalive, so
                        // two keepalives fit in the default 60 s activity timeout.
                        if (txQueue.size() == 0) {
                            log(BwLogger.Severity.TRACE, SIGNATURE, "Tx Waiting for work...");
                            job = txQueue.poll(keepalivePeriod, TimeUnit.SECONDS);

                            if (job == null) {
                                /**
                                 * Send keepalive and try again. There is
                                 * an acceptable level of keepalive duplicates
                                 * that may be sent.
                                 */
                                log(BwLogger.Severity.DEBUG, SIGNATURE, "Tx timeout, send keepalive");
                                job = new TxJob(new BcctPacket((short) 0, (byte) 4));
                                job.message.setReplyExpected(true);
                                job.message.setNextKeepAlive(keepalivePeriod);
                            }
                            else {
                                log(BwLogger.Severity.TRACE, SIGNATURE, "Tx wakeup, work to do");
                            }
                            readyJobs.add(job);
                        }

                        // Takes every job queued so far, so a burst is written in one pass.
                        txQueue.drainTo(readyJobs);
                    }
                    catch (InterruptedException ex) {
                        log(BwLogger.Severity.TRACE, SIGNATURE, "Tx interrupted");
                        // close() interrupts this thread to end the poll. The loop condition then
                        // sees txEnabled false and stops.
                        continue;
                    }

                    for (TxJob readyJob : readyJobs) {
                        txPacket(readyJob);
                    }

                    readyJobs.clear();
                }
                if (isLogRelevant(BwLogger.Severity.INFO)) {
                    log(BwLogger.Severity.INFO, SIGNATURE, "Tx stopping on connection to " + IPNormalization.toNormalizedString(remoteEndpoint));
                }
            }
            finally {
                try {
                    if (txSelector != null) {
                        txSelector.close();
                    }
                }
                catch (IOException ex) {}
            }

            return;
        }

        /**
         * Transmits a single job, using SSL if the connection is secure.
         */
        private void txPacket(TxJob job) {
            if (isLogRelevant(BwLogger.Severity.DEBUG))
                log(BwLogger.Severity.DEBUG, SIGNATURE, "Tx packet #" + job.msgId + " to " + IPNormalization.toNormalizedString(remoteEndpoint));

            if (isLogRelevant(BwLogger.Severity.TRACE))
                log(BwLogger.Severity.TRACE, SIGNATURE, job.message.toString());

            if (isSecure()) {
                txSecure(job);
            }
            else {
                txNonSecure(job);
            }
        }

        /**
         * Method to handle Tx of insecure BCCT packets. On a write error
         * the Tx side of the connection is disabled.
         */
        private void txNonSecure(TxJob job) {
            ByteBuffer appDataOut = null;

            try {
                appDataOut = job.message.header.serialize();
                txBytes(appDataOut);

                appDataOut = job.message.getPayload();
                if (appDataOut != null)
                    txBytes(appDataOut);

                // Drops the packet reference once written. A job waiting for a reply stays in
                // waitingRoom.
                job.msgSent();
                job = null;
                appDataOut = null;
            }
            catch (IOException ex) {
                if (job.statsRow != null) {
                	job.statsRow.pegOutputCommunicationErrors();
                }
                // A write error disables Tx but does not close the channel or notify the listener.
                // isUp() then returns false.
                txEnabled = false;
                if (isLogRelevant(BwLogger.Severity.DEBUG))
                    log(BwLogger.Severity.DEBUG, SIGNATURE, "Tx abort on channel to " + IPNormalization.toNormalizedString(remoteEndpoint) + "[" + ex.getMessage() + "]");
            }
        }

        /**
         * Method to handle Tx of SSL capable BCCT packets. It drives the
         * SSL handshake as needed and disables the Tx side of the
         * connection on error.
         */
        private void txSecure(TxJob job) {
            boolean done = false;
            SSLEngineResult result = null;

            // Pull out the packet that we'll wrap, split the header &
            // payload into multiple arrays, and we're good to go.
            appDataOut = job.message.serialize();
            // The TLS handshake is advanced only from here, so it starts with the first job the Tx
            // thread transmits. On an inbound connection that is the keepalive queued by the
            // constructor. On an outbound one it is the first queued job or the first keepalive
            // after keepalivePeriod.
            result = new SSLEngineResult(SSLEngineResult.Status.OK, sslEngine.getHandshakeStatus(), 0, 0);

            log(BwLogger.Severity.TRACE, SIGNATURE, "TxSSLFsm waking up...");
            while (!done && txEnabled) {
                if (isLogRelevant(BwLogger.Severity.TRACE))
    	            log(BwLogger.Severity.TRACE, SIGNATURE, "TxSSLFsm processing event:[" + result.toString() + "]");

                switch (result.getHandshakeStatus()) {
                    case NOT_HANDSHAKING:
	                case FINISHED:
                    case NEED_WRAP:
                        try {
                            // While there are still unwrapped bytes left in the buffer we write them to the OS stream
                            netDataOut.clear();
                            // wrap() consumes the header and payload buffers in order. An empty
                            // last buffer therefore means the whole packet has been wrapped.
                            // NEED_WRAP shares this branch because wrapping during the handshake
                            // produces handshake records.
                            result = sslEngine.wrap(appDataOut, netDataOut);
                            if (result.bytesProduced() > 0) {
                                netDataOut.flip();
                                if (isLogRelevant(BwLogger.Severity.TRACE))
    	                            log(BwLogger.Severity.TRACE, SIGNATURE, "  Tx SSLEngine produced " + netDataOut.remaining() + " bytes, sending.");
                                txBytes(netDataOut);
                            }

                            // Check if we've finished wrapping all the data.
                            if (appDataOut[appDataOut.length-1].hasRemaining() == false) {
                                if (isLogRelevant(BwLogger.Severity.TRACE))
    	                            log(BwLogger.Severity.TRACE, SIGNATURE, "  Tx job completed");
                                job.msgSent();
                                job = null;
                                appDataOut = null;
                                done = true;
                            }
                        }
                        catch (IOException ex) {
                            if (job.statsRow != null) {
                            	job.statsRow.pegOutputCommunicationErrors();
                            }
                            txEnabled = false;
                            if (isLogRelevant(BwLogger.Severity.DEBUG))
                                log(BwLogger.Severity.DEBUG, SIGNATURE, "  Tx abort on channel to " + IPNormalization.toNormalizedString(remoteEndpoint) + "[" + ex.getMessage() + "]");
                        }
                        break;

                    case NEED_TASK:
                        Runnable task = null;
                        // Delegated tasks run on the Tx thread, so transmission stalls while they
                        // run.
                        while ((task = sslEngine.getDelegatedTask()) != null) {
                        	log(BwLogger.Severity.TRACE, SIGNATURE, "  executing SSL task");
                            long startTime = System.currentTimeMillis();
                            task.run();
                            if (isLogRelevant(BwLogger.Severity.TRACE))
    	                        log(BwLogger.Severity.TRACE, SIGNATURE, "  completed in " + (System.currentTimeMillis() - startTime) + " msec");
                            result = new SSLEngineResult(SSLEngineResult.Status.OK, sslEngine.getHandshakeStatus(), 0, 0);
                        }
                        break;

                    case NEED_UNWRAP:
                		// Grab whatever Rx data is available, or wait for the Rx thread to supply some
            			try {
                			synchronized (sslFsmLock) {
    							// Runs under sslFsmLock because netDataIn and appDataIn are shared
    							// with rxSecure(). Application data unwrapped here during the
    							// handshake is fed to rxBytes() just as on the Rx thread.
    							if (netDataIn.hasRemaining()) {
    								appDataIn.clear();
    								result = sslEngine.unwrap(netDataIn, appDataIn);
    								if (result.bytesProduced() > 0) {
    									appDataIn.flip();
                                        if (isLogRelevant(BwLogger.Severity.TRACE))
    	                                    log(BwLogger.Severity.TRACE, SIGNATURE, "  Tx SSLEngine produced " + appDataIn.remaining() + " bytes, processing.");

                                        /**
                                         * The clear text bytes in appDataIn are handed to the generic
                                         * Rx method for handling.
                                         */
                                        ByteBufferChannel byteChannel = new ByteBufferChannel(appDataIn);

                                        while (appDataIn.hasRemaining()) {
                                            rxBytes(byteChannel);
                                        }
    								}
    							}
                    			else {
                                    log(BwLogger.Severity.TRACE, SIGNATURE, "TxSSLFsm waiting for Rx...");
                    				// Released either by rxSecure() after it has buffered new
                    				// bytes or by close() interrupting this thread. The handshake
                    				// status is re-read afterwards because it may have changed.
                    				sslFsmLock.wait();
                	            	result = new SSLEngineResult(SSLEngineResult.Status.OK, sslEngine.getHandshakeStatus(), 0, 0);
                                    log(BwLogger.Severity.TRACE, SIGNATURE, "TxSSLFsm resuming...");
                    			}
                			}
            			}
            			catch (SSLException ex) {
                            if (job.statsRow != null) {
                            	job.statsRow.pegOutputCommunicationErrors();
                            }
                            txEnabled = false;
                            if (isLogRelevant(BwLogger.Severity.DEBUG))
                                log(BwLogger.Severity.DEBUG, SIGNATURE, "  Tx abort on channel to " + IPNormalization.toNormalizedString(remoteEndpoint) + "[" + ex.getMessage() + "]");
            			}
            			catch (InterruptedException ex) {
            	            // The wait on sslFsmLock was interrupted; reset state and
            	            // re-enter the loop, which exits if Tx has been disabled.
                        	result = new SSLEngineResult(SSLEngineResult.Status.OK, sslEngine.getHandshakeStatus(), 0, 0);
            			}
            			break;

                    default:
                        log(BwLogger.Severity.ERROR, SIGNATURE, "Unexpected SSL state");
                }
            }
            if (isLogRelevant(BwLogger.Severity.TRACE))
                log(BwLogger.Severity.TRACE, SIGNATURE, "TxSSLFsm resting...state[" + result.toString() + "]");
        }

        /**
         * Common transmit code that writes data into the channel until
         * all of the bytes have been consumed.
         *
         * @param bytes
         */
        private void txBytes(ByteBuffer bytes) throws IOException {
            int remaining = 0;
            channel.write(bytes); // Non-blocking write. May not write all data.
            remaining = bytes.remaining();
            if (remaining != 0) {
                do {
                    // Reached only after a partial write. remaining shrinks by each write's count.
                    // If Tx is disabled the loop stops and the rest of the buffer is dropped.
                    if (txSelector.select() > 0) {
                        remaining -= channel.write(bytes);
                        txSelector.selectedKeys().clear(); // Just drain the buffer. Don't bother introspecting keys
                    }
                } while ((remaining != 0) && (txEnabled));
            } // Else write succeeded.
        }

    } // End private class TxThread

    private class TxJob {
        protected long msgId = 0;
        protected BcctPacket message = null;
        protected BcctPacket reply = null;
        protected BcctStats.PerConnection statsRow = null;

        /**
         * Creates a TxJob wrapper for a queued BcctPacket for the purpose of
         * being able to synchronize Tx operations with Rx waits for reply
         * packets or to simply have access to a queue of operations where
         * the size of the queue (number of operations) may be monitored.
         *
         * @param packet
         */
        public TxJob(BcctPacket packet) {
            msgId = packet.header.msgId;
            message = packet;
            // The stats row is taken when the job is built. A registration job for a protocol that
            // is not yet registered, or any job while stats are disabled, has no row.
            statsRow = registeredProtocols.get(packet.header.protocol);
        }

        /**
         * Waits until a reply is set by setReply() or the timeout elapses.
         *
         * @param msTimeout - the amount of time to wait for the reply
         * @return the BcctPacket containing the reply; NULL if no reply was received
         */
        public synchronized BcctPacket waitForReply(long msTimeout) {
            long absoluteTimeout = (msTimeout > 0) ? System.currentTimeMillis() + msTimeout : 0;
            boolean done = false;

            while (!done) {
                try {
                    if (reply == null) {
                    	// wait(0) waits with no time limit, so msTimeout 0 blocks until setReply()
                    	// is called. Because reply is checked under this monitor, a reply set
                    	// before the wait is never missed.
                    	wait(msTimeout);
                    }
                    done = true;
                }
                catch (InterruptedException ex) {
                    // After an interrupt only the remainder is waited. For example, a 5000 ms
                    // timeout interrupted 3000 ms in waits about 2000 ms more.
                    if (msTimeout > 0) {
                        msTimeout = absoluteTimeout - System.currentTimeMillis();
                        if (msTimeout <= 0) {
                            done = true;
                        }
                    }
                }
            }
            return reply;
        }

        /**
         * Releases the sent message.
         */
        public void msgSent() {
            message = null;
        }

        /**
         * Associates the reply (as received on this local endpoint)
         * with the matching TxJob (as sent on this local endpoint)
         * and wakes up any waiter.
         *
         * @param reply - the received packet
         *
         * @note the associated TxJob is identified by its BCCT
         * message ID and not by an association with a physical
         * TxJob object reference
         */
        public synchronized void setReply(BcctPacket reply) {
            // close() calls this with null, which wakes waiters with no reply. Their send or
            // registration then reports failure.
            this.reply = reply;
            this.notify();
        }
    }
}

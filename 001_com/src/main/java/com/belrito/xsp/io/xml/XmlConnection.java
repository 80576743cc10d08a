package com.belrito.xsp.io.xml;

import static com.belrito.util.inet.IPNormalization.toNormalizedString;

import com.belrito.util.BWX509KeyManager;
import com.belrito.xsp.BwLogger;
import com.belrito.xsp.io.xml.XmlLinkConstants.XMLELEM_TOP;
import com.belrito.xsp.io.xml.XmlStats.PerConnection;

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
import java.nio.charset.Charset;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLEngineResult.Status;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509KeyManager;

import org.xml.sax.SAXException;

/**
 * The XmlConnection class represents an XML link over a TCP connection
 * (plain or secured with SSL).
 * 
 * The connection handles XmlPacket encoding, decoding, transmission and
 * reception, including the link keepalive used for fault detection, and
 * matches received replies to pending requests.
 */
public class XmlConnection {
	
	public static interface Listener {
		/**
		 * Method fired when a packet is received and is not matched to a pending
		 * transmit request.
		 */
		public void packetReceived(final XmlConnection conn, final XmlPacket packet);
		
		/**
		 * Method fired when the link is disconnected due to a fault with the
		 * socket communication or the protocol (keepalive) detected a link
		 * fault.
		 */
		public void disconnected(final XmlConnection conn);
	}
	
	private static class RxThread implements Runnable {

		@Override
		public void run() {
			int selected = 0;
			boolean rxEnabled = true;
			
			while (rxEnabled) {
				try {
					// NB: This seems funny, but we do this so we have a 
					// synchronization opportuntiy that doesn't interfere
					// with the select call or hold excessive locks when
					// inactive.  As soon as we bind with a connection,
					// we exist to do the select call on its behalf.
					rxBusy = false;
					// Rx thread's sync point. It drops rxBusy, then blocks here while enableRx or
					// close holds rxHalt, so channels are only registered or cancelled between
					// select calls. close relies on rxBusy going false before this block to know
					// the thread is idle.
					synchronized (rxHalt) {}
					rxBusy = true;

					selected = connectionSelector.select();
					if (selected > 0) {
						Iterator<SelectionKey> readyKeyIterator = connectionSelector.selectedKeys().iterator();
						while (readyKeyIterator.hasNext()) {
							SelectionKey readyKey = readyKeyIterator.next();
							// The selector never clears selectedKeys itself, so each key is
							// removed here to avoid handling it again.
							readyKeyIterator.remove();
							if (readyKey.isValid()) {
								try {
									// The attachment is the XmlConnection given when the channel
									// was registered in enableRx.
									XmlConnection owner = (XmlConnection)readyKey.attachment();
									if (readyKey.isReadable()) {
										if (owner.isSecure()) {
											owner.rxSecure();
										}
										else {
											owner.rxNonSecure();
										}
									}
								} catch (CancelledKeyException e) {
									// drop this on the floor and 
									// loop back to attempt more work
								}
							}
						} //while readyKeyIterator.hasNext()
					}
				} catch (IOException ex) {
					// Select errors and a closed selector end the one Rx thread that all
					// connections share.
					ex.printStackTrace();
					rxEnabled = false;
				} catch (ClosedSelectorException ex) {
					rxEnabled = false;
				}
			}
		}		// run()
		
	}
	
	private class ByteBufferChannel implements ReadableByteChannel {
		ByteBuffer source = null;
		
		public ByteBufferChannel(ByteBuffer buffer) {
			source = buffer;
		}

		@Override
		public void close() throws IOException {
		}

		@Override
		public boolean isOpen() {
			return true;
		}

		@Override
		public int read(ByteBuffer dst) throws IOException {
			int bytesTransferred = 0;
			byte[] tmp = null;
			
			// Copies as much as both buffers allow, and returns 0, never -1, once the source is
			// empty.
			bytesTransferred = Math.min(source.remaining(), dst.remaining());
			tmp = new byte[bytesTransferred];
			source.get(tmp);
			dst.put(tmp);
			
			return bytesTransferred;
		}
	}


	private class TxThread implements Runnable {
		private Selector txSelector = null;
		private ByteBuffer[] appDataOut = null;		// variable to hold encoded message bytes
		private long keepaliveTxTimestamp = System.currentTimeMillis();
		private static final long TX_TIMEOUT_MIN_MSEC = 0;

		public void run() {
			TxJob job = null;
			ArrayList<TxJob> readyJobs = new ArrayList<TxJob>();
			long now = 0;
			long txTimeout = 0;
			
			try {
				txSelector = Selector.open();
				channel.register(txSelector, SelectionKey.OP_WRITE, null);
			} catch (IOException ex) {
				if (txEnabled) {
					ex.printStackTrace();
				}
				return;
			}

			try {
				while (txEnabled) {
					try {
						now = System.currentTimeMillis();
						// keepaliveRxTimestamp changes only on a keepaliveResponse or in enableRx,
						// so other received traffic does not keep the link up. With defaults this
						// fires after 60000 ms without a response.
						if (now - keepaliveRxTimestamp > activityTimeoutMSecs) {
							// dead link detected, force disconnect
							log(BwLogger.Severity.TRACE, SIGNATURE, "Stale link detected!");
							// The continue goes back to a loop test that now fails, so the
							// listener is told only once from this thread.
							txEnabled = false;					// guarantees we are not fired twice
							if (listener != null)
								listener.disconnected(XmlConnection.this);
							continue;
						}

						// Time left until the next keepalive. For example, last sent at 1000,
						// period 30000, now 25000 gives a 6000 ms wait. A negative value is
						// clamped to 0, so poll returns at once.
						txTimeout = keepaliveTxTimestamp + keepalivePeriodMSecs - now;
						if (txTimeout < 0)
							txTimeout = 0;
						
						// wait for work or for keepalive timer
						if (txQueue.size() == 0) {
							log(BwLogger.Severity.TRACE, SIGNATURE, "Tx Waiting for work...");
							job = txQueue.poll(txTimeout, TimeUnit.MILLISECONDS);
							if (job != null) {
								log(BwLogger.Severity.TRACE, SIGNATURE, "Tx got a job");
								readyJobs.add(job);
							}
						}

						// detect both real jobs as well as keepalive timeout
						txQueue.drainTo(readyJobs);
						// A keepalive is added when the poll returned nothing or the period had
						// already run out. When the poll is skipped, job keeps its value from the
						// previous pass. The keepalive goes after any drained jobs.
						if (job == null || txTimeout == 0) {
							log(BwLogger.Severity.TRACE, SIGNATURE, "Tx keepalive");
							job = new TxJob(new XmlPacket(XMLELEM_TOP.keepalive));
							// The period travels in seconds, for example 30000 ms gives 30.
							job.message.setKeepalivePeriod(keepalivePeriodMSecs / 1000);
							readyJobs.add(job);
							keepaliveTxTimestamp = System.currentTimeMillis();
						}
					} catch (InterruptedException ex) {
						log(BwLogger.Severity.TRACE, SIGNATURE, "Tx interrupted");
						continue;
					}

					for (TxJob readyJob : readyJobs) {
						if (sslContext != null) 
							txSecure(readyJob);
						else 
							txNonSecure(readyJob);
					}
					readyJobs.clear();
				}
				
				if (isLogRelevant(BwLogger.Severity.DEBUG))
					log(BwLogger.Severity.DEBUG, SIGNATURE, 
							new StringBuilder("Stopping Tx Thread to ").append(toNormalizedString(remoteEndpoint)).toString());
				
			} finally {
				try {
					if (txSelector != null)
						txSelector.close();
				} catch (IOException ex) {
				}
			}
		}
		
		private void txNonSecure(TxJob job) {
			try {
				if (isLogRelevant(BwLogger.Severity.DEBUG)) {
					log(BwLogger.Severity.DEBUG, SIGNATURE, 
							new StringBuilder("Tx to ").append(toNormalizedString(remoteEndpoint)).toString());
					if (logger.getLogLevel() == BwLogger.Severity.TRACE) {
						log(BwLogger.Severity.TRACE, SIGNATURE, XmlPacketCodec.encodeForLogging(job.message));
					}
				}
				// An empty result is only logged. On the plain path the job is then marked sent
				// with nothing written.
				appDataOut = XmlPacketCodec.encodeToBytes(job.message);
				if (appDataOut.length == 0)
					log(BwLogger.Severity.DEBUG, SIGNATURE, "Failed to encode packet");

				for (int i = 0; i < appDataOut.length; i += 1)
					txBytes(appDataOut[i]);
				// Dropping the message leaves the job holding only its reply. Reply matching uses
				// waitingRoom, not the message.
				job.msgSent();
				job = null;
				appDataOut = null;
			} catch (IOException ex) {
				if (job.statsRow != null)
					job.statsRow.pegOutputCommunicationErrors();
				txEnabled = false;
				if (isLogRelevant(BwLogger.Severity.DEBUG))
					log(BwLogger.Severity.DEBUG, SIGNATURE, 
							new StringBuilder("Tx abort on channel to ").append(toNormalizedString(remoteEndpoint)).append("[").append(ex.getMessage()).append("]").toString());
			}
		}

		private void txSecure(TxJob job) {
			boolean done = false;
			SSLEngineResult result = null;
			
			if (isLogRelevant(BwLogger.Severity.DEBUG)) {
				log(BwLogger.Severity.DEBUG, SIGNATURE,
						new StringBuilder("Tx to ").append(toNormalizedString(remoteEndpoint)).toString());
				if (logger.getLogLevel() == BwLogger.Severity.TRACE) {
					log(BwLogger.Severity.TRACE, SIGNATURE, XmlPacketCodec.encodeForLogging(job.message));
				}
			}
			appDataOut = XmlPacketCodec.encodeToBytes(job.message);
			if (appDataOut.length == 0) {
				log(BwLogger.Severity.DEBUG, SIGNATURE, "Failed to encode packet");
				job.msgSent();
				return;
			}
	
			// state machine
			// fake an output result so we can start out operations with the SSL FSM
			result = new SSLEngineResult(Status.OK, 
					sslEngine.getHandshakeStatus(), 
					0, 0);
			log(BwLogger.Severity.TRACE, SIGNATURE, "TxSSLFsm waking up...");
			while (!done && txEnabled) {
				log(BwLogger.Severity.TRACE, SIGNATURE, 
						new StringBuilder("TxSSLFsm processing event:[").append(result.toString()).append("]").toString());
				// Application data and handshake records are both produced by wrap. During a
				// handshake, wrap may produce bytes without consuming any application data.
				switch(result.getHandshakeStatus()) {
					case NOT_HANDSHAKING:
					case FINISHED:
					case NEED_WRAP:
						try {
							netDataOut.clear();
							result = sslEngine.wrap(appDataOut, netDataOut);
							if (result.bytesProduced() > 0) {
								netDataOut.flip();
								log(BwLogger.Severity.TRACE, SIGNATURE, 
										new StringBuilder("  Tx SSLEngine produced ").append(netDataOut.remaining()).append(" bytes, sending.").toString());
								txBytes(netDataOut);
							}
							// the job is complete once the last buffer has been consumed
							if (!appDataOut[appDataOut.length - 1].hasRemaining()) {
								log(BwLogger.Severity.TRACE, SIGNATURE, "  Tx job completed");
								job.msgSent();
								job = null;
								appDataOut = null;
								done = true;
							}
						} catch (IOException ex) {
							if (job.statsRow != null)
								job.statsRow.pegOutputCommunicationErrors();
							txEnabled = false;
							if (isLogRelevant(BwLogger.Severity.DEBUG))
								log(BwLogger.Severity.DEBUG, SIGNATURE, 
										new StringBuilder("  Tx abort on channel to ").append(toNormalizedString(remoteEndpoint)).append("[").append(ex.getMessage()).append("]").toString());
						}
						break;
					case NEED_TASK:
						Runnable task = null;
						// Delegated tasks run in line on the Tx thread. The status is refreshed
						// after each task so the next pass sees the engine's new state.
						while ((task = sslEngine.getDelegatedTask()) != null) {
							log(BwLogger.Severity.TRACE, SIGNATURE, "  executing SSL task");
							long startTime = System.currentTimeMillis();
							task.run();
							log(BwLogger.Severity.TRACE, SIGNATURE, 
									new StringBuilder("  completed in ").append(System.currentTimeMillis() - startTime).append(" msec").toString());
							result = new SSLEngineResult(Status.OK,
									sslEngine.getHandshakeStatus(),
									0, 0);
						}
						break;
					case NEED_UNWRAP:
						try {
							// sslFsmLock is shared with rxSecure, so the Tx and Rx threads touch
							// netDataIn and appDataIn one at a time. With no network bytes left,
							// the thread waits here until rxSecure reads more and notifies. wait
							// releases the lock meanwhile.
							synchronized (sslFsmLock) {
								if (netDataIn.hasRemaining()) {
									appDataIn.clear();
									result = sslEngine.unwrap(netDataIn, appDataIn);
									if (result.bytesProduced() > 0) {
										appDataIn.flip();
										log(BwLogger.Severity.TRACE, SIGNATURE, 
												new StringBuilder("  Tx SSLEngine produced ").append(appDataIn.remaining()).append(" bytes, processing.").toString());
										ByteBufferChannel byteChannel = new ByteBufferChannel(appDataIn);
										while (appDataIn.hasRemaining()) {
											rxBytes(byteChannel);
										}
									}
								}
								else {
									log(BwLogger.Severity.TRACE, SIGNATURE, "TxSSLFsm waiting for Rx...");
									sslFsmLock.wait();
									result = new SSLEngineResult(Status.OK,
											sslEngine.getHandshakeStatus(),
											0, 0);
									log(BwLogger.Severity.TRACE, SIGNATURE, "TxSSLFsm resuming...");
								}
							}
						} catch (SSLException ex) {
							if (job.statsRow != null)
								job.statsRow.pegOutputCommunicationErrors();
							txEnabled = false;
							if (isLogRelevant(BwLogger.Severity.DEBUG))
								log(BwLogger.Severity.DEBUG, SIGNATURE, 
										new StringBuilder("  Tx abort on channel to ").append(toNormalizedString(remoteEndpoint)).append("[").append(ex.getMessage()).append("]").toString());
						} catch (InterruptedException ex) {
							// An interrupt, such as the one from close, refreshes the status so
							// the loop can recheck txEnabled.
							result = new SSLEngineResult(Status.OK,
									sslEngine.getHandshakeStatus(),
									0, 0);
						}
						break;
					default:
						log(BwLogger.Severity.ERROR, SIGNATURE, "Unexpected SSL state");
						break;
				}							
			}
			log(BwLogger.Severity.TRACE, SIGNATURE, 
					new StringBuilder("TxSSLFsm resting...state[").append(result.toString()).append("]").toString());
		}

		/**
		 * The first write does not block. If part of the buffer is left, the thread waits on
		 * txSelector for OP_WRITE and writes the rest. Clearing selectedKeys makes the next select
		 * block until the socket is writable again. The wait stops early if txEnabled drops.
		 */
		private void txBytes(ByteBuffer bytes) throws IOException {
			int bytesTransferred = 0;
			int remaining = 0;
			
			// try a direct xmit first
			bytesTransferred = channel.write(bytes);
			remaining = bytes.remaining();
			if (remaining != 0) {
				// wait for the socket to become writable and send the rest
				do {
					if (txSelector.select() > 0) {
						bytesTransferred = channel.write(bytes);
						remaining -= bytesTransferred;
						txSelector.selectedKeys().clear();
					}
				} while (remaining != 0 && txEnabled);
			}
		}
	}
	
	private class TxJob {
		protected String msgId = null;
		protected XmlPacket message = null;
		protected XmlPacket reply = null;
		protected PerConnection statsRow = null;
		
		public TxJob(final XmlPacket packet) {
			msgId = packet.getRequestId();
			message = packet;
			if (statsCollector != null)
				statsRow = statsCollector.getConnectionStats(remoteEndpoint.getAddress(), channel.socket().getLocalAddress());
		}
		
		/**
		 * For requests that *require* a reply wait for a certain amount of time
		 * for it to come back. A timeout of 0 waits until the condition is satisified.
		 * If the timeout condition is met and no reply has been received, null is returned.
		 */
		public synchronized XmlPacket waitForReply(long timeout) {
			// A timeout of 0 gives wait(0), which waits with no limit. After an interrupt the wait
			// uses the time left, for example 5000 ms interrupted after 2000 waits 3000 more. A
			// normal return, whether notified or timed out, ends the loop. A null return means no
			// reply arrived.
			long absoluteTimeout = (timeout > 0) ? (System.currentTimeMillis() + timeout) : 0;
			boolean done = false;
			
			while (!done) {
				try {
					if (reply == null)
						wait(timeout);
					done = true;
				} catch (InterruptedException ex) {
					if (timeout > 0) {
						timeout = absoluteTimeout - System.currentTimeMillis();
						if (timeout <= 0)
							done = true;
					}
				}
			} //while !done

			return reply;
		}
		
		/**
		 * This method gets called by the TxThread when the packet has been
		 * completely sent.
		 */
		public void msgSent() {
			message = null;
		}
		
		/**
		 * This method is used to set the reply.  Typically this will be executed
		 * from the RxThread.  The waitForReply method will then be satisified
		 * and exit.
		 */
		public synchronized void setReply(XmlPacket reply) {
			// close also calls this with null, releasing any waiter with no reply.
			this.reply = reply;
			notify();
		}
	}

	private static final int DEFAULT_XML_REPLY_TIMEOUT_MSEC = (30 * 1000);
	
	private static final int DEFAULT_RECONNECT_TIMER_MSECS = (10 * 1000);
	
	protected static final short DEFAULT_KEEPALIVE_PERIOD_SECS = (30);				// send heartbeats every 30 seconds

	/**
	 * With the defaults, two keepalive periods can pass without a response before the link is
	 * declared down.
	 */
	protected static final short DEFAULT_ACTIVITY_TIMEOUT_SECS = (60);				// if no activity (rx), then declare down

	protected static XmlStats statsCollector = null;

	protected static boolean initialized = false;

	protected static int connectionCount = 0;
	
	/**
	 * The selector, reader, codecs and Rx thread are static, so all connections share them.
	 */
	private static Selector connectionSelector = null;

	private static XmlPacketCodec[] codecs = null;
	
	/**
	 * Index into codecs. 0 is the codec built with false and is used without schema validation. 1
	 * is built with true and used with it.
	 */
	private static final int ENCODING_LAX = 0x00;
	
	private static final int ENCODING_STRICT = 0x01;

	private static TcpSimpleXmlReader xmlReader = null;
	
	private InetSocketAddress remoteEndpoint;
	
	private SocketChannel channel = null;

	private Object socketLock = new Object();
	
	private long failedOpenTimestamp = 0;
	
	private boolean opened = false;
	
	private long reconnectTimer = DEFAULT_RECONNECT_TIMER_MSECS;
	
	private static Thread rxThread = null;
	
	private static boolean rxBusy = false;
	
	private static Object rxHalt = new Object();
	
	private XmlPacket rxPacket = null;

	// raw TCP socket events
	private Listener listener = null;				// from the created channel, this is the registered listener

	private long keepaliveRxTimestamp = System.currentTimeMillis();
	
	private Thread txThread = null;
	
	private boolean txEnabled = true;

	private BlockingQueue<TxJob> txQueue = new LinkedBlockingQueue<TxJob>();
	
	/**
	 * Keyed by request id. A second job with the same id replaces the first.
	 */
	private Map<String,TxJob> waitingRoom = new HashMap<String,TxJob>();

	private BwLogger logger = null;
	
	private static final String SIGNATURE = "XmlConnection";

	// SSLEngine implementation
	private static SSLContext sslDefaultContext = null;
	
	private SSLContext sslContext = null;
	
	private SSLEngine sslEngine = null;
	
	private ByteBuffer netDataIn = null;
	
	private ByteBuffer netDataOut = null;
	
	private ByteBuffer appDataIn = null;
	
	private Object sslFsmLock = new Object();

	// Simple JKS keystore handling
	public static final char[] JKS_KEYSTORE_PWD = "<keystore-password>".toCharArray();
	
	public static final String JKS_KEYSTORE_PATH = "/var/broadworks/ssl/keystore/bwKeystore";
	
	// Keepalive & activity timeout
	private int keepalivePeriodMSecs = 1000 * DEFAULT_KEEPALIVE_PERIOD_SECS;
	private int activityTimeoutMSecs = 1000 * DEFAULT_ACTIVITY_TIMEOUT_SECS;

	/**
	 * Schema validation control
	 */
	protected boolean schemaValidation = false;
	
	protected PerConnection statsRow = null;

	private Object userData = null;
	
	static {
		initialize();
	}
	
	/**
	 * Simple constructor for connection objects kind of like "sockets".
	 * This constructor creates a *client* side.
	 */
	public XmlConnection(final InetSocketAddress server) {
		remoteEndpoint = server;
	}
	
	/**
	 * This is a fairly specialized constructor.  The idea is to allow a user
	 * to build out an existing channel (possibly a continuation of a higher
	 * level protocol).  Here, we create a *server* side connection object.
	 */
	protected XmlConnection(SocketChannel existingSocket, SSLContext sslContext, short keepAlivePeriodSeconds, short linkTimoutSeconds) {
		remoteEndpoint = (InetSocketAddress)existingSocket.socket().getRemoteSocketAddress();
		keepalivePeriodMSecs = keepAlivePeriodSeconds * 1000;
		activityTimeoutMSecs = linkTimoutSeconds * 1000;
		this.sslContext = sslContext;
		try {
			channel = existingSocket;
			channel.configureBlocking(false);
			channel.socket().setKeepAlive(true);
			channel.socket().setTcpNoDelay(true);
			if(isSecure()) {
				if(! initSSL(false)) {
					log(BwLogger.Severity.WARN, SIGNATURE, "Failed to initialize SSL");
					throw new SSLException("Failed to initialize SSL");
				}
			}
			if (statsCollector != null)
				statsRow = statsCollector.getConnectionStats(remoteEndpoint.getAddress(), channel.socket().getLocalAddress());
			if (statsRow == null) {
				log(BwLogger.Severity.DEBUG, SIGNATURE, "Stats disabled");
			}
			
			// we have an open channel, so we'll enable the TxThread;
			// the Rx side is enabled separately
			enableTx();
			
			// set up keepalive, but don't block on this push
			TxJob job = new TxJob(new XmlPacket(XmlLinkConstants.XMLELEM_TOP.keepalive));
			job.message.setKeepalivePeriod(keepalivePeriodMSecs / 1000);
			requestTx(job);
			
			opened = true;
		} catch (IOException ex) {
			ex.printStackTrace();
			try {
				synchronized (socketLock) {
					if (channel != null)
						channel.close();
					channel = null;
				}
			} catch (IOException e) {
				channel = null;
			}
		}
	}

	/**
	 * Sets this connection to use the default SSL context.
	 * The connection must not already be open to call this method.
	 * @return false if no default SSL context is available or the connection
	 * is already open
	 */
	public boolean setSecure() {
		
		boolean successful = true;
		
		// The context is assigned only after the checks pass.
		
		if (sslDefaultContext == null) {
			
			log(BwLogger.Severity.WARN, SIGNATURE, "Secure XMLConnection fail, sslContext is null.");
			
			successful = false;
		}
		else {
		
			if (opened == true) {
				
				log(BwLogger.Severity.WARN, SIGNATURE, "Secure BCCTConnection fail, connection already opened.");
				
				successful = false;	
			}
		}
		
		if (successful)
			sslContext = sslDefaultContext;
		return successful;
	}	

	/**
	 * Starts the Tx side of the connection.
	 */
	protected void enableTx() {
		txEnabled = true;
		// A new daemon Tx thread is created on each call, so it will not keep the JVM running.
		txThread = new Thread(new TxThread(), new StringBuilder("XmlConnectionTxThread").append(toNormalizedString(remoteEndpoint)).toString());
		txThread.setDaemon(true);
		txThread.start();
	}

	/**
	 * This method will bind the channel (and its socket) to a central
	 * selector that can be used to process reply messages.
	 */
	protected void enableRx() {
		try {
			// NB: For RxThread synchronization
			synchronized(rxHalt) {
				// wake up the selector so the registration doesn't block
				connectionSelector.wakeup();
				// The wakeup just before this makes a running select return, or the next one
				// return at once. The Rx thread then parks on rxHalt, so this registration does
				// not wait behind select.
				channel.register(connectionSelector, SelectionKey.OP_READ, this);
				keepaliveRxTimestamp = System.currentTimeMillis();
			}
		} catch (ClosedChannelException e) {
		}
	}
	
	@Override
	public String toString() {
		return toNormalizedString(remoteEndpoint);
	}
		
	protected final void log(BwLogger.Severity severity, String component, String logText) {
		if (logger != null)
			logger.log(severity, component, logText);
	}

	/**
	 * This method returns a cookie object that will allow the user associated
	 * extra data with the connection if in case multiplexing is required
	 */
	public Object getUserData() {
		return userData;
	}
	
	/**
	 * This method sets and returns a cookie object that will allow the user associated
	 * extra data with the connection if in case multiplexing is required
	 * @return The previous value set
	 */
	public Object setUserData(final Object opaque) {
		Object oldData = userData;
		userData = opaque;
		return oldData;
	}

	/**
	 * Sets the logger implementation.
	 */
	public void setLogger(final BwLogger logger) {
		this.logger = logger;
	}
	
	public static void setStatsCollector(XmlStats collector)  {
		statsCollector = collector;
	}
	
	/**
	 * This method will set the minimum delay after a failed connect before
	 * another connect to the destination will be attempted.
	 * @param msecs Reconnect delay
	 */
	public void setReconnectTimer(long msecs) {
		reconnectTimer = msecs;
	}
	
	/**
	 * This method can be used to set the period of the keepalive traffic sent
	 * from us to the endpoint.
	 * @param seconds The seconds between each stale connection detection message
	 */
	public void setKeepalivePeriod(short seconds) {
		// The Tx thread picks up the new period on its next pass, for example 30 gives 30000 ms.
		keepalivePeriodMSecs = seconds * 1000;
	}
	
	/**
	 * This method can be used to set the idle time before the connection is 
	 * determined to be down.
	 * @param seconds The seconds of reply timeout
	 */
	public void setActivityTimeout(short seconds) {
		activityTimeoutMSecs = seconds * 1000;
	}
	
	/**
	 * Setting this to true will make the connection use schema validation
	 * when decoding received packets.
	 */
	public void setSchemaValidation(boolean value) {
		schemaValidation = value;
	}
	
	/**
	 * Create a client side connection to the destination with the default
	 * timeout.
	 * @return Connection success
	 */
	public boolean open() {
		return open(DEFAULT_XML_REPLY_TIMEOUT_MSEC);
	}
	
	/**
	 * Create a client side connection to the remote endpoint.
	 * @param timeout The time to wait for the connection
	 * @return Connection success.
	 */
	public boolean open(long timeout) {
		// don't open if we are already open
		if (opened)
			return true;
		if (isLogRelevant(BwLogger.Severity.DEBUG))
			log(BwLogger.Severity.DEBUG, SIGNATURE, 
					new StringBuilder("Opening connection to ").append(toNormalizedString(remoteEndpoint)).toString());
		if(isSecure()) {
			if(! initSSL(true)) {
				log(BwLogger.Severity.DEBUG, SIGNATURE, "Failed to initialize SSL");
				return false;
			}
		}
		if (statsCollector != null && channel != null)
			statsRow = statsCollector.getConnectionStats(remoteEndpoint.getAddress(), channel.socket().getLocalAddress());

		if (statsRow == null) {
			log(BwLogger.Severity.DEBUG, SIGNATURE, "Stats disabled");
		}
		
		if (connect(timeout)) {
			enableTx();
	
			// open signals...
			opened = true;
		}
		
		return opened;
	}
	
	/**
	 * Closes the channel as well as shutting down the Tx and Rx resources.
	 */
	public void close() {
		if (!opened)
			return;
		
		if (isLogRelevant(BwLogger.Severity.DEBUG))
			log(BwLogger.Severity.DEBUG, SIGNATURE,
					new StringBuilder("Closing connection to ").append(toNormalizedString(remoteEndpoint)).toString());

		// internal close signals...
		opened = false;
		txEnabled = false;
		txThread.interrupt();
		
		// Unless called on the Tx thread itself, interrupts are ignored until the Tx thread has
		// actually ended.
		while (Thread.currentThread() != txThread) {
			try {
				txThread.join();
				break;
			} catch(InterruptedException e) {
				// NOOP
			}
		}
		try {
			SelectionKey key = channel.keyFor(connectionSelector);
			if (key != null)
				key.cancel();
			channel.close();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		// let's wake the Rx thread up, ensure its ready for work (or doesn't have to be woken up)
		synchronized(rxHalt) {
			connectionSelector.wakeup();
			// Sleeps while holding rxHalt. The Rx thread sets rxBusy to false just before blocking
			// on rxHalt, so the loop ends once that thread has finished any work in progress.
			while(rxBusy && Thread.currentThread() != rxThread) {
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
				}
			}
		}
		
		// general cleanup
		channel = null;
		synchronized(txQueue) {
			Iterator<TxJob> itor = txQueue.iterator();
			while(itor.hasNext()) {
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

		if(isSecure())
			cleanSSL();
	}	
	
	public boolean isUp() {
		// Up means Tx is still enabled and a keepaliveResponse arrived within the activity
		// timeout.
		if (txEnabled && ((System.currentTimeMillis() - keepaliveRxTimestamp) < activityTimeoutMSecs))
			return true;
		return false;
	}
	
	public InetSocketAddress getLocalEndpoint() {
		return (channel != null) ? (InetSocketAddress)channel.socket().getLocalSocketAddress() : null;
	}
	
	public InetSocketAddress getRemoteEndpoint() {
		return remoteEndpoint;
	}
	
	public Listener getListener() {
		return listener;
	}
	
	/**
	 * Sets the listener when the stack receives a packet and the id isn't matched to a
	 * transmit request.
	 */
	public void setListener(final Listener listener) {
		this.listener = ((listener != null) ? listener : null);
	}
	
	public XmlPacket sendAndWait(final XmlPacket packet, long timeout) {
		TxJob job = new TxJob(packet);
		requestTxAndWait(job, timeout);
		return (job.reply != null) ? job.reply : null;
	}
	
	/**
	 * Send a reply packet for the request back to the remote endpoint. The payload's remaining
	 * bytes are read in the reply's encoding, which is the request's.
	 */
	public boolean reply(XmlPacket request, ByteBuffer payload) {
		final XmlPacket packet = request.createReplyPacket();
		packet.setPayload((payload != null) ? Charset.forName(packet.getEncoding()).decode(payload).toString() : null);
		TxJob job = new TxJob(packet);
		return requestTx(job);
	}
	
	/**
	 * Send packet to the remote endpoint.
	 */
	public String send(XmlPacket packet) {
		final TxJob job = new TxJob(packet);
		// Returns the request id when the job was queued, and null when Tx is disabled.
		return (requestTx(job)) ? packet.getRequestId() : null;
	}

	/**
	 * Creates the SSL engine and its buffers and starts the handshake.
	 */
	private boolean initSSL(boolean useClientMode)
	{
		if(sslContext != null) {
			if(useClientMode) {
				sslEngine = sslContext.createSSLEngine();
			} else {
				// In server mode the engine gets the local address and port as its host hint.
				String localInterface = toNormalizedString(getLocalEndpoint().getAddress());
				sslEngine = sslContext.createSSLEngine(localInterface, getLocalEndpoint().getPort());
			}
			sslEngine.setUseClientMode(useClientMode);
			// let's make sure the network and app buffers are allocated and scoped here
			SSLSession session = sslEngine.getSession();

			try {
				// A failure to begin the handshake is only printed. The engine is still returned
				// as usable.
				sslEngine.beginHandshake();
			} catch(Exception ex) {
				ex.printStackTrace();
			}
			
			appDataIn = ByteBuffer.allocateDirect(session.getApplicationBufferSize());
			netDataIn = ByteBuffer.allocateDirect(session.getPacketBufferSize());
			// Flipping the new buffer leaves it with nothing to read (limit 0). This matches the
			// compact-read-flip cycle in rxSecure and the hasRemaining check in the Tx NEED_UNWRAP
			// step.
			netDataIn.flip();
			netDataOut = ByteBuffer.allocateDirect(session.getPacketBufferSize());
		}
		
		if(sslEngine != null)
			return true;
		else
			return false;
	}
	
	private boolean cleanSSL()
	{
		sslEngine = null;
		appDataIn = null;
		netDataIn = null;
		netDataOut = null;
		
		return true;			
	}
	
	private boolean isSecure()
	{
		if(sslContext != null)
			return true;
		else
			return false;
	}
	
	protected static void setSSLDefaultContext(SSLContext anSSLContext) {
		sslDefaultContext = anSSLContext;
	}
	
	/**
	 * Runs once from the static block. initialized is set only when the codecs, reader, selector
	 * and Rx thread were all set up.
	 */
	private static void initialize() {
		// check to see if we've been initialized
		if (initialized)
			return;

		try {
			codecs = new XmlPacketCodec[] { 
					new XmlPacketCodec(false), 
					new XmlPacketCodec(true) };

			// Create the XML receiver
			xmlReader = new TcpSimpleXmlReader(new TcpSimpleXmlReader.Listener() {
				@Override
				public void processMessage(XmlConnection conn, CharSequence message) {
					// Runs on whichever thread feeds the reader, which is the Rx thread, or the Tx
					// thread during a handshake unwrap. The decoded packet is kept in rxPacket for
					// recvPacket.
					conn.rxPacket = (conn.schemaValidation) ? codecs[ENCODING_STRICT].decode(message) : codecs[ENCODING_LAX].decode(message);
					conn.rxPacket.setEncoding(xmlReader.getLastMessageEncoding());
					conn.recvPacket();
				}
			});

			final String XSP_PREFIX = "xsp:";
			xmlReader.addDocumentRoot(new StringBuilder(XSP_PREFIX).append(XMLELEM_TOP.event.toString()).toString());
			xmlReader.addDocumentRoot(new StringBuilder(XSP_PREFIX).append(XMLELEM_TOP.eventResponse.toString()).toString());
			xmlReader.addDocumentRoot(new StringBuilder(XSP_PREFIX).append(XMLELEM_TOP.request.toString()).toString());
			xmlReader.addDocumentRoot(new StringBuilder(XSP_PREFIX).append(XMLELEM_TOP.response.toString()).toString());
			xmlReader.addDocumentRoot(new StringBuilder(XSP_PREFIX).append(XMLELEM_TOP.keepalive.toString()).toString());
			xmlReader.addDocumentRoot(new StringBuilder(XSP_PREFIX).append(XMLELEM_TOP.keepaliveResponse.toString()).toString());

			connectionSelector = Selector.open();
			rxThread = new Thread(new RxThread(), new StringBuilder(XmlConnection.class.getName()).append(":RxThread").toString());
			rxThread.setPriority(rxThread.getPriority() + 1);
			rxThread.setDaemon(true);
			rxThread.start();
			
			// set up the default SSL context from the JKS keystore
			FileInputStream jksInStream = null;
			try {
				KeyStore ks = KeyStore.getInstance("JKS");
				try {
					jksInStream = new FileInputStream(JKS_KEYSTORE_PATH);
					ks.load(jksInStream, JKS_KEYSTORE_PWD);
				} catch(IOException ex) {
					// keystore not readable, fall back to an empty one
					ks.load(null, null);
				} finally {
					try {
						if(jksInStream != null) jksInStream.close();
					} catch(IOException ex) {ex.printStackTrace();}
				}
				KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
				kmf.init(ks, JKS_KEYSTORE_PWD);
				BWX509KeyManager myKeyManager = new BWX509KeyManager((X509KeyManager)kmf.getKeyManagers()[0], "", null);
				TrustManagerFactory tmf = TrustManagerFactory.getInstance("SunX509");
				tmf.init(ks);
				sslDefaultContext = SSLContext.getInstance("TLS");
				sslDefaultContext.init(new BWX509KeyManager[]{myKeyManager}, tmf.getTrustManagers(), null);
			} catch(Exception ex) {
				// for now, just trash the default SSLContext
				sslDefaultContext = null;
			}
			
			initialized = true;
		} catch (IOException ex) {
			ex.printStackTrace();
		} catch (SAXException ex) {
			ex.printStackTrace();
		}
	}
	
	private boolean connect(long timeout) {
		boolean connected = false;
		
		synchronized (socketLock) {
			// If we are already connected, then there's no more work to be done here
			if (channel != null && channel.isConnected())
				return true;

			// Throttles reconnects after a failure. With the default 10000 ms, attempts made
			// within 10 s of a failure return false without connecting.
			if ((System.currentTimeMillis() - failedOpenTimestamp) < reconnectTimer) {
				log(BwLogger.Severity.INFO, SIGNATURE, "Too soon to try reconnect");
				return false;
			}

			try {
				channel = SocketChannel.open();
				channel.configureBlocking(false);
				channel.socket().setKeepAlive(true);
				channel.socket().setTcpNoDelay(true);
				connected = channel.connect(remoteEndpoint);
				if (statsCollector != null)
					statsRow = statsCollector.getConnectionStats(remoteEndpoint.getAddress(), channel.socket().getLocalAddress());

				// Polls the pending connect every 500 ms, so the default 30000 ms allows up to 60
				// polls.
				while (!connected && timeout > 0) {
					connected = channel.finishConnect();
					if (!connected) {
						try {
							Thread.sleep(500);
							timeout -= 500;
						} catch (InterruptedException e) {
						}
					}
				}

				if (timeout <= 0)
					throw new SocketTimeoutException();

				// Rx registration happens here, before the caller starts the Tx thread.
				if (connected) {
					enableRx();
					connected = true;
					if (statsRow != null)
						statsRow.pegAcceptedOutboundConnections();
				} else {
					if (statsRow != null)
						statsRow.pegRejectedOutboundConnections();
				}
			} catch (IOException ex) {
				try {
					// socketLock is already held by this thread; Java monitors are reentrant, so
					// this does not block.
					synchronized (socketLock) {
						if (channel != null)
							channel.close();
						channel = null;
					}
				} catch (IOException e) {
					channel = null;
				}
				// Only failures that throw start the reconnect delay.
				failedOpenTimestamp = System.currentTimeMillis();
			}
			return connected;
		}
	}
	
	private void rxNonSecure() {
		rxBytes(channel);
	}
	
	private void rxSecure() {
		int bytesRead = 0;
		SSLEngineResult result = null;
		boolean done = false;
		
		try {
			synchronized(sslFsmLock) {
				result = new SSLEngineResult(Status.OK, 
						sslEngine.getHandshakeStatus(), 
						0, 0);
				// netDataIn is kept in read mode between calls. compact keeps any partial record
				// and makes room for the read, and the flip below restores read mode.
				netDataIn.compact();
				if (channel == null) {
					throw new IOException("Channel not found");
				}
				bytesRead = channel.read(netDataIn);
				log(BwLogger.Severity.DEBUG, SIGNATURE, 
						(new StringBuilder("Read ").append(bytesRead).append(" bytes from secure socket")).toString());
				if (bytesRead == -1) {
					throw new IOException("Channel reported EOF");
				}
				netDataIn.flip();		// prepare the buffer for further processing
			}
			
			log(BwLogger.Severity.TRACE, SIGNATURE, "RxSSLFsm waking up...");
			
			// Unwrapping continues only while the engine reports OK. An underflow (partial record)
			// ends the loop and leaves the bytes in netDataIn for the next read.
			while (!done && result.getStatus() == Status.OK) {
				log(BwLogger.Severity.TRACE, SIGNATURE, 
						new StringBuilder("RxSSLFsm processing event:[").append(result.toString()).append("]").toString());
				switch(result.getHandshakeStatus()) {
					case NOT_HANDSHAKING:
					case FINISHED:
						if (netDataIn.hasRemaining()) {
							appDataIn.clear();
							result = sslEngine.unwrap(netDataIn, appDataIn);
							if (result.bytesProduced() > 0) {
								appDataIn.flip();
								log(BwLogger.Severity.TRACE, SIGNATURE, 
										new StringBuilder("  Rx SSLEngine produced ").append(appDataIn.remaining()).append(" bytes, processing.").toString());
								ByteBufferChannel byteChannel = new ByteBufferChannel(appDataIn);
								while (appDataIn.hasRemaining()) {
									rxBytes(byteChannel);
								}
							}
						} 
						else 
							done = true;
						break;
					case NEED_TASK:
					// Handshake states are left to the Tx thread, so the shared Rx thread never
					// blocks on one connection's handshake.
					case NEED_WRAP:
					case NEED_UNWRAP:
						// all of the handshake work is done on the TxThread
						// instead of putting the RxThread to sleep
						log(BwLogger.Severity.TRACE, SIGNATURE, "  Defer processing to TxThread");
						done = true;
						// wakeup the TxThread so that it can respond
						synchronized (sslFsmLock) {
							// Wakes a Tx thread parked in its NEED_UNWRAP wait, so the handshake
							// continues on that thread with the bytes just read.
							sslFsmLock.notify();
						}
						break;
					default:
						log(BwLogger.Severity.ERROR, SIGNATURE, "Unexpected SSL state");
						break;
				}							
			}
			log(BwLogger.Severity.TRACE, SIGNATURE, 
					new StringBuilder("RxSSLFsm resting...state:[").append(result.toString()).append("]").toString());
		} catch(IOException ex) {
			// Any read failure, including EOF, stops Tx, closes the channel and reports the
			// disconnect.
			txEnabled = false;
			try {
				channel.close();
			} catch (IOException e) {
			}
			rxPacket = null;
			log(BwLogger.Severity.WARN, SIGNATURE, 
					new StringBuilder("Rx error on channel to ").append(toNormalizedString(remoteEndpoint)).append("[").append(ex.getMessage()).append("]").toString());
			if (listener != null)
				listener.disconnected(this);
		}
	}
	
	private void rxBytes(final ReadableByteChannel source) {
		try {
			if (source == null) {
				throw new IOException("Channel not found");
			}
			xmlReader.handleReadable(this, source);
		} catch(IOException ex) {
			txEnabled = false;		// trip the disconnect and shutdown the TxThread
			try {
				channel.close();
			} catch (IOException e) {
			}
			log(BwLogger.Severity.WARN, SIGNATURE, 
					new StringBuilder("Rx error on channel to ").append(toNormalizedString(remoteEndpoint)).append("[").append(ex.getMessage()).append("]").toString());
			if (listener != null)
				listener.disconnected(this);
		}
	}
	
	private void recvPacket() {		
		if (isLogRelevant(BwLogger.Severity.DEBUG)) {
			log(BwLogger.Severity.DEBUG, SIGNATURE,
					new StringBuilder("Rx packet from ").append(toNormalizedString(remoteEndpoint)).toString());
			if (logger.getLogLevel() == BwLogger.Severity.TRACE)
				log(BwLogger.Severity.TRACE, SIGNATURE, XmlPacketCodec.encodeForLogging(rxPacket));
		}
		// A keepalive from the peer is answered when it asks for a reply, but only a
		// keepaliveResponse refreshes this side's activity timestamp.
		if (rxPacket.getType() == XMLELEM_TOP.keepalive) {
			if (rxPacket.isReplyExpected()) {
				TxJob reply = new TxJob(rxPacket.createReplyPacket());
				requestTx(reply);
			}
		} else if (rxPacket.getType() == XMLELEM_TOP.keepaliveResponse) {
			keepaliveRxTimestamp = System.currentTimeMillis();
		} else {
			// Message isn't a ping, so it must be a real packet
			TxJob request = null;
			
			if (rxPacket.getMsgId() != XmlPacket.MESSAGE_ID_NONE) {
				synchronized (waitingRoom) {
					// Removing the entry means a reply is handed to its request at most once.
					// Packets with no id, or an unknown id, go to the listener.
					request = waitingRoom.remove(rxPacket.getMsgId());
				}
			}
			if (request != null) {
				if (request.statsRow != null)
					request.statsRow.pegInputMessagesProcessed();
				request.setReply(rxPacket);
			} else {
				if (statsRow != null) 
					statsRow.pegInputMessagesProcessed();
				if (listener != null)
					listener.packetReceived(this, rxPacket);
			}
		}
	}
	
	private boolean requestTx(TxJob job) {
		boolean sent = false;
		
		// The offer is made under the txQueue lock, which close also holds while it drains the
		// queue, so no job slips in mid-drain. The queue is unbounded, so only a disabled Tx side
		// rejects a job.
		synchronized(txQueue) {
			if (txEnabled)
				sent = txQueue.offer(job);
		}
		if (job.statsRow != null) {
			if (sent)
				job.statsRow.pegOutputMessagesProcessed();
			// A rejection while Tx is disabled is not counted as a communication error.
			if (txEnabled && !sent)
				job.statsRow.pegOutputCommunicationErrors();
		}
		return sent;
	}
	
	private boolean requestTxAndWait(TxJob job, long timeout) {
		synchronized (waitingRoom) {
			// The job is in waitingRoom before it is queued, so a reply that arrives quickly still
			// finds it.
			waitingRoom.put(job.msgId, job);
		}
		if (requestTx(job)) {
			if (job.waitForReply(timeout) == null) {
				// timed out, so clean up the room as required
				synchronized (waitingRoom) {
					waitingRoom.remove(job.msgId);
				}
				// If the job was still queued when the wait ended, it is dropped so it is never
				// sent, and it counts as an output error.
				if (txQueue.remove(job)) {
					if (job.statsRow != null)
						job.statsRow.pegOutputCommunicationErrors();
				}
			}
		} else {
			synchronized (waitingRoom) {
				waitingRoom.remove(job.msgId);
			}
		}
		return (job.reply != null) ? true : false;
	}
	
	/**
	 * True when the logger's level compares at or above the given severity in the enum's order.
	 */
	protected final boolean isLogRelevant(BwLogger.Severity severity) {
		if (logger != null && logger.getLogLevel().compareTo(severity) >= 0)
			return true;
		return false;
	}
}

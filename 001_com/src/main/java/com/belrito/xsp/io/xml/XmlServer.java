package com.belrito.xsp.io.xml;

import com.belrito.util.BWX509KeyManager;
import com.belrito.util.inet.IPNormalization;
import com.belrito.xsp.BwLogger;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.security.KeyStore;
import java.util.Iterator;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509KeyManager;

/**
 * Accepts XML links on one endpoint and hands each to its listener as a server-side
 * XmlConnection. All servers share one selector and accept thread, as BcctServer's do.
 */
public class XmlServer
{
	public static final int     DEFAULT_BACKLOG     = 5;
	
	private static final String SIGNATURE           = "XmlServer";
	
	private static Thread	    serverThread        = null;	
	private static Selector		connectionSelector  = null; // server side selector for incoming connections
	private static Object       selectorHalt        = new Object();
			
	private ServerSocketChannel	channel             = null;
	private InetSocketAddress	endpoint            = null;
	private Listener	    	listener            = null;
    private boolean             secure              = false;
    private SSLContext          sslContext          = null;
    private String              componentName       = null;
	private BwLogger			logger              = null;
	private short               keepalivePeriod     = XmlConnection.DEFAULT_KEEPALIVE_PERIOD_SECS;
	private short               activityTimeout     = XmlConnection.DEFAULT_ACTIVITY_TIMEOUT_SECS;
	private boolean             schemaValidation    = false;
		
	public XmlServer(InetSocketAddress endpoint, Listener listener)
			throws IOException
	{
		XmlServer.initialize();
			
		if (listener == null)
		{
			throw new IOException("A listener must be provided");
		}
		
		channel = ServerSocketChannel.open();
		channel.configureBlocking(false);
		channel.socket().setReuseAddress(true);
		
		this.endpoint = endpoint;		
		this.listener = listener;
	}	
	
	private static synchronized void initialize() throws IOException
	{
		if (serverThread == null)
		{
			connectionSelector = Selector.open();

			serverThread = new Thread(new ServerThread(), SIGNATURE + ":" + "serverThread");
			serverThread.setDaemon(true);
			serverThread.start();
		}
	}
	
	/**
	 * Accepted links use TLS, with the key of XmlConnection's keystore for the named component.
	 */
    public void setSecure(String componentName)
    {
        this.secure = true;
        this.componentName = componentName;
    }
    
    /**
     * @param seconds keepalive period of the accepted links
     */
    public void setKeepalivePeriod(short seconds)
    {
        this.keepalivePeriod = seconds;
    }
    
    /**
     * @param seconds time without any data after which an accepted link is declared down
     */
    public void setActivityTimeout(short seconds)
    {
        this.activityTimeout = seconds;
    }
    
    public void setSchemaValidation(boolean value)
    {
        this.schemaValidation = value;
    }
	
	public void enable() throws IOException
	{
		if(isLogRelevant(BwLogger.Severity.DEBUG))
		    logger.log(BwLogger.Severity.DEBUG, SIGNATURE, "Enabling server on " + IPNormalization.toNormalizedString(endpoint));
				
		if (this.secure)
        {
            FileInputStream jksInStream = null;
            
            try
            {
                KeyStore ks = KeyStore.getInstance("JKS");
        
                try
                {
                    jksInStream = new FileInputStream(XmlConnection.JKS_KEYSTORE_PATH);
                    ks.load(jksInStream, XmlConnection.JKS_KEYSTORE_PWD);
                }
                catch (IOException e)
                {
                    ks.load(null, null); //Fall back to an empty key store
                }
                finally
                {
                    if(jksInStream != null)
                        jksInStream.close();
                }
                
                KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
                kmf.init(ks, XmlConnection.JKS_KEYSTORE_PWD);
                BWX509KeyManager myKeyManager = new BWX509KeyManager((X509KeyManager)kmf.getKeyManagers()[0], componentName, logger);
                TrustManagerFactory tmf = TrustManagerFactory.getInstance("SunX509");
                tmf.init(ks);
                sslContext = SSLContext.getInstance("TLS");
                sslContext.init(new BWX509KeyManager[] {myKeyManager}, tmf.getTrustManagers(), null);
            }
            catch(Exception e)
            {
                sslContext = null;
                throw new SSLException("Failed to create SSLContext.");
            }
        }
		
		channel.socket().bind(endpoint, DEFAULT_BACKLOG);
		
		synchronized (selectorHalt)
		{
			connectionSelector.wakeup();
			channel.register(connectionSelector, SelectionKey.OP_ACCEPT, this);
		}
	}
	
	public void shutdown()
	{   
		if(isLogRelevant(BwLogger.Severity.DEBUG))
		    logger.log(BwLogger.Severity.DEBUG, SIGNATURE, "Shutting down server on " + IPNormalization.toNormalizedString(endpoint));
				
		try //close the channel immediately
		{
			SelectionKey key = channel.keyFor(connectionSelector);
			if (key != null) 
				key.cancel(); //drop the registration of this server channel with its selector
			channel.close();
		}
		catch (IOException e)
		{
			if (logger != null) logger.log(BwLogger.Severity.DEBUG, SIGNATURE, "Problem closing channel: " + e.getMessage());
		}
		
		connectionSelector.wakeup();
	}
	
	public void setLogger(BwLogger logger)
	{
		this.logger = logger;
	}
	
	private void handleIncoming()
	{
		if(isLogRelevant(BwLogger.Severity.DEBUG))
		    logger.log(BwLogger.Severity.DEBUG, SIGNATURE, "Detected incoming connection on " + IPNormalization.toNormalizedString(endpoint));
				
		SocketChannel incoming = null;
		try
		{
			incoming = channel.accept();
			if (incoming == null)
				return;
			InetAddress remote = incoming.socket().getInetAddress();
			InetAddress local = incoming.socket().getLocalAddress();

			if (listener.allows(remote, local) == 0)
			{
				XmlConnection connection = new XmlConnection(incoming, this.sslContext, keepalivePeriod, activityTimeout);
				connection.setLogger(logger);
				connection.setSchemaValidation(schemaValidation);
				listener.connected(connection);
				
				if (connection.getListener() != null)
				{
					if (connection.statsRow != null)
						connection.statsRow.pegAcceptedInboundConnections();
					connection.enableRx();
				}
				else
				{
					connection.close(); //Swiftly remove the connection
					if (logger != null) logger.log(BwLogger.Severity.INFO, SIGNATURE, "Discarded incoming connection, no interest shown.");					
				}
			}
			else
			{
				incoming.close();
				XmlStats.PerConnection statsRow = (XmlConnection.statsCollector != null)
					? XmlConnection.statsCollector.getConnectionStats(remote, local) : null;
				if (statsRow != null)
					statsRow.pegRejectedInboundConnections();
				if (logger != null) logger.log(BwLogger.Severity.INFO, SIGNATURE, "Refused incoming connection.");
			}
		}
		catch (ClosedChannelException e1)
		{
			//do nothing
		}
		catch (IOException | RuntimeException e2)
		{
			if (logger != null) logger.log(BwLogger.Severity.INFO, SIGNATURE, "Not able to complete connection establishment: " + e2.getMessage());
			try
			{
				if (incoming != null)
					incoming.close();
			}
			catch (IOException e3)
			{
				//ignore
			}
		}
	}
	
	public interface Listener
	{
		/**
		 * @return 0 when a link from src to dest is allowed
		 */
		public byte allows(InetAddress src, InetAddress dest);
		
		public void connected(XmlConnection connection);
	}
	
	private static class ServerThread implements Runnable
	{
		public void run()
		{
			Iterator<SelectionKey>	readyKeyIterator;
			SelectionKey			readyKey;
			XmlServer				owner;

			try
			{			
				while (true)
				{	
					//wait while a channel is being registered
					synchronized (selectorHalt) { }
										
					if (XmlServer.connectionSelector.select() > 0)
					{
						readyKeyIterator = XmlServer.connectionSelector.selectedKeys().iterator();
						
						while (readyKeyIterator.hasNext())
						{
							readyKey = readyKeyIterator.next();
							readyKeyIterator.remove();
							
							if (readyKey.isValid()) //channel and selector registered?
							{
								try { //protect from asynchronous channel close
									owner = (XmlServer)readyKey.attachment();
									if (readyKey.isAcceptable())
									{
										owner.handleIncoming();
									}
								}
								catch (CancelledKeyException e)
								{
						        	//swallow 
								}
							}
						}
					}
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			finally
			{
				synchronized (XmlServer.class)
				{
					serverThread = null; //allow a new server thread to be started
				}
			}
		}
	}
	
	protected final boolean isLogRelevant(BwLogger.Severity severity)
	{
		return logger != null && logger.getLogLevel().compareTo(severity) >= 0;
	}
}

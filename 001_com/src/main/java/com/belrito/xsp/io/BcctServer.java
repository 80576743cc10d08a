package com.belrito.xsp.io;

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
 * <p>Title: BcctServer.java</p>
 *
 * <p>Description: Implements the Bcct connection server role</p>
 * 
 * <p>Example: Listen for incoming connections on port 9999</p>
 * 
 * <pre>
 * void listenForIncomingOnPort9999() throws IOException, UnknownHostException
 * {
 * 		BcctServer server = new BcctServer(new InetSocketAddress(Inet4Address.getByName("203.0.113.10"), 9999), new SimpleListener());
 * 
 * 		server.enable();
 * }
 * </pre>
 *
 */
public class BcctServer
{
	public static final int     DEFAULT_BACKLOG     = 5;
	
	private static final String SIGNATURE           = "BcctServer";
	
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
			
		
	/**
	 * Creates the server object. Global static resources will be initialized
	 * if this is the first time at least one BcctServer object is created.
	 * 
	 * @param endpoint Listener socket address
	 * @param   listener Service interface provider 
	 * @throws	IOException Incomplete requirements or initialization error
	 */
	public BcctServer(InetSocketAddress endpoint, Listener listener)
			throws IOException
	{
		BcctServer.initialize();
			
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
     * Enables the SSL feature on the listening channels for this server.
     */
    public void setSecure()
    {
        this.secure = true;
    }
    
	
    /**
     * Enables the SSL feature on the listening channels for this server.
     * 
     * @param componentName The server component name needed for the 
     * X509KeyManger
     */
    public void setSecure(String componentName)
    {
        this.secure = true;
        this.componentName = componentName;
    }
    
	
	/**
	 * Deploys the server endpoint for external connections. This method should
	 * be called before the first connection is expected.
	 * 
	 * @throws IOException
	 */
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
                    //Load the Java Key Store
                    jksInStream = new FileInputStream("/var/broadworks/ssl/keystore/bwKeystore");
                    ks.load(jksInStream, BcctConnection.JKS_KEYSTORE_PWD);
                }
                catch (IOException e)
                {
                    ks.load(null, null); //Fall back to an empty key store
                }
                finally
                {
                    try
                    {
                        if(jksInStream != null)
                            jksInStream.close();
                    }
                    catch(IOException e)
                    {
                        e.printStackTrace();
                    }
                }
                
                KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
                
                kmf.init(ks, BcctConnection.JKS_KEYSTORE_PWD);
                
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
	
	
	/**
	 * Undeploys the server endpoint for external connections. No additional
	 * connections can be accepted by this server afterwards.
	 */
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
			if (logger != null) logger.log(BwLogger.Severity.DEBUG, SIGNATURE, "Problem closing channel, see exceptions.");
			e.printStackTrace();
		}
		
		connectionSelector.wakeup();
	}
	
	
	/**
	 * Sets the optional logger object for logging
	 * 
	 * @param   logger Logging service interface provider
	 */
	public void setLogger(BwLogger logger)
	{
		this.logger = logger;
	}
	
	
	/**
	 * When the server-side listening endpoint detects a connection request,
	 * and the connection request is allowed by the listener object's access
	 * control criteria, a connection object will be instantiated and handed
	 * to the listener. If the listener does not set a listener on the
	 * connection, the connection is closed again.
	 */
	private void handleIncoming()
	{
		if(isLogRelevant(BwLogger.Severity.DEBUG))
		    logger.log(BwLogger.Severity.DEBUG, SIGNATURE, "Detected incoming connection on " + IPNormalization.toNormalizedString(endpoint));
				
		SocketChannel incoming = null;
		try
		{
			incoming = channel.accept();
			if (incoming == null)
				return; //peer went away before the connection was accepted

			if (listener.allows(incoming.socket().getInetAddress(), incoming.socket().getLocalAddress()) == 0)
			{
				BcctConnection connection = new BcctConnection(incoming, this.sslContext);
				connection.setLogger(logger);
				listener.connected(connection);
				
				if (connection.getListener() != null)
				{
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
				if (logger != null) logger.log(BwLogger.Severity.INFO, SIGNATURE, "Refused incoming connection.");
			}
		}
		catch (ClosedChannelException e1)
		{
			//do nothing
		}
		catch (IOException e2)
		{
			if (logger != null) logger.log(BwLogger.Severity.INFO, SIGNATURE, "Not able to complete connection establishment: " + e2.getMessage());
			closeQuietly(incoming);
		}
		catch (RuntimeException e3)
		{
			closeQuietly(incoming);
			throw e3;
		}
	}
	
	
	private static void closeQuietly(SocketChannel ch)
	{
		if (ch == null)
			return;
		try
		{
			ch.close();
		}
		catch (IOException e)
		{
			//ignore
		}
	}
	
	
	public interface Listener
	{
		/**
		 * A callback method that is invoked when a new BCCT connection
		 * request arrives. The server can reject this incoming BCCT connection.
		 * 
		 * @param src A reference to the initiating endpoint
		 * @param dest A reference to the listener endpoint
		 * @return 0 if the connection should be allowed, an error code otherwise
		 */
		public byte allows(InetAddress src, InetAddress dest);
		
		
		/**
		 * A callback method that is invoked when a new BCCT connection
		 * is established. The implementation should set a listener on the
		 * connection, otherwise the connection is closed.
		 * 
		 * @param connection The connection that was established
		 */
		public void connected(BcctConnection connection);
	}
	
	
	private static class ServerThread implements Runnable
	{
		public void run()
		{
			Iterator<SelectionKey>	readyKeyIterator;
			SelectionKey			readyKey;
			BcctServer				owner;

			try
			{			
				while (true)
				{	
					//wait while a channel is being registered
					synchronized (selectorHalt) { }
										
					if (BcctServer.connectionSelector.select() > 0)
					{
						readyKeyIterator = BcctServer.connectionSelector.selectedKeys().iterator();
						
						while (readyKeyIterator.hasNext())
						{
							readyKey = readyKeyIterator.next();
							readyKeyIterator.remove();
							
							if (readyKey.isValid()) //channel and selector registered?
							{
								try { //protect from asynchronous channel close
									owner = (BcctServer)readyKey.attachment();
			
									//handle incoming connection
									if (readyKey.isAcceptable())
									{
										owner.handleIncoming();
									}
								}
								catch (CancelledKeyException e)
								{
						        	//swallow 
								}
								catch (RuntimeException e)
								{
									e.printStackTrace();
								}
							}
						}
					}
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
				return;
			}
			finally
			{
				synchronized (BcctServer.class)
				{
					serverThread = null; //allow a new server thread to be started
				}
			}
		}
	}
	
	protected final boolean isLogRelevant(BwLogger.Severity severity)
	{
		if (logger!=null && logger.getLogLevel().compareTo(severity)>=0)
		    return true;
		else
		    return false;
	}
}

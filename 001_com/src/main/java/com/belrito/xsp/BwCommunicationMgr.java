package com.belrito.xsp;

import com.belrito.util.Base64;
import com.belrito.util.inet.IPNormalization;
import com.belrito.xsp.auth.WasUtility;
import com.belrito.xsp.cache.BwCacheMgr;
import com.belrito.xsp.io.BcctConnection;
import com.belrito.xsp.io.BcctConstants;
import com.belrito.xsp.io.BcctDefaultConnectionListener;
import com.belrito.xsp.io.BcctPacket;
import com.belrito.xsp.io.BwCommonCommStatsTable;
import com.belrito.xsp.io.BwHttpOverallRequestsTable;
import com.belrito.xsp.io.BwHttpOverallResponsesTable;
import com.belrito.xsp.io.BwHttpWebAppRequestsTable;
import com.belrito.xsp.io.BwHttpWebAppResponsesTable;
import com.belrito.xsp.locapi.GetAllHostingNeNodeAddressesRequest;
import com.belrito.xsp.locapi.GetAllHostingNeNodeAddressesResponse;
import com.belrito.xsp.locapi.GetServingASRequest;
import com.belrito.xsp.locapi.GetServingASResponse;
import com.belrito.xsp.locapi.UserLocationRequest;
import com.belrito.xsp.locapi.UserLocationResponse;
import com.belrito.xsp.logging.LogAlarmInterface;
import com.belrito.xsp.logging.LogManager;
import com.belrito.xsp.ocic.ConnectionRegistrationRequest;
import com.belrito.xsp.ocic.ConnectionRegistrationResponse;
import com.belrito.xsp.ocip.AuthenticationVerifyRequest14sp8;
import com.belrito.xsp.ocip.AuthenticationVerifyResponse14sp8;
import com.belrito.xsp.ocip.ExternalAuthenticationAuthorizeTokenRequest;
import com.belrito.xsp.ocip.ExternalAuthenticationAuthorizeTokenResponse;
import com.belrito.xsp.ocip.UserGetLoginInfoRequest;
import com.belrito.xsp.ocip.UserGetLoginInfoResponse;
import com.belrito.xsp.performance.BasePerformanceManager;
import com.belrito.xsp.performance.Counter;
import com.belrito.xsp.performance.GaugeRequestListener;
import com.belrito.xsp.performance.PerformanceManager;
import com.belrito.xsp.smap.Alarm;
import com.belrito.xsp.smap.AlarmState;
import com.belrito.xsp.smap.Component;
import com.belrito.xsp.smap.Notification;
import com.belrito.xsp.smap.Severity;
import com.belrito.xsp.smap.SubComponent;
import com.belrito.xsp.smap.client.SmapClient;

import java.io.BufferedReader;
import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.StringTokenizer;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.ServletContext;

/**
 * BwCommunicationMgr provides communication support to applications
 * using BroadWorks Platform via HTTP.
 * 
 * <p> Applications can communicate with BroadWorks by using OCI
 * (Open Client Interface), a protocol specifically developed for 
 * this purpose.
 * 
 * <p> There is a single BwCommunicationMgr instance per application 
 *  that is managed by calling initialize() and shutdown() methods,
 *  both of which should be called from within Servlet.init() and
 *  Servlet.destroy() respectively when using a Servlet Container. 
 */
public class BwCommunicationMgr {
    
    /** 
     * Manager attribute name used to retrieve
     * the instance via  ServletContext.getAttribute(String name).
     */
    public static final String BW_COMMUNICATION_MGR_KEY = "com.belrito.xsp.BwCommunicationMgr";
    
    /** @exclude */
    public static final String BW_COMMUNICATION_MGR_INPUT_CHANNEL_NAME = "BWCommunicationManager";
    
    private static final String SIGNATURE = "BwCommunicationMgr";
    
    private static final long USER_CLEANUP_PERIOD_MSECS = 60*60*1000; // 1 hour
    
    private static final String MOD_STATUS_SERVER_ADDRESS = "http://127.0.0.1";
    private static final String MOD_STATUS_SERVER_PORT = "80";
    private static final String SSOTOKEN_SEP = "_";
    private static final String SSOTOKEN_ENCODING = "UTF-8";
    private static final long DEFAULT_SSOTOKEN_LIFETIME_MSEC = 60*1000;
    
    private static final String MOD_STATUS_ACCESSES = "Total Accesses";
    private static final String MOD_STATUS_KBYTES = "Total kBytes";
    private static final String MOD_STATUS_UPTIME = "Uptime";
    private static final String MOD_STATUS_REQ_PER_SEC = "ReqPerSec";
    private static final String MOD_STATUS_BYTES_PER_SEC = "BytesPerSec";
    private static final String MOD_STATUS_BYTES_PER_REQ = "BytesPerReq";
    private static final String MOD_STATUS_BUSY = "BusyWorkers";
    private static final String MOD_STATUS_IDLE = "IdleWorkers";
    private static final String MOD_STATUS_SUFFIX = ": ";
    
    // Non-Public (Internal or Legacy) members
    
    /*
     * Configuration objects
     */
    
    /** @exclude */
    protected BwInternalLogger logger = new BwInternalLogger(BwLogger.Severity.ERROR);
    /** @exclude */
    Configuration config = new Configuration();
    
    /*
     * BC-CT connection objects
     */
    private boolean initialized = false;
    private Map<InetSocketAddress, BcctConnection> backendConnections = new HashMap<InetSocketAddress, BcctConnection>();
    private Map<InetAddress, InetAddress> asClusterMap = new ConcurrentHashMap<InetAddress, InetAddress>();
    private Object backendConnectionsMutex = new Object();

    /*
     * Stats and statistics and scoreboard 
     */
    private static SmapClient smapClient = null;
    private static BwWebContainerStats stats = null;
    private TransactionCounter globalTransactionCounter = new TransactionCounter();
    private ConcurrentHashMap<String,TransactionCounter> userTransactionCounters = new ConcurrentHashMap<String,TransactionCounter>();
    private long lastCleanupTime = System.currentTimeMillis();
    
    private static Pattern xmlEncodingRegexp = Pattern.compile( "^<\\?xml.*\\s+encoding=\"([A-Za-z]([A-Za-z0-9\\._]|-)*)\"", Pattern.DOTALL );
    private static final byte[] XMLDECL_END = new byte[] { '?', '>' };
    
    /*
     * Protocol-level objects
     */    
    private Object protocolListenersMutex = new Object();
    
    private MessageListener serverListener = new MessageListener();
    private OCIPServerListener ocipListener = null;
    private OCICServerListener ocicListener = null;
    private PersistentConnectionsEngine xsPersistentConnectionsEngine = null;
    private WasUtility wasUtility = null;
    
    private static final CharBuffer routeAdvanceBuffer = CharBuffer.wrap("oci:RouteAdvanceResponse");
    //
    // The following methods are to be used by end user
    //
    
    /**
     * Generates authentication token that is valid to pass it to another application 
     * through URL to provide SSO (Single Sign-on) functionality.
     * 
     * <p> Note that this method performs OCI-P authentication message exchange in order
     * to confirm the user being logged in, so it comes at a cost.
     * 
     * @param principal a successfully authenticated principal.
     * @return A valid token for use with validateAuthenticationToken().
     * @see #validateAuthenticationToken(String)
     */
    public String getAuthenticationToken(Principal principal) {
    	BwPrincipal internalPrincipal = (BwPrincipal)principal;
    	ExternalAuthenticationAuthorizeTokenRequest req = null;
        ExternalAuthenticationAuthorizeTokenResponse resp = null;
        BcctConnection connection = null;
        ByteBuffer bytes = null;
        StringBuilder tokenBuilder = new StringBuilder();
        byte[] tokenBytes = null;
        String token = null;
        SSOType type = SSOType.sso1;
        
        if(principal == null) return null;
 
        // Get or select the server to use for authentication and session creation.
        if(internalPrincipal.getKnownPSAddress() != null) {
            connection = getPSConnection( internalPrincipal.getKnownPSAddress() );
        }       
        if(connection == null) {
        	connection = getPSConnection(internalPrincipal, false, null);
        }
        if(connection == null) {
            logger.log(BwLogger.Severity.WARN,SIGNATURE,"No usable OCI-P authenticator for " + principal.getName());
            return null;
        }
        // Get a token      
        if(type.equals(SSOType.sso0)){
        	// start formatting the token
        	tokenBuilder.append( SSOType.sso0 );
        	tokenBuilder.append( SSOTOKEN_SEP ).append( UUID.randomUUID().toString() );
        	tokenBuilder.append( SSOTOKEN_SEP ).append( connection.getRemoteEndpoint().getAddress().getHostAddress() );
        	tokenBuilder.append( SSOTOKEN_SEP ).append( System.currentTimeMillis() );
        	tokenBuilder.append( SSOTOKEN_SEP ).append( principal.getName() );
        } else if(type.equals(SSOType.sso1)){
        	// start formatting the token
        	tokenBuilder.append( SSOType.sso1 );
        	tokenBuilder.append( SSOTOKEN_SEP ).append( UUID.randomUUID().toString() );
        	tokenBuilder.append( SSOTOKEN_SEP ).append( connection.getRemoteEndpoint().getAddress().getHostAddress() );  
        	tokenBuilder.append( SSOTOKEN_SEP ).append( principal.getName() );
        }
        internalPrincipal.setKnownPSAddress( connection.getRemoteEndpoint() );
        internalPrincipal.setKnownLocalAddress( connection.getLocalEndpoint() );
        
        stats.bwWebContainerSSOTokenCreated.increment();
        try {
            tokenBytes = tokenBuilder.toString().getBytes(SSOTOKEN_ENCODING);
            if(tokenBytes != null) {
                // encode the token
                token = Base64.encodeBytes(tokenBytes, false);
            }
            // Generate the OCI-P message
            if(type.equals(SSOType.sso1)){
            	req = new ExternalAuthenticationAuthorizeTokenRequest(internalPrincipal.getName(), token);
                bytes = req.encode(SSOTOKEN_ENCODING);
                if(bytes == null) {
                    throw new Exception("Failed to encode OCI-P ExtAuthToken message");
                }
                // Trace it if needed
                if(logger.isInfo()) {
                    logger.log(BwLogger.Severity.INFO,SIGNATURE, "Storing SSO token for " + principal.getName() + logger.newline + req.toXml(SSOTOKEN_ENCODING)); 
                }
                // Send it
                bytes = sendOCIPMessage(internalPrincipal, bytes);
                // Decode result
                resp = ExternalAuthenticationAuthorizeTokenResponse.decode(bytes);
                if(resp == null) {
                    throw new IOException("No response from OCI-P server.");
                }
                if(resp.isError()){
                	throw new Exception("Error reported by OCI-P server.");
                }
                if(logger.isInfo()) {
                    logger.log(BwLogger.Severity.INFO,SIGNATURE,"Token successfully stored" + logger.newline + new String(bytes.array()));
                }
            }
        } catch (UnsupportedEncodingException ex) {
            logger.log(BwLogger.Severity.ERROR,SIGNATURE,"Internal token generation error: " + ex.getMessage());
            token = null;
        } catch (Exception ex) {
            logger.log(BwLogger.Severity.ERROR,SIGNATURE,"Failed to generate token : " + ex.getMessage() + ((bytes!=null)?(logger.newline + new String(bytes.array())):(""))); 
            token = null;
        }   
        return token;
    }
    
    /**
     * Validates authentication token to create a valid Principal.
     *
     * Internally the method uses OCI-P authentication and assumes 
     * the user being logged in.
     *
     * @param token valid authentication token.
     * @return a valid Principal if token is valid, null othewise.
     * @see #getAuthenticationToken(Principal)
     */
    public Principal validateAuthenticationToken(String token) {
        return validateAuthenticationToken(token, null);
    }
    
    /**
     * Validates authentication token to create a valid Principal.
     * 
     * This method checks that the specified sourceAddress is trusted (if not null), and
     * that the token contains a name with proper format. Then it asks BroadWorks
     * to confirm the user and returns null if this fails.
     * 
     * @param token valid authentication token.
     * @param sourceAddress source address of the token, null for no check to be performed.
     * @return  a valid Principal if token is valid, null othewise.
     * @see #getAuthenticationToken(Principal)
     */
    @SuppressWarnings({ "unused" })
    protected Principal validateAuthenticationToken(String token, String sourceAddress){
        StringTokenizer tokenizer = null;
        byte[] tokenBytes = null;
        String tokenClear = null;
        SSOType type = null;
        BwPrincipal principal = null;
        String errorMsg = null;

        int port = config.useSecureConnections ? config.asClusterOCIPSecurePort : config.asClusterOCIPPort;
        
        try {
            // decoding and tokenizing
            tokenBytes = Base64.decode(token);
            if(tokenBytes == null) {
                throw new Exception("token is not Base64 encoded");
            }
            tokenClear = new String( tokenBytes, SSOTOKEN_ENCODING );
            tokenizer = new StringTokenizer( tokenClear, SSOTOKEN_SEP );
            //parsing the token...
        	type = SSOType.valueOf(tokenizer.nextToken());
        	switch (type) {
				case sso0:
					// format ::= random_fingerprint, ID (UUID string), IP address (string format), timestamp (long), userid (string)
					@SuppressWarnings("unused")
	                // we do not validate/track the token uuid randomness as this validation is supposed to be performed by the application
					UUID fingerprint = UUID.fromString(tokenizer.nextToken());
					String ip = tokenizer.nextToken();
					long timestamp = Long.valueOf(tokenizer.nextToken());
					String name =  tokenizer.nextToken();
					if(tokenizer.hasMoreTokens()){ name += tokenizer.nextToken(""); }
					
					// checking the token has not expired
					if(System.currentTimeMillis() > timestamp + DEFAULT_SSOTOKEN_LIFETIME_MSEC){ throw new Exception("expired " + (System.currentTimeMillis() - (timestamp + DEFAULT_SSOTOKEN_LIFETIME_MSEC)) + " ago."); }
					
					// checking if the source is trusted
					if(sourceAddress != null && !isTrustedHost(sourceAddress)){ throw new Exception("source not trusted: " + sourceAddress); }
					
					// Generate user principal by having BroadWorks confirm the token
					principal = new BwPrincipal(name, (Map)null);
			        principal.setKnownPSAddress( new InetSocketAddress(ip, port));
			        principal = authenticateUserWithOCIP(principal, token, true);
			        if(principal == null) { errorMsg = "OCIP authentication failed"; } 
		            
		            break;
		        case sso1:
		        	// format ::= random_fingerprint, ID (UUID string), IP address (string format), userid (string)
					@SuppressWarnings("unused")
	                // we do not validate/track the token uuid randomness as this validation is supposed to be performed by the application
					UUID fingerprint2 = UUID.fromString(tokenizer.nextToken());
					String ip2 = tokenizer.nextToken();
					String name2 =  tokenizer.nextToken();
					if(tokenizer.hasMoreTokens()){ name2 += tokenizer.nextToken(""); }
					// checking if the source is trusted
					if(sourceAddress != null && !isTrustedHost(sourceAddress)){ throw new Exception("source not trusted: " + sourceAddress); }
		            principal = new BwPrincipal(name2, (Map)null);
		            principal.setKnownPSAddress( new InetSocketAddress(ip2, port));
		            // Authenticate
		            principal = authenticateUserWithOCIP(principal, token, true);
		            if(principal == null) { errorMsg = "OCIP authentication failed"; }
		            
		            break;
				default:
					errorMsg = "unsupported type (" + type + ")";
					
					break;
			}
        } catch (NoSuchElementException ex) {
            errorMsg = "incomplete token";
        } catch (IllegalArgumentException ex) {
        	if (type==null){
        		errorMsg = "unknown type: " + ex.getMessage();
        	} else {
        		errorMsg = "invalid token";
        	}
        } catch (UnsupportedEncodingException ex) {
        	errorMsg = "internal error: " + ex.getMessage();
        } catch (Exception ex) {
        	errorMsg = ex.getMessage();
        }
        if(principal == null) {
            stats.bwWebContainerSSOTokenRejected.increment();
            logger.log(BwLogger.Severity.ERROR,SIGNATURE,"Rejecting SSO Token, " + errorMsg);
        } else {
            stats.bwWebContainerSSOTokenValidated.increment();
        }
        
        return principal;
    }
    
    /**
     * Generate a secured login token to store authenticated user.
     * 
     * @param principal an authenticated Principal.
     * @param data custom data to be included in the token generated.
     * @return a secured login token.
     * @see #validateLoginToken(String)
     */
    public static String generateLoginToken(Principal principal, Object data) {
        return LoginTokenUtility.generateLoginToken(principal,data);
    }
    
    /**
     * Validate a secured login token.
     * 
     * @param token login token.
     * @return the stored login information and data or null if token is invalid.
     * @see #generateLoginToken(Principal,Object)
     */
    public static LoginToken validateLoginToken(String token) {
        return LoginTokenUtility.validateLoginToken(token);
    }
    
    // 
    // The following methods are to be used by resource adapter
    //
    
    /**
     * Retrieves an instance of BwCommunicationMgr for the application. 
     * 
     * @return the BwCommunicationMgr instance.
     * @see #initialize()
     * @see #shutdown()
     */
    public static BwCommunicationMgr getInstance() {
        return new BwCommunicationMgr();
    }
    
    /**
     * Sets the logger engine for Multiplexer messaging and other components.
     * 
     * @param logger the logger instance to be used internally.
     * @param threshold the maximum level of details to be captured.
     * @see BwLogger     
     */
    public void setLogEngine(BwLogger logger, BwLogger.Severity threshold) {
        this.logger.setExternalLogger(logger);
        // propagates associated caches
        if (this.cache != null){
			Collection<BwCacheMgr> caches = this.cache.values();
			for (BwCacheMgr entry : caches) {
				entry.setExternalLogger(logger);
		    }
        }
    }

    /** 
     * Allows to load manualy the named configuration option. 
     * 
     * <p> Loading configuration manualy must be done before initialize() but after getInstance() 
     * <p> Values set using setConfiguration take precedence over values set via the configuration file.
     * @param name the name of the configuration option without the <b>xsp.</b> prefix.
     * @param value the string value to load.
     * @see #initialize()
     */
    public void setConfiguration(String name, String value) { 
        this.config.setOption(name, value);
    }
    
    /** 
     * Returns the named configuration option. 
     * @param name the name of the configuration option without the <b>xsp.</b> prefix.
     * @return the configuration option value as a <CODE>String</CODE> object. 
     */
     public String getConfiguration(String name) {
 	    return this.config.getOption(name);
     }

    
    /** 
     * Loads the configuration from the custom file File object. 
     * If both this method and setConfiguration are called configuration will be overriden, values set using setConfiguration take precedence.
     * This method must be called before initialize but after getInstance.
     * @param file containing the configuration to load in Properties format.
     * @see #initialize()
     */
    public void setConfiguration(File file) {
        this.config.loadCustomFile(file.getAbsolutePath());
    }
    
    /**
     * Initializes the configuration and starts background threads 
     * based on the configuration, without a Servlet Context.
     * 
     * <p> This method must be called before calling any method.
     * 
     * @see #initialize(ServletContext)
     * @see #shutdown()
     */
    public void initialize() {
    	this.initialize(null);
    }

    /**
     * Initializes the configuration and starts background threads 
     * based on the configuration.
     * 
     * <p> This method must be called before calling any method.
     * 
     * <p> When using a Servlet Container, call this method within your 
     * Servlet.init() method. Passing the ServletContext allows to
     * get a cache, a signed JAR manager and to look up properties
     * through JNDI.
     * 
     * @param context Servlet Context or null.
     * @see #shutdown()
     * @see #getCache(String,com.belrito.xsp.cache.BwCacheMgr.BwCacheConfig)
     * @see #getProperty(String)
     */
    public void initialize(ServletContext context) {

        logger.log( BwLogger.Severity.INFO, SIGNATURE, "Initializing..." );
        
        config.validateOptions();
        
        if(config.internalLogLevel != null) {
            this.logger.setLogLevel(BwLogger.Severity.valueOf(config.internalLogLevel));
        }
        
        logger.log( BwLogger.Severity.INFO, SIGNATURE, config.toString() );

        if (!PerformanceManager.isInitialized()) {
            PerformanceManager.init(new BasePerformanceManager());
        }

        if (smapClient == null && config.runningOnBroadWorks) {
            smapClient = SmapClient.getSmapClient();
        }
        if (smapClient != null) {
            // raise or clear an SMAP alarm when the log queue limit is reached, for the log
            // manager of each web application (the SMAP client is shared by all of them)
            LogManager.getLogManager().setAlarmInterface(new LogAlarmInterface() {
                @Override
                public void clearQueueFullAlarm(String logConfigFilePath, int queueSizeLimit) {
                    Alarm alarm = createQueueFullAlarm(AlarmState.OFF, logConfigFilePath, queueSizeLimit);
                    smapClient.sendNotification(alarm);
                }

                @Override
                public void raiseQueueFullAlarm(String logConfigFilePath, int queueSizeLimit) {
                    Alarm alarm = createQueueFullAlarm(AlarmState.ON, logConfigFilePath, queueSizeLimit);
                    smapClient.sendNotification(alarm);
                }

                private Alarm createQueueFullAlarm(AlarmState alarmState, String logConfigFilePath, int queueSizeLimit) {
                    Vector<String> pParam = new Vector<String>(2);
                    pParam.add(Integer.toString(queueSizeLimit));
                    pParam.add(logConfigFilePath);
                    Alarm alarm = new Alarm("bwLogQueueSizeLimitReached", alarmState, Severity.HIGH,
                            Component.UNINITIALIZED, SubComponent.LOGGING);
                    alarm.setProblemParameter(pParam);
                    alarm.setRecommendationParameter(null);
                    return alarm;
                }
            });
        }

        if (stats == null) {
            stats = new BwWebContainerStats();
        }
       
        /* start the threads */
        if (config.ocicUsePersistentConnections && 
                ((config.integrationMode == Configuration.IntegrationMode.NS) || config.ocicAllowedInAsMode) ) {
            logger.log(BwLogger.Severity.INFO, SIGNATURE, "Using persistent connections");
            // connect to each known XS
            this.xsPersistentConnectionsEngine = new PersistentConnectionsEngine();
            this.xsPersistentConnectionsEngine.start();
        }

        
        this.context = context;
        this.initialized = true;
        logger.log( BwLogger.Severity.INFO, SIGNATURE, "Initialized" );
        
        // Create Web Authentication utility
        if(config.webAuthenticationServerEnable) {
            wasUtility = new WasUtility(config.webAuthenticationServerUrl, 
                    config.webAuthenticationServerTimeoutMsecs,
                    config.webAuthenticationServerSupportsBasicCredentials);
        }
        
    }
    
    /**
     * Retrieves the signed JAR manager.
     * 
     * @return the signed JAR manager or null if not in a Servlet environment.
     */
    public synchronized BwSignedJarMgr getSignedJarMgr() {
    	if( context != null && this.signedJarMgr == null ) {
    	    this.signedJarMgr = new BwSignedJarMgr( this );
    	}
    	return this.signedJarMgr;
    }

    /**
     * Retrieves the named cache manager handled based on the configuration.
     * 
     * @param cacheName the name of the cache manager object.
     * @param config the cache manager configuration, may be null.
     * @return the cache manager handle or null if not in a Servlet environment.
     */
    public synchronized BwCacheMgr getCache(String cacheName, BwCacheMgr.BwCacheConfig config) {
    	BwCacheMgr mgr = null;
    	if( cacheName != null && this.context != null ) {
    		if(this.cache == null ) {
        		this.cache = new HashMap<String,BwCacheMgr>();
        	}
    		mgr = this.cache.get(cacheName);
    		if( mgr == null ) {
        		mgr = new BwCacheMgr(this.context, config);
        		mgr.setExternalLogger(this.logger); 
        		this.cache.put(cacheName, mgr);
    		}	
    		mgr.setConfig(config);
    		return mgr;
    	}
    	return null;
    }
    
    /**
     * @return BwHttpOverallRequestsTable
     */
    
    public BwHttpOverallRequestsTable getHttpOverallRequestsTable() {
    	return stats.httpStats.httpOverallRequests;  	
    }
    
    /**
     * @return BwHttpOverallResponsesTable
     */
    
    public BwHttpOverallResponsesTable getHttpOverallResponsesTable() {
    	return stats.httpStats.httpOverallResponses;  	
    }
    
    /**
     * @return BwHttpWebAppRequestsTable
     */
    
    public BwHttpWebAppRequestsTable getHttpWebAppRequestsTable() {
    	return stats.httpStats.httpWebAppRequests;
    }

    /**
     * @return BwHttpWebAppResponsesTable
     */
    
    public BwHttpWebAppResponsesTable getHttpWebAppResponsesTable() {
    	return stats.httpStats.httpWebAppResponses;
    }
    
    /**
     * Clean and close all threads and connections that have
     * been started by this instance and close the connections.
     * 
     * <p> This method must be called at the application destroy event.
     * 
     * <p> When using a Servlet Container, call this method within your 
     * Servlet.destroy() method.
     * 
     * @see #initialize()
     */
    public void shutdown() {
     
        Iterator<BcctConnection> iterator = null;
        BcctConnection connection = null;
        
        logger.log( BwLogger.Severity.INFO, SIGNATURE, "Shutting down..." );
        
        /* Stop the managers */
        if (this.xsPersistentConnectionsEngine != null) {
            this.xsPersistentConnectionsEngine.stop();
            xsPersistentConnectionsEngine = null;
        }
        
        /* stop the threads */
        synchronized (protocolListenersMutex)
        {    
            if (ocipListener != null) {
                ocipListener.shutdown();
                removeOCIPListener();
            }
            
            if (ocicListener != null) {
                ocicListener.shutdown();
                removeOCICListener();
            }
        }
        
        /* close the sockets */
        synchronized(backendConnectionsMutex) {
            iterator = backendConnections.values().iterator();
            while(iterator.hasNext()) {
                connection = iterator.next();
                connection.close();
            }
        }
        
        /* Cleanup caches */
        if(cache != null) {
        	Collection<BwCacheMgr> caches = this.cache.values();
    		for (BwCacheMgr cache : caches) {
    			cache.shutdodwn();
    	    }
        	this.cache = null;
        }
        
        this.initialized = false;
        logger.log( BwLogger.Severity.INFO, SIGNATURE, "Shutdown completed" );
    }
    
    // MULTIPLEXED PROTOCOL MESSAGING METHODS (OCI-*)
    
    /**
     * Authenticates a user and creates a Principal for further interactions
     * with BroadWorks.
     * 
     * <p> If external Web Authentication Server has been configured, is used for
     * authentication, otherwise it uses OCI-P authentication (AuthenticateVerifyRequest).
     * 
     * <p> Note: cookies created by external Web Authentication Server are not handled here.
     * 
     * @param user Principal resulting from policy compliant authentication.
     * @param password password to use in order to authenticate user for OCI-P authentication.
     * @return a new Principal with specific OCI-P information for given user.
     */
    public BwPrincipal authenticateUser(String user, String password) {

        BwPrincipal principal = new BwPrincipal(user, (Map)null);
        return authenticateUser( principal, password );
    }

    /**
     * Authenticates a user and creates a Principal for further interactions
     * with BroadWorks.
     * 
     * <p> If external Web Authentication Server has been configured, is used for
     * authentication, otherwise it uses OCI-P authentication (AuthenticateVerifyRequest).
     * If the Web Authentication Server reports an error other than a wrong password,
     * OCI-P authentication is used as a fallback.
     * 
     * <p> Thus this method is basically the same as authenticateUser(String user, String password)
     * but takes an input Principal instead of a user identity string.
     * 
     * <p> Note: cookies created by external Web Authentication Server are not handled here.
     * 
     * @param principal Generic Principal of the user to authenticate.
     * @param password password to use in order to authenticate user for OCI-P authentication.
     * @return a new Principal with specific OCI-P information for given user.
     * @see #generatePrincipal(String)
     */
    public BwPrincipal authenticateUser(BwPrincipal principal, String password) {

        if( wasUtility != null ) {
            String userId = principal.getName();
	        WasUtility.code wasResult = wasUtility.authenticateAndLoginUser(userId, password, this.logger );
	        switch( wasResult ) {
	            case AUTH_OK:
	                logger.log( BwLogger.Severity.DEBUG, SIGNATURE, userId + " authenticated by external Web Authentication Server");
	                principal = lookupUser( userId );
	                if(principal == null) {
                        logger.log( BwLogger.Severity.DEBUG, SIGNATURE, userId + " unknown from Broadworks");
	                }
                    break;
	            case USER_WRONG_PWD:
                    logger.log( BwLogger.Severity.DEBUG, SIGNATURE, "Authentication rejected for " + userId );
	                principal = null;
	                break;
	            default:
	                logger.log( BwLogger.Severity.DEBUG, SIGNATURE, "Was authentication error, falling back to OCI-P authentication");
	                principal = authenticateUserWithOCIP(principal, password, false);
	        }
	    // no Web Authentication Server configured, use OCI-P authentication
	    } else {
	    	principal = authenticateUserWithOCIP(principal, password, false);
        }
        return principal;
    }
    
    /** @exclude */
    private BwPrincipal authenticateUserWithOCIP(BwPrincipal principal, String password, boolean useToken) {
        String userId = principal.getName();
        AuthenticationVerifyRequest14sp8 req = null;
        AuthenticationVerifyResponse14sp8 resp = null;
        BcctConnection connection = null;
        ByteBuffer bytes = null;

        if( useToken ) {
        	req = new AuthenticationVerifyRequest14sp8(userId, password, AuthenticationVerifyRequest14sp8.AuthenticationMode.Token);
        }
        else if(config.allowDnAuthentication && isDNAuthentication( userId ) ) {
            req = new AuthenticationVerifyRequest14sp8(userId, password,
                    AuthenticationVerifyRequest14sp8.AuthenticationMode.PhoneNumberPassCode);
        } else {
            req = new AuthenticationVerifyRequest14sp8(userId, password,
                    AuthenticationVerifyRequest14sp8.AuthenticationMode.UsernamePassword);
        }

        // Get or select the server to use for authentication and session creation.
        if(principal.getKnownPSAddress() != null) {
            connection = getPSConnection( principal.getKnownPSAddress() );
        }       
        if(connection == null) {
        	connection = getPSConnection(principal, false, null);
        }
        if(connection == null) {
            logger.log(BwLogger.Severity.WARN,SIGNATURE,"No usable OCI-P authenticator for " + userId);
            return null;
        }
        try {
            // Trace it if needed
            if(logger.isInfo()) {
                logger.log(BwLogger.Severity.INFO,SIGNATURE,"OCI-P authentication for "+ userId + logger.newline + req.toXml("UTF-8", true));
            }
            stats.bwWebContainerAuthenticationAttempts.increment();
            // Encode it
            bytes = req.encode("UTF-8");
            if(bytes == null) {
                throw new Exception("Failed to encode OCI-P authentication message");
            }
            principal.setKnownPSAddress( connection.getRemoteEndpoint() );
            principal.setKnownLocalAddress( connection.getLocalEndpoint() );
         
            // Send it
            bytes = sendOCIPMessage(principal, bytes);
           
            // Decode it
            principal = null;
            resp = AuthenticationVerifyResponse14sp8.decode(bytes);
            if(resp != null && !resp.isError()){
            	// Generate user principal
                principal = new BwPrincipal(
                        isDNAuthentication(userId) ? resp.getUserProperties().get("userId") : userId, 
                        resp.getUserProperties(),
                        resp.getUserProperties().get("loginType"));
                
                principal.setKnownPSAddress( connection.getRemoteEndpoint() );
                principal.setKnownLocalAddress( connection.getLocalEndpoint() );
				
                if(logger.isInfo()) {
                    logger.log(BwLogger.Severity.INFO,SIGNATURE,"Authentication accepted for " + userId + logger.newline + new String(bytes.array()));
                }
            } else {
            	if(resp != null){ 
            		stats.bwWebContainerAuthenticationFailed.increment();
            		if(logger.isInfo()) {
            			logger.log(BwLogger.Severity.INFO,SIGNATURE,"Authentication rejected for " + userId + logger.newline + new String(bytes.array()));
            		}
            	} else {
            		logger.log(BwLogger.Severity.ERROR,SIGNATURE,"No authentication response for " + userId);   
            	}
            }
        } catch (Exception ex) {
            logger.log(BwLogger.Severity.ERROR,SIGNATURE,"Authentication failed : " + ex.getMessage()); 
        }
        return principal;
    }
    
    /**
     * Verifies if the local HTTP server is one of the XS Proxies allowed
     * in front of the authenticated user's Application Server.
     * 
     * @param localHost Name of the local server.
     * @param principal Generic Principal of the user to authenticate.
     * @param validXSPs XS Proxies being allowed in front of the user's AS, filled by this method.
     * @return true is an appropriate compatible server has been found.
     */	

    public boolean isServerCompatible(String localHost, BwPrincipal principal, List<InetAddress> validXSPs) {
        boolean thisServerCompatible = false;

        BcctConnection connection = getPSConnection(principal, true, validXSPs);
        if(connection == null) {
            logger.log(BwLogger.Severity.WARN,SIGNATURE,"No usable OCI-P authenticator for " + principal.getName());
            return false; 
        }
        if(validXSPs.size() > 0){
        	// Compare the local server with the given server.
        	
        	InetAddress localAddress;
            try {
                localAddress = InetAddress.getByName(localHost);
            } catch (UnknownHostException ex) {
                logger.log( BwLogger.Severity.WARN, SIGNATURE,
                    "Local host " + localHost + " could not be resolved: \"" + ex.getMessage()
                    + "\", verify DNS configuration or /etc/hosts");
                return false; 
            }
            for(Iterator<InetAddress> it = validXSPs.iterator();it.hasNext();){
            	InetAddress xsp = it.next();
                if( localAddress.equals( xsp ) ) {
                	thisServerCompatible = true; 
               	}
            }
        } else {
            thisServerCompatible = true;
        }
        
        principal.setKnownPSAddress( connection.getRemoteEndpoint() );
        principal.setKnownLocalAddress( connection.getLocalEndpoint() );
        
        return thisServerCompatible;
    }
       
    /**
     * Generate a user Principal object without fetching it from BroadWorks.
     * 
     * @param userId the user identity to be used.
     * @return an object implementing the Principal interface.
     * @see #getAuthenticationToken(Principal)
     * @see #validateAuthenticationToken(String)
     */
    public BwPrincipal generatePrincipal(String userId) {
        return new BwPrincipal(userId, (new HashMap()));
    }

    /**
     * Sends OCI-P XML document to Application Server authenticated for given user
     * and waits for response.
     * 
     * <p> The document is encoded using the charset named in its XML declaration,
     * UTF-8 by default.
     * 
     * @param  principal OCI-P authenticated user.
     * @param  message The OCI-P XML document to send.
     * @return the OCI-P response or null if there has been an error.
     */
    public String sendOCIPMessage(Principal principal, String message) {
        ByteBuffer bytes = null;
        String reply = null;
        // Encode XML document
        bytes = encodeXmlDocument(message);
        // Send the message
        bytes = sendOCIPMessage(principal, bytes);
        // Decode the reply
        if(bytes != null){
        	reply = decodeXmlDocument(bytes);
        }
        return reply;
    }
    
   /**
     * Sends OCI-P XML document to Application Server authenticated for given user
     * without waiting for response.
     * 
     * <p> The document is encoded using the charset named in its XML declaration,
     * UTF-8 by default.
     * 
     * @param  principal OCI-P authenticated user.
     * @param  message The OCI-P XML document to send.
     * @return an handle to be used in order the reply.
     */
    public Object sendOCIPMessageNoWait(Principal principal, String message) {
        ByteBuffer bytes = null;
        BcctMessageTracker tracker = null;
        // Encode XML document
        bytes = encodeXmlDocument(message);
        // Send the message
        tracker = (BcctMessageTracker) sendOCIPMessageNoWait(principal, bytes);
        return tracker;
    }
    
    /**
     * Sends OCI-P XML document as byte array to Application Server authenticated for given user
     * and waits for response.
     * 
     * @param principal OCI-P authenticated user.
     * @param message The OCI-P XML document encoded using the appropriate charset.
     * @return the OCI-P response or null if there has been an error.
     * @exclude 
     */
    public ByteBuffer sendOCIPMessage(Principal principal, ByteBuffer message)  {
        BwPrincipal user = (BwPrincipal) principal;
        BcctConnection connection = null;
        ByteBuffer reply = null;

        if(user.getKnownPSAddress() != null) {
            connection = getPSConnection( user.getKnownPSAddress() );
        }
        if(connection == null) {
        	connection = getPSConnection(user, false, null);
        }
        if(connection != null) {
            stats.bwWebContainerOCIRequests.increment();
            user.setKnownPSAddress( connection.getRemoteEndpoint() );
            user.setKnownLocalAddress( connection.getLocalEndpoint() );
            
            reply = connection.sendAndWait(BcctConstants.APP_PROTOCOL_AS_OCI, 
                message, config.responseTimeoutMSecs);
            if(reply != null) {
                reply.flip();
                stats.bwWebContainerOCIResponses.increment();
            }         
        } else {
            logger.log(BwLogger.Severity.WARN,SIGNATURE,"No usable OCI-P connection for " + user.getName());
        }
        return reply;
    }
	
    /**
     * Sends OCI-P XML document as byte array to Application Server authenticated for given user
     * without waiting for response.
     * 
     * @param  principal OCI-P authenticated user.
     * @param  message The OCI-P XML document encoded using the appropriate charset.
     * @return null if an error occurred and an handle to be used in order the reply.
     * @exclude 
     */
    public Object sendOCIPMessageNoWait(Principal principal, ByteBuffer message) {
        BwPrincipal user = (BwPrincipal) principal;
        BcctConnection connection = null;
        Long msgId = null;
        BcctMessageTracker tracker = null;

        if(user.getKnownPSAddress() != null) {
            connection = getPSConnection( user.getKnownPSAddress() );
        }
        if(connection == null) {
        	connection = getPSConnection(user, false, null);
        }
        if(connection != null) {
            stats.bwWebContainerOCIRequests.increment();
            user.setKnownPSAddress( connection.getRemoteEndpoint() );
            user.setKnownLocalAddress( connection.getLocalEndpoint() );
            
            msgId = connection.send(BcctConstants.APP_PROTOCOL_AS_OCI, message, true); // no need to encode, already done
            if(msgId != null) {
                tracker = new BcctMessageTracker(msgId, connection);
            }         
        } else {
            logger.log(BwLogger.Severity.WARN,SIGNATURE,"No usable OCI-P connection for " + user.getName());
        }
        return tracker;
    }

    /**
     * Sends OCI-C XML document as string to Application Server authenticated for given user
     * and waits for response.
     * 
     * @param principal OCI-P authenticated user.
     * @param message The OCI-C XML document.
     * @return the OCI-C response or null if there has been an error.
     */
    public String sendOCICMessage(Principal principal, String message) {
        ByteBuffer bytes = null;
        String reply = null;
        // Encode XML document
        bytes = encodeXmlDocument(message);
        // Send the message
        bytes = sendOCICMessage(principal, bytes);
        // Decode the reply
        if(bytes != null){
        	reply = decodeXmlDocument(bytes);
        }
        return reply;
    }
    
   /**
     * Sends OCI-C XML document to Application Server authenticated for given user
     * without waiting for response.
     * 
     * @param  principal OCI-P authenticated user.
     * @param  message The OCI-C XML document.
     * @return an handle to be used in order the reply.
     */
    public Object sendOCICMessageNoWait(Principal principal, String message) {
        ByteBuffer bytes = null;
        BcctMessageTracker tracker = null;
        // Encode XML document
        bytes = encodeXmlDocument(message);
        // Send the message
        tracker = (BcctMessageTracker) sendOCICMessageNoWait(principal, bytes);
        return tracker;
    }
    
    /**
     * Sends OCI-C XML document as byte array to the XSP proxing authenticated user
     * and waits for response.
     * 
     * @param  principal OCI-P authenticated user.
     * @param  message The OCI-C XML document encoded using the appropriate charset.
     * @return the XS response or null if there has been an error.
     */
    public ByteBuffer sendOCICMessage(Principal principal, ByteBuffer message) {
        BwPrincipal user = (BwPrincipal) principal;
        BcctConnection connection = null;
        ByteBuffer reply = null;

        if(config.integrationMode == Configuration.IntegrationMode.AS && !config.ocicAllowedInAsMode) {
            logger.log(BwLogger.Severity.ERROR,SIGNATURE,"Operation aborted, OCI-C is not supported in AS integration mode.");
            return null;
        }
        
        if(config.ocicApplication.length() == 0) {
            logger.log(BwLogger.Severity.ERROR,SIGNATURE,"Operation aborted, OCI-C application id not configured.");
            return null;
        }
        
        try {
        	InetAddress[] nodes = getASCluster(user, false, false, null, true);

        	for(int i=0; i<nodes.length; i++) {
            	if(nodes[i] != null){
            	
		            connection = getXSConnection(
		                    new InetSocketAddress(nodes[i], getOCICPort())
		            );
                    if (connection == null) {
                        logger.log(BwLogger.Severity.WARN,SIGNATURE,"No usable OCI-C connection for " + user.getName());
                    } else {
			            user.setKnownXSAddress( connection.getRemoteEndpoint() );
			            stats.bwWebContainerOCICRequests.increment();
			            reply = connection.sendAndWait(BcctConstants.APP_PROTOCOL_AS_OCIC, message, config.responseTimeoutMSecs );
			            if ( reply == null ) {
			            	return reply;
			            }
			            reply.flip();
			            stats.bwWebContainerOCICResponses.increment();
		            	if(i<(nodes.length-1) && isOCICRouteAdvanceResponse(reply)) {
		            		message.rewind();
		            		continue;
		            	}
		            	break;
                    }
            	}
            }     	
        } catch ( Exception ex ) {
            logger.log(BwLogger.Severity.ERROR,SIGNATURE, ex.toString());
            ex.printStackTrace();
        }
        return reply;
	}
	
	boolean isOCICRouteAdvanceResponse(ByteBuffer reply) {
		int offset = 66;
		if(reply.limit() < offset + routeAdvanceBuffer.length() + 1) {
			return false;
		}
		if(reply.get(38) == 13) { // carriage return shifts the message by one byte
			offset++;
		}
		for(int ndx=0; ndx < routeAdvanceBuffer.length(); ndx++) {
			if (reply.get(ndx + offset) != routeAdvanceBuffer.get(ndx)) {
				return false;
			}
		}
		return true;
	}
    	
    /**
     * Sends OCI-C XML document as byte array to Application Server authenticated for given user
     * without waiting for response.
     * 
     * @param  principal OCI-P authenticated user.
     * @param  message The OCI-C XML document encoded using the appropriate charset.
     * @return null if an error occurred and an handle to be used in order the reply.
     * @exclude 
     */
	public Object sendOCICMessageNoWait(Principal principal, ByteBuffer message) {
        BwPrincipal user = (BwPrincipal) principal;
        BcctConnection connection = null;
        Long msgId = null;
        BcctMessageTracker tracker = null;

        if(config.integrationMode == Configuration.IntegrationMode.AS && !config.ocicAllowedInAsMode) {
            logger.log(BwLogger.Severity.ERROR,SIGNATURE,"Operation aborted, OCI-C is not supported in AS integration mode.");
            return null;
        }
        
        if(config.ocicApplication.length() == 0) {
            logger.log(BwLogger.Severity.ERROR,SIGNATURE,"Operation aborted, OCI-C application id not configured.");
            return null;
        }

        connection = getXSConnection(user);
        if(connection != null) {
            user.setKnownXSAddress( connection.getRemoteEndpoint() );
            stats.bwWebContainerOCICRequests.increment();
            msgId = connection.send(BcctConstants.APP_PROTOCOL_AS_OCIC, message, true); // no need to encode, already done
            if(msgId != null) {
                tracker = new BcctMessageTracker(msgId, connection);
            }
        } else {
            logger.log(BwLogger.Severity.WARN,SIGNATURE,"No usable OCI-C connection for " + user.getName());
        }
        return tracker;
    }
	
    /**
     * Registers a listener object callback for receiving OCI-C message
     * from BroadWorks or other applications using this method.
     * 
     * <p> Use removeOCICListener() to disable the callback whiteout closing the connections.
     * 
     * @param listener an object implementing the Listener interface.
     * @see #removeOCICListener()
     */
    public void registerOCICListener(OCICListener listener) {
        
        if(!initialized){
            throw new IllegalStateException("Method needs to be called after initilialize()");
        }
        
        if(listener != null){
            
            if(!config.ocicUsePersistentConnections){
                logger.log(BwLogger.Severity.WARN, SIGNATURE, "A listener has been registered without persistent XS discovery"); 
            }
            synchronized (protocolListenersMutex)
            {
                if(ocicListener == null){
                    ocicListener = new OCICServerListener();
                }
                ocicListener.setApplicationCallback( new OCICCompatibilityListener(listener) );
            }
        }
    }
    
    /**
     * Registers a listener object callback for receiving OCI-P message
     * from BroadWorks or other applications using this method.
     * 
     * <p> Use removeOCIPListener() to disable the callback whiteout closing the connections.
     * 
     * @param listener an object implementing the Listener interface.
     * @see #removeOCIPListener()
     */
    public void registerOCIPListener(ProtocolListener listener) {
        
        if(!initialized){
            throw new IllegalStateException("Method needs to be called after initilialize()");
        }
        
        if(listener != null){
            synchronized (protocolListenersMutex)
            {
                if(ocipListener == null){
                    ocipListener = new OCIPServerListener();
                }
                ocipListener.setApplicationCallback(listener);
            }
        }
    }
    
    /**
     * Registers a listener object callback for receiving OCI-C message
     * from BroadWorks using this method.
     * 
     * <p> Use removeOCICListener() to disable the callback whiteout closing the connections.
     * 
     * @param listener an object implementing the Listener interface.
     * @see #removeOCICListener()
     */
    public void registerOCICListener(ProtocolListener listener) {
        
        if(!initialized){
            throw new IllegalStateException("Method needs to be called after initilialize()");
        }
        
        if(!config.ocicUsePersistentConnections){
            logger.log(BwLogger.Severity.WARN, SIGNATURE, "A OCI-C listener has been registered without persistent XS discovery"); 
        }
        if(listener != null){
            synchronized (protocolListenersMutex)
            {
                if(ocicListener == null){
                    ocicListener = new OCICServerListener();
                }
                ocicListener.setApplicationCallback(listener);
            }
        }
    }
    
    /**
     * Removes previously registed OCI-C listener without closing connections.
     * 
     * @see #registerOCICListener(OCICListener)
     */
    public void removeOCICListener() {
        synchronized (protocolListenersMutex)
        {
            if(ocicListener != null){
                ocicListener.setApplicationCallback(null);
            }
        }
    }
    
    /**
     * Removes previously registed OCI-P listener without closing connections.
     * 
     * @see #registerOCIPListener(ProtocolListener)
     */
    public void removeOCIPListener() {
        synchronized (protocolListenersMutex)
        {
            if(ocipListener != null){
                ocipListener.setApplicationCallback(null);
            }
        }
    }
    
    /**
     * Sends back a reply to an OCI-C message received by the OCI-C listener callback.
     * 
     * @param reply OCIC XML reply document or XML document containing only the error part.
     * @param replyHandle transaction handle passed to the callback along to the XML request received.
     * @see #registerOCICListener(ProtocolListener)
     */
    public void sendOCICReply(String reply, Object replyHandle) {
        ByteBuffer bytes = encodeXmlDocument(reply);
        sendOCICReply(bytes, replyHandle);
    }
    
    /**
     * Sends back a reply to an OCI-C message received by the OCI-C listener callback.
     * 
     * @param reply OCIC XML reply document as byte array or XML document containing only the error part.
     * @param replyHandle transaction handle passed to the callback along to the message received.
     * @exclude 
     * @see #registerOCICListener(ProtocolListener)
     */
    public void sendOCICReply(ByteBuffer reply, Object replyHandle) {
        if( replyHandle instanceof BcctMessageTracker) {
        	BcctMessageTracker localReplyHandle = (BcctMessageTracker) replyHandle;
        	
        	BwPrincipal principal = new BwPrincipal("bwInternal", (Map)null);
        	principal.setExplicitASCluster(localReplyHandle.remoteEndPoint.getAddress().getHostAddress(), (String[]) null);

            BcctConnection connection = null;
            
            connection = getXSConnection(principal);
            
            if(connection != null) {
            	stats.bwWebContainerOCICMessagesReplied.increment();
            	connection.reply(localReplyHandle.packet, reply);
            } else {
                logger.log(BwLogger.Severity.WARN,SIGNATURE,"No usable OCI-C connection for " + principal.getName());
            }
        } else {
            logger.log(BwLogger.Severity.ERROR,SIGNATURE,"replyHandle object of wrong type");
        }
    }

    /**
     * Verifies if the given host is in the configured list of trusted hosts.
     *
     * @param address host to look for.
     * @return true if the host have been found.
     */
    public boolean isTrustedHost(String address) {
        address = IPNormalization.toNormalizedString(address);
        return config.trustedHosts.contains(address);
    }
    
    /**
     * Return a specified property looked up through JNDI.
     * 
     * @param name name of the property to retrieve.
     * @return value or null if property is not present.
     */
    
    public String getProperty(String name) {
        String value = null;
    	if( this.context != null ) {
        	value = getPropertyValue("java:comp/env", this.context.getServletContextName() + "/" + name );
        	if( value == null ) {
            	value = getPropertyValue("java:comp/env", "broadworks/" + name );
        	}
        }
        else {
        	value = getPropertyValue("java:broadworks", name );
        }
        return value;
    }

    // Non-Public (Internal or Legacy) members
    private ServletContext context = null;
	private BwSignedJarMgr signedJarMgr = null;
    private HashMap<String,BwCacheMgr> cache = null;
    
    
    /** @exclude */
    protected BwCommunicationMgr() {
        logger.log( BwLogger.Severity.DEBUG, SIGNATURE, "Instantiating" );
    }
    
    // Non-public methods to be used internaly by the Multiplexer
    //
    // These methods allows to use the API in the Multiplexer Environment
    
    /** @exclude */
    protected BwPrincipal lookupUser(String userId) {
        BwPrincipal principal;
        principal = new BwPrincipal(userId, (Map)null);
        return lookupUser(principal);
    }
        
    /** @exclude */
    protected BwPrincipal lookupUser(BwPrincipal principal) {
 
        String userId = principal.getName();
        UserGetLoginInfoRequest req = null;
        UserGetLoginInfoResponse resp = null;
        BcctConnection connection = null;
        ByteBuffer bytes = null;
                
        if(config.allowDnAuthentication && isDNAuthentication( userId ) ){
            req = new UserGetLoginInfoRequest(
                    userId,
                    UserGetLoginInfoRequest.AuthenticationMode.PHONENUMBER_MODE);
        } else {
            req = new UserGetLoginInfoRequest(
                    userId,
                    UserGetLoginInfoRequest.AuthenticationMode.USERNAME_MODE);
        }
        // Get or select the server to use for authentication and session creation.
        if(principal.getKnownPSAddress() != null) {
            connection = getPSConnection( principal.getKnownPSAddress() );
        }       
        if(connection == null) {
        	connection = getPSConnection(principal, false, null);
        }
        if(connection == null) {
            logger.log(BwLogger.Severity.WARN,SIGNATURE,"Failed to find an OCI-P server for " + userId);
            return null;
        }
        try {
            // Trace it if needed
            if(logger.isInfo()) {
                logger.log(BwLogger.Severity.INFO,SIGNATURE,"Loading user info for " + userId + logger.newline +req.toXml("UTF-8"));
            }
            // Encode it
            bytes = req.encode("UTF-8");
            if(bytes == null) {
                throw new Exception("Failed to encode OCI-P message");
            }
            principal.setKnownPSAddress( connection.getRemoteEndpoint() );
            principal.setKnownLocalAddress( connection.getLocalEndpoint() );
            // Send it
            bytes = sendOCIPMessage(principal, bytes);
            // Decode result
            principal = null;
            resp = UserGetLoginInfoResponse.decode(bytes);
            if(resp != null && !resp.isError()){          
                // Generate user principal
                principal = new BwPrincipal(
                    isDNAuthentication(userId) ? resp.getUserProperties().get("userId") : userId, 
                    resp.getUserProperties(),
                    resp.getUserProperties().get("loginType"));
                principal.setKnownPSAddress( connection.getRemoteEndpoint() );
                principal.setKnownLocalAddress( connection.getLocalEndpoint() );
                if(logger.isInfo()) {
                    logger.log(BwLogger.Severity.INFO,SIGNATURE,"UserInfo request succeeded for " + userId + logger.newline + new String(bytes.array()));                    
                }
            } else {
                if(resp != null) {
                    if(logger.isInfo()) {
                        logger.log(BwLogger.Severity.INFO,SIGNATURE,"UserInfo request rejected for " + userId + logger.newline + new String(bytes.array()));
                    }
                } else {
                    logger.log(BwLogger.Severity.ERROR,SIGNATURE,"No UserInfo response for " + userId);
                }
            }
        } catch (Exception ex) {
            logger.log(BwLogger.Severity.ERROR,SIGNATURE,"Failed to load user info : " + ex.getMessage());
        }
        return principal;
    }
    
    /**
     * Returns an open OCI-P connection to the given address, or null.
     * @exclude
     * */
    private BcctConnection getPSConnection(InetSocketAddress address) {     
        BcctConnection connection = null;
        synchronized (this.backendConnectionsMutex) {
            connection = backendConnections.get(address);
            if(connection == null) {
                connection = new BcctConnection(address);
                if(config.useSecureConnections) {
                    if(!connection.setSecure()){
                        logger.log(BwLogger.Severity.ERROR,SIGNATURE,"Failed to set connection secure");
                    }
                }
                connection.setListener(serverListener);
                connection.setLogger(logger);
                connection.setReconnectTimer(config.reconnectTimerMSecs);
                backendConnections.put(address, connection);
            }
        }
        synchronized (connection) {
            if(!connection.isUp()) {
                connection.close(); // make sure everything is closed before reopening
            }
            if(connection.open(config.connectTimeoutMSecs)) {
                if(!connection.registerProtocol(BcctConstants.APP_PROTOCOL_AS_OCI, config.connectTimeoutMSecs)) {
                    logger.log(BwLogger.Severity.ERROR,SIGNATURE,"Failed to register OCI-P protocol");
                    connection.close();
                    connection = null;
                }
            } else {
                connection = null;
            }
        }
        
        return connection;
    }
 
    /**
     * @exclude 
     */
    protected ServletContext getContext(){
    	return this.context;
    }
    
    private BcctConnection getPSConnection(BwPrincipal principal,  boolean returnCompatibleXSP, List<InetAddress> xsps) {     
        InetAddress[] nodes = new InetAddress[2];
        InetAddress[] nodesTmp = new InetAddress[2];
        InetSocketAddress remoteEndpoint = null;
        int port = 0;
        BcctConnection connection = null;
        
        port = (config.useSecureConnections) ? config.asClusterOCIPSecurePort : config.asClusterOCIPPort;
        nodesTmp = getASCluster(principal, true, returnCompatibleXSP, xsps, false);
        if (config.integrationUseSecondary) {
            List<InetAddress> list = Arrays.asList(nodesTmp);
            Collections.reverse(list);
            nodes = list.toArray(new InetAddress[list.size()]);
        } else {
        	nodes = nodesTmp;
        }
        
        for(int i=0; i<nodes.length && connection == null; i++) {
        	if (nodes[i]!= null) {
        		remoteEndpoint = new InetSocketAddress(nodes[i], port);
	            connection = getPSConnection( remoteEndpoint );
        	}
        }
            
        return connection;
    }
    
    private BcctConnection getXSConnection(InetSocketAddress address) {     
        BcctConnection connection = null;
        ByteBuffer bytes = null;
        ConnectionRegistrationRequest registerConnectionReq = null;
        ConnectionRegistrationResponse registerConnectionResp = null;
        InetAddress wasStale = null;
        
        synchronized (this.backendConnectionsMutex) {
            connection = backendConnections.get(address);
            if(connection == null) {
                connection = new BcctConnection(address);
                if(config.useSecureConnections) {
                    if(!connection.setSecure()){
                        logger.log(BwLogger.Severity.ERROR,SIGNATURE,"Failed to set connection secure");
                    }
                }
                connection.setLogger(logger);
                connection.setReconnectTimer(config.reconnectTimerMSecs);
                connection.setListener(serverListener);
                backendConnections.put(address, connection);
            } else if(!connection.isUp()) {
            	wasStale = connection.getRemoteEndpoint().getAddress();
            }
        }
        synchronized (connection) {
            if(!connection.isUp()) {
                connection.close(); // make sure everything is closed before reopening
            }
            if(!connection.isUp() && connection.open(config.connectTimeoutMSecs)) {
                if(connection.registerProtocol(BcctConstants.APP_PROTOCOL_AS_OCIC, config.connectTimeoutMSecs)) {
                    try {
                        registerConnectionReq = new ConnectionRegistrationRequest(config.ocicApplication); 
                        if(logger.isInfo()) {
                            logger.log(BwLogger.Severity.INFO,SIGNATURE,"OCI-C connection registration" + logger.newline + registerConnectionReq.toXml("UTF-8"));
                        }
                        bytes = registerConnectionReq.encode("UTF-8");
                        if(bytes == null) {
                            throw new Exception("Failed to encode OCI-C ConnectionRegistrationRequest");
                        }
                        stats.bwWebContainerOCICRequests.increment();
                        bytes = connection.sendAndWait(BcctConstants.APP_PROTOCOL_AS_OCIC, bytes, config.responseTimeoutMSecs);
                        if(bytes != null) {
                            bytes.flip();
                            stats.bwWebContainerOCICResponses.increment();
                        }
                        registerConnectionResp = ConnectionRegistrationResponse.decode(bytes);
                       
                        if(registerConnectionResp != null && !registerConnectionResp.isError()){
                            if(logger.isInfo()) {
                                logger.log(BwLogger.Severity.INFO,SIGNATURE,"OCI-C connection registration succeeded" + logger.newline + new String(bytes.array()));
                            }
                        } else {
                            if(registerConnectionResp != null) {
                                logger.log(BwLogger.Severity.ERROR,SIGNATURE,"OCI-C connection registration rejected" + logger.newline + new String(bytes.array()));
                                registerConnectionResp = null;
                            } else {
                                logger.log(BwLogger.Severity.ERROR,SIGNATURE,"No OCI-C server response");
                            }
                        }
                    } catch(Exception ex) {
                        logger.log(BwLogger.Severity.ERROR,SIGNATURE, ex.getMessage());
                    }
                } else {
                    logger.log(BwLogger.Severity.ERROR,SIGNATURE,"Failed to register OCI-C protocol");
                }
                if(registerConnectionResp == null) {
                    connection.close();
                    connection = null;
                }
            } else if(!connection.isUp()) {
                connection = null;
            }
        }

        if (wasStale != null) {
        	ProtocolListener ocicClientListenerCopy = null;
        	synchronized (protocolListenersMutex) {
        		if(ocicListener != null){
        			ocicClientListenerCopy = ocicListener.applicationCallback;
        		}
        	}
			if (ocicClientListenerCopy != null) {
				boolean sendNotification = true;
				InetAddress redundantServer = asClusterMap.get(wasStale);
				if (redundantServer != null) {
					synchronized (this.backendConnectionsMutex) {
						BcctConnection redundantConnection = backendConnections.get(new InetSocketAddress(redundantServer, getOCICPort()));
						if(redundantConnection != null && redundantConnection.isUp()) {
							sendNotification = false;
						}
					}
				}
				
				if (!sendNotification) {
					this.logger.log(BwLogger.Severity.TRACE, SIGNATURE, "OCIC at least one server connected, disconnect event cancelled.");
				} else {
					this.logger.log(BwLogger.Severity.TRACE, SIGNATURE, "OCIC disconnection notification.");
					InetAddress[] impactedServers = new InetAddress[]{wasStale, redundantServer};
					ocicClientListenerCopy.handleDisconnect(impactedServers);
				}
			}
		}
    	
        return connection;
    }
    
    private BcctConnection getXSConnection(BwPrincipal principal) {
    	InetAddress[] nodes = new InetAddress[2];
    	InetSocketAddress remoteEndpoint = null;
        BcctConnection connection = null;
        
		try {
			nodes = getASCluster(principal, false, false, null, true);
			for(int i=0; i<nodes.length && connection == null; i++) {
	        	if (nodes[i]!= null) {
	        		remoteEndpoint = new InetSocketAddress(nodes[i], getOCICPort());
		            connection = getXSConnection( remoteEndpoint );
	        	}
	        }
		} catch (Exception ex) {
			logger.log(BwLogger.Severity.ERROR,SIGNATURE, ex.toString());
            ex.printStackTrace();
		}
        
        return connection;
	}
        
    private InetAddress[] getASCluster(BwPrincipal principal, boolean fixedOrder, boolean returnCompatibleXSP, List<InetAddress> xsps, boolean callPRequest) {
        InetAddress[] servers = new InetAddress[2];
        final int primary = 0;
        final int secondary = 1;
        	
        try {
	        switch(config.integrationMode) {
	            case NS:
	                if(principal.getExplicitASCluster() == null) {
	                    if(config.nsClusterAddress != null){
	                        if(logger.isDebug()) {
	                            logger.log(BwLogger.Severity.DEBUG,SIGNATURE, "NSPortalAPI user lookup for " + principal.getName());
	                        }
	                                                
	                        InetAddress[] nsServers = null;
	                        try {
	                        	nsServers = InetAddress.getAllByName(config.nsClusterAddress);
	                        } catch (UnknownHostException ex) {
	                        	logger.log(BwLogger.Severity.ERROR, SIGNATURE,"Failed to resolve NS address for " 
	                        			+ IPNormalization.toNormalizedString(config.nsClusterAddress));
	                        	throw ex;
	                        }
	                        
	                        if(config.allowDnAuthentication && isDNAuthentication( principal.getName() )){ 
	                        	GetServingASRequest userServReq = null;
	                    	    GetServingASResponse userServResp = null;
	                    	    for(int i=0; i<nsServers.length && userServResp == null; i++) {
	                    	    	if(logger.isDebug()) {
	                    	    		logger.log(BwLogger.Severity.DEBUG,SIGNATURE, "Trying NS at " + 
	                    	    				      IPNormalization.toNormalizedString(nsServers[i].getHostAddress()));
		                        	}
		                    	    userServReq = new GetServingASRequest(nsServers[i], config.nsLocationAPIPort, principal.getName(),returnCompatibleXSP, callPRequest);
		                    	    stats.bwWebContainerNsLocAPIAttempts.increment();
		                    	    userServResp = userServReq.sendWaitReply();
		                    	   
		                    	    if(userServResp != null && !userServResp.isError()){
		                    	    	if(logger.isInfo()) {
		                    	    		logger.log(BwLogger.Severity.INFO,SIGNATURE, "NSPortalAPI success on " + userServReq.toString() + logger.newline + userServResp.toString());
		                    	    	}
		                
		                    	    	servers = userServResp.getClusters();
		                    	    	if(returnCompatibleXSP && xsps != null){
		                    	    		xsps.addAll(userServResp.getXSPs());                    	    			
		                    	    	}
		                    	    } else {
		                              	if(userServResp != null){
			                                 stats.bwWebContainerNsLocAPIResponseFailed.increment();
			                                 if (logger.isInfo()) {
			                                     logger.log(BwLogger.Severity.INFO,SIGNATURE, "NSPortalAPI error on " + userServReq.toString() + logger.newline + userServResp.toString());
			                                 }
		                    	    	} else {
		                    	    		 stats.bwWebContainerNsLocAPIResponseFailed.increment();
		                    	    		 logger.log(BwLogger.Severity.ERROR,SIGNATURE, "NSPortalAPI failure on " + userServReq.toString());
		                    	    	}
		                            }
	                    	    }
	                        } else {
		                        UserLocationRequest userLocReq = null;
		                        UserLocationResponse userLocResp = null; 
	
		                        for(int i=0; i<nsServers.length && userLocResp == null; i++) {		 		       	   
		                	   	    userLocReq = new UserLocationRequest(nsServers[i], config.nsLocationAPIPort, principal.getName(), returnCompatibleXSP, callPRequest);
		                	   	    stats.bwWebContainerNsLocAPIAttempts.increment();
		                	   	    userLocResp = userLocReq.sendWaitReply();
		                	   	   
		                	   	    if(userLocResp != null && !userLocResp.isError()){
		                	   	    	if(logger.isInfo()) {
		                	   	    		logger.log(BwLogger.Severity.INFO,SIGNATURE, "NSPortalAPI success on " + userLocReq.toString() + logger.newline + userLocResp.toString());
		                	   	    	}
		                	   	    	InetAddress firstAddr = null;
		                	    	    InetAddress[] secondAddr = null;
		                	    	    List<InetAddress> addresses = new ArrayList<InetAddress>();
		                	    	    if (fixedOrder) {
		                	    	    	firstAddr = userLocResp.getPrimary();
		                	    	    	secondAddr = userLocResp.getSecondary();
		                	    	    } else {
		                	    	    	firstAddr = userLocResp.getFirstNode();
		                	    	    	secondAddr = userLocResp.getSecondNodes();
		                	    	    }
		                	    	    addresses.add(firstAddr);
		                	    	    if (secondAddr != null) {
			                	    	    for(InetAddress toAdd: secondAddr) {
			                	    	    	addresses.add(toAdd);
			                	    	    }
		                	    	    } else {
		                	    	    	addresses.add(null);
		                	    	    }
		                	    	    servers = addresses.toArray(new InetAddress[addresses.size()]);
		               	    
		                	    	    if(returnCompatibleXSP && xsps != null){
		                	    	    	xsps.addAll(userLocResp.getValidXSPs());                    	    			
		                	    	    }
		                	   	    } else {
		                	           	if(userLocResp != null){
		                                    stats.bwWebContainerNsLocAPIResponseFailed.increment();
		                                    if (logger.isInfo()) {
		                                    	logger.log(BwLogger.Severity.INFO,SIGNATURE, "NSPortalAPI error on " + userLocReq.toString() + logger.newline + 
		                                        		  logger.newline + userLocResp.toString());
		                                    }
		                	           	} else {
		                	           		 stats.bwWebContainerNsLocAPIResponseFailed.increment();
		                	           	     logger.log(BwLogger.Severity.ERROR,SIGNATURE, "NSPortalAPI failure on " + userLocReq.toString());
		                	           	}
		                            }
		                        }
		                    }	    	
	                    } else {
	                        logger.log(BwLogger.Severity.DEBUG,SIGNATURE,"NS mode but no valid NS cluster defined");
	                    }
	                } else {
	                    try {
	                    	logger.log(BwLogger.Severity.DEBUG,SIGNATURE,"Using explicit cluster for " + principal.getName());
	                        String[] ASCluster = principal.getExplicitASCluster();
	                        for(int i=0; i < ASCluster.length; i++) {
	                        	servers[i] = ((ASCluster[i] != null) ? InetAddress.getByName(ASCluster[i]) : null);
	                        }
	                    } catch (UnknownHostException ex) {
	                        logger.log(BwLogger.Severity.ERROR,SIGNATURE,"Failed to resolve AS address. " + ex.getMessage());
	                        throw ex;
	                    }
	                }
	                break;
	            case AS:
	            	servers[primary] = config.asClusterPrimaryAddress;
	            	servers[secondary] = config.asClusterSecondaryAddress;
	                break;
	            case NONE:
	            default:
	            	servers[primary] = null;
	            	servers[secondary] = null;
	            break;
	        }
	
	        if(logger.isDebug()) {
	        	StringBuilder toPrint = new StringBuilder();
	        	for(InetAddress server: servers) {
	        		if (server != null) {
	        			toPrint.append(IPNormalization.toNormalizedString(server) + ",");
	        		}
	        	}
	            logger.log(BwLogger.Severity.DEBUG,SIGNATURE, "AS Nodes={" + toPrint.toString() + "}");
	        }
	    } catch (UnknownHostException ignore) {
        } catch (Exception ex) {
            logger.log(BwLogger.Severity.ERROR, SIGNATURE, ex.toString());
            ex.printStackTrace();
        }
        
	    if ( config.ocicUsePersistentConnections &&
	    	 servers.length >= 2 &&
	    	 servers[primary] != null &&
	    	 servers[secondary] != null ) {
	    	asClusterMap.put(servers[primary], servers[secondary]);
	    	asClusterMap.put(servers[secondary], servers[primary]);
	    }
	    
	    return servers;	
    }
    
    /**
     * Checks if transaction rate a greater than threshold and returns an SMAP alarm if needed.
     * An SMAP notification is sent on crossing of of global or user transaction rate threshold.
     * 
     * Arguments passed are for user transaction limit check.
     * 
     * @param principal the user, or null for a global check only
     * @param contextPath the application context path
     * @return false if a transaction rate limit is exceeded
     */
    protected boolean pegTransactionCounter(Principal principal, String contextPath) {
    	boolean overloaded = false, result;
    	long count = 0;
    	Notification overloadNotif = null;
    	
    	if( contextPath == null ) {
    		contextPath = "unknown";
    	}
    	
    	count = this.globalTransactionCounter.peg();
    	if(smapClient != null) {
    		// global rate threshold crossing ?
    		if( count == this.config.appTransLimitGlobal + 1) {
    			overloadNotif = new Notification("bwWebContainerTransactionGlobalRateLimitExceeded", 
    					Severity.HIGH, Component.UNINITIALIZED, SubComponent.WEBCONTAINER);
    			overloadNotif.addProblemParameter(contextPath);
    			smapClient.sendNotification(overloadNotif);
    		}
    	}
    	if(count > this.config.appTransLimitGlobal) {
    		overloaded = true;
    	}
    	
    	if( principal != null ) {
    		TransactionCounter userCounter = this.userTransactionCounters.putIfAbsent(principal.getName(), new TransactionCounter());
    		if( userCounter == null ) {
    			userCounter = this.userTransactionCounters.get(principal.getName());
    		}
    		count = userCounter.peg();
    		if(smapClient != null) {
    			// user rate threshold crossing ?
    			if( count == this.config.appTransLimitUser + 1) {
    				overloadNotif = new Notification("bwWebContainerTransactionUserRateLimitExceeded", 
    						Severity.HIGH, Component.UNINITIALIZED, SubComponent.WEBCONTAINER);
    				overloadNotif.addProblemParameter(contextPath);
    				overloadNotif.addProblemParameter(principal.getName());
    				smapClient.sendNotification(overloadNotif);
    			}
    		}
    		if(count > this.config.appTransLimitUser) {
    			overloaded = true;
    		}
    	}
    	
        synchronized( this.globalTransactionCounter ) {
        	if( (this.globalTransactionCounter.periodTime - this.lastCleanupTime) > USER_CLEANUP_PERIOD_MSECS) {
        		this.cleanupUsers();
        	}
        	result = !overloaded;
        }
    	return result;
    }

    /**
     * Cleanup user counters by removing usernames that have been inactive
     * since the last cleanup
     * 
     * This needs to be synchronized on global counter object
     */
    protected void cleanupUsers() {
    	Iterator<String> iterator = this.userTransactionCounters.keySet().iterator();
    	String user = null;
    	TransactionCounter counter = null;
    	long threshold = this.lastCleanupTime + USER_CLEANUP_PERIOD_MSECS;
    	
    	while(iterator.hasNext()) {
    		user = iterator.next();
    		counter = this.userTransactionCounters.get(user);
    		if(counter.periodTime < threshold) {
    			iterator.remove();
    		}
    	}
    	this.lastCleanupTime = System.currentTimeMillis();
    }
    
    // Privates
    
    /*
     * Helper function used to encode an XML document using the 
     * character set described from the XML declaration.
     * 
     * Calling this function is mandatory when using OCI-P messaging
     * and will help making OCI-* calls compatible with BW
     */
    protected ByteBuffer encodeXmlDocument(String document) {
    	String encoding = "UTF-8";
    	Matcher encodingMatcher = null;
    	CharsetEncoder encoder = null;
        ByteBuffer bytes = null;
    	
    	// Extract encoding from document
    	encodingMatcher = xmlEncodingRegexp.matcher( document );
		if(encodingMatcher.find()) {
			encoding = encodingMatcher.group(1);
		}
    	
		if( logger.isTrace() ) {
    		logger.log(BwLogger.Severity.TRACE,SIGNATURE, "Encoding using " + encoding);
    	}
		encoder = Charset.forName(encoding).newEncoder();
		// Avoids exceptions for unsupported characters by replaceing them
		encoder.onMalformedInput(CodingErrorAction.REPLACE);
		encoder.onUnmappableCharacter(CodingErrorAction.REPLACE);
		// Encode
		try {
			bytes = encoder.encode(CharBuffer.wrap(document));
		} catch ( CharacterCodingException ex ) {
			logger.log(BwLogger.Severity.ERROR,SIGNATURE,"Encoding error : " + ex.toString());
		} 
        return bytes;
    }
    
    /**
     * Helper function used to decode an XML document using the 
     * character set described from the XML declaration.
     * 
     * Calling this function is mandatory when using OCI-* messaging
     * and will help making OCI-* calls compatible with BW.
     */
    protected String decodeXmlDocument(ByteBuffer bytes) {
    	byte[] token = XMLDECL_END;
    	int tokenCursor = 0;
    	String encoding = null;
    	Matcher encodingMatcher = null;
    	CharsetDecoder decoder = null;
    	String reply = null;
    	
    	// Search for the end of the XML declaration
        while( encoding == null && bytes.hasRemaining() ) {
            byte currentByte = bytes.get();
            if(token == null) continue;
            if ( currentByte == token[ tokenCursor ] ) {
            	tokenCursor++;
            }
            // This is for the case where the very same byte occurs again
            else if ( currentByte == token[0] ) {
            	tokenCursor = 1;
            }
            else {
            	// start over
            	tokenCursor = 0;
            }
            // detect the very end of the XML declaration
	        if ( tokenCursor >= token.length ) {
	        	try { 
	        		String xmlDecl = new String( bytes.array(), 0, bytes.position(), "UTF-8");
	        		// Get encoding from document XML declaration
	        		encodingMatcher = xmlEncodingRegexp.matcher( xmlDecl );
	        		if(encodingMatcher.find()) {
	        			encoding = encodingMatcher.group(1);
	        		}
	        	} catch(Exception ex) {
	        		ex.printStackTrace();
	        	}
	        	break;
	        }
        }
        
        if( encoding == null ) {
        	encoding = "UTF-8";
        }
        bytes.rewind();
        if( logger.isTrace() ) {
        	logger.log(BwLogger.Severity.TRACE,SIGNATURE, "Decoding using " + encoding);
        }
        decoder = Charset.forName(encoding).newDecoder();
		// Avoids exceptions for unsupported characters by replaceing them
		decoder.onMalformedInput(CodingErrorAction.REPLACE);
		decoder.onUnmappableCharacter(CodingErrorAction.REPLACE);
		try {
			// convert to Unicode string.
			reply = decoder.decode(bytes).toString();
		} catch ( CharacterCodingException ex ) {
			logger.log(BwLogger.Severity.ERROR,SIGNATURE,"Reply decoding error : " + ex.toString());
		} 
		return reply;
    }
   
    /** @exclude */
    private boolean isDNAuthentication(String userToken) {
        if(userToken.indexOf("@") == -1) {
            return true;
        } else {
            return false;
        }
    }
    
    private int getOCICPort(){
        return (config.useSecureConnections) ? config.asClusterOCICSecurePort : config.asClusterOCICPort;
    }

    private String getPropertyValue(String contextName, String propertyName) {
        String propertyValue = null;
        try {
            Context initCtx = new InitialContext();
            Context envCtx = (Context) initCtx.lookup(contextName);
            propertyValue = (String) envCtx.lookup(propertyName);
        } catch (NamingException e) {
            // property not available
        }
        return propertyValue;
    }
    
    /** @exclude */
    private static class BcctMessageTracker {
        
        // Members
        protected Long msgId = null;
        protected InetSocketAddress localEndPoint = null;
        protected InetSocketAddress remoteEndPoint = null;
        protected BcctPacket packet;

        // Constructors
        public BcctMessageTracker(Long msgId, BcctConnection connection){
            this.msgId = msgId;
            this.localEndPoint = connection.getLocalEndpoint();
            if( this.localEndPoint == null ) {
                this.localEndPoint = new InetSocketAddress(0);
            }
            this.remoteEndPoint = connection.getRemoteEndpoint();
            if( this.remoteEndPoint == null ) {
                this.remoteEndPoint = new InetSocketAddress(0);
            }
        }

        // Object overrides
        @Override
        public boolean equals(Object obj) {
            boolean same = true;
            BcctMessageTracker other = (BcctMessageTracker) obj;
            
            if( (obj == null) || !Objects.equals(this.msgId, other.msgId) || !(this.localEndPoint.equals(other.localEndPoint)) || !(this.remoteEndPoint.equals(other.remoteEndPoint)) ) {
                same = false;
            }
            
            return same;
        }

        @Override
        public int hashCode() {
            return this.msgId.hashCode();
        }
        
        // Methods
        public void attachMessage(BcctPacket packet) {
            this.packet = packet;
        }
        public void detachMessage() {
        	this.packet = null;
        }
    }
    
    private class BwWebContainerStats {
        /** @exclude */
        public Counter bwWebContainerAuthenticationAttempts = null;
        /** @exclude */
        public Counter bwWebContainerAuthenticationFailed = null;
        /** @exclude */
        public Counter bwWebContainerOCIRequests = null;
        /** @exclude */
        public Counter bwWebContainerOCIResponses = null;
        /** @exclude */
        public Counter bwWebContainerOCIResponsesRejected = null;
        /** @exclude */
        public Counter bwWebContainerOCIUnauthorizedMessage = null;
        /** @exclude */
        public Counter bwWebContainerOCICRequests = null;
        /** @exclude */
        public Counter bwWebContainerOCICResponses = null;
        /** @exclude */
        public Counter bwWebContainerOCICResponsesRejected = null;
        /** @exclude */
        public Counter bwWebContainerNsASDiscoveryAttempts = null;
        /** @exclude */
        public Counter bwWebContainerNsASDiscoveryAttemptsFailed = null;

        /** @exclude */
        public Counter bwWebContainerOCICMessagesReceived = null;
        /** @exclude */
        public Counter bwWebContainerOCICMessagesRejected = null;
        /** @exclude */
        public Counter bwWebContainerOCICMessagesDelivered = null;
        /** @exclude */
        public Counter bwWebContainerOCICMessagesReplied = null;
        /** @exclude */
        public Counter bwWebContainerNsLocAPIAttempts = null;
        /** @exclude */
        public Counter bwWebContainerNsLocAPIResponseFailed = null;
        /** @exclude */
        public BwCommonCommStatsTable bcctStats = null;
        /** @exclude */
        public BwHttpStats httpStats = null;
        /** @exclude */
        public Counter bwWebContainerSSOTokenCreated = null;
        /** @exclude */
        public Counter bwWebContainerSSOTokenValidated = null;
        /** @exclude */
        public Counter bwWebContainerSSOTokenRejected = null;
        /** @exclude */
        public BwWebContainerStats() {
            try {
                bwWebContainerAuthenticationAttempts = PerformanceManager.addCounter("bwWebContainerAuthenticationAttempts");
                bwWebContainerAuthenticationFailed = PerformanceManager.addCounter("bwWebContainerAuthenticationFailed");
                bwWebContainerOCIRequests = PerformanceManager.addCounter("bwWebContainerOCIRequests");
                bwWebContainerOCIResponses = PerformanceManager.addCounter("bwWebContainerOCIResponses");
                bwWebContainerOCIResponsesRejected = PerformanceManager.addCounter("bwWebContainerOCIResponsesRejected");
                bwWebContainerOCIUnauthorizedMessage = PerformanceManager.addCounter("bwWebContainerOCIUnauthorizedMessage");
                bwWebContainerOCICRequests = PerformanceManager.addCounter("bwWebContainerOCICRequests");
                bwWebContainerOCICResponses = PerformanceManager.addCounter("bwWebContainerOCICResponses");
                bwWebContainerOCICResponsesRejected = PerformanceManager.addCounter("bwWebContainerOCICResponsesRejected");
                bwWebContainerNsASDiscoveryAttempts = PerformanceManager.addCounter("bwWebContainerNsASDiscoveryAttempts");
                bwWebContainerNsASDiscoveryAttemptsFailed = PerformanceManager.addCounter("bwWebContainerNsASDiscoveryAttemptsFailed");
                bwWebContainerOCICMessagesReceived = PerformanceManager.addCounter("bwWebContainerOCICMessagesReceived");
                bwWebContainerOCICMessagesRejected = PerformanceManager.addCounter("bwWebContainerOCICMessagesRejected");
                bwWebContainerOCICMessagesDelivered = PerformanceManager.addCounter("bwWebContainerOCICMessagesDelivered");
                bwWebContainerOCICMessagesReplied = PerformanceManager.addCounter("bwWebContainerOCICMessagesReplied");
                bwWebContainerNsLocAPIAttempts = PerformanceManager.addCounter("bwWebContainerNsLocAPIAttempts");
                bwWebContainerNsLocAPIResponseFailed = PerformanceManager.addCounter("bwWebContainerNsLocAPIResponseFailed");

                bcctStats = new BwCommonCommStatsTable();
                httpStats = new BwHttpStats();
                
                bwWebContainerSSOTokenCreated = PerformanceManager.addCounter("bwWebContainerSSOTokenCreations");
                bwWebContainerSSOTokenValidated = PerformanceManager.addCounter("bwWebContainerSSOTokenValidationSuccesses");
                bwWebContainerSSOTokenRejected = PerformanceManager.addCounter("bwWebContainerSSOTokenValidationRejections");
            } catch (Exception ex) {
                logger.log(BwLogger.Severity.ERROR, SIGNATURE, "Failed to register PMs " + ex);
            }
        }

    }

    private class BwHttpStats {
        /** @exclude */
        public int refreshDelay = 0x1388; // 5000 ms
        /** @exclude */
        public long latestRequestTimestamp = 0;
        /** @exclude */
        public BwHttpOverallRequestsTable httpOverallRequests = null;
        /** @exclude */
        public BwHttpOverallResponsesTable httpOverallResponses = null;
        /** @exclude */
        public BwHttpWebAppRequestsTable httpWebAppRequests = null;
        /** @exclude */
        public BwHttpWebAppResponsesTable httpWebAppResponses = null;

        /** @exclude */
        private Hashtable<String, String> modStatsTable = new Hashtable<String, String>();

        /** @exclude */
        public BwHttpStats() {
            httpOverallRequests = new BwHttpOverallRequestsTable();
            httpOverallResponses = new BwHttpOverallResponsesTable();
            httpWebAppRequests = new BwHttpWebAppRequestsTable();
            httpWebAppResponses = new BwHttpWebAppResponsesTable();

            modStatsTable.put("bwHttpAccesses", "0");
            modStatsTable.put("bwHttpKBytesServed", "0");
            modStatsTable.put("bwHttpServerUptime", "0");
            modStatsTable.put("bwHttpRequestsPerSecond", "0");
            modStatsTable.put("bwHttpBytesPerSecond", "0");
            modStatsTable.put("bwHttpBytesPerRequest", "0");
            modStatsTable.put("bwHttpWorkersBusy", "0");
            modStatsTable.put("bwHttpWorkersIdle", "0");
            try {
            	PerformanceManager.addGauge("bwHttpAccesses",
            			new GaugeRequestListener() {
            				@Override
            				public Object getGaugeValue(String statName) {
            					updateModStats();
            					return Long.parseLong(modStatsTable.get(statName));
            				}
            			});
            	PerformanceManager.addGauge("bwHttpKBytesServed",
            			new GaugeRequestListener() {
            				@Override
            				public Object getGaugeValue(String statName) {
            					updateModStats();
            					return Long.parseLong(modStatsTable.get(statName));
            				}
            			});
            	PerformanceManager.addGauge("bwHttpServerUptime",
            			new GaugeRequestListener() {
            				@Override
            				public Object getGaugeValue(String statName) {
            					updateModStats();
            					return Long.parseLong(modStatsTable.get(statName));
            				}
            			});
            	PerformanceManager.addGauge("bwHttpRequestsPerSecond",
            			new GaugeRequestListener() {
            				@Override
            				public Object getGaugeValue(String statName) {
            					updateModStats();
            					return Long.parseLong(modStatsTable.get(statName));
            				}
            			});
            	PerformanceManager.addGauge("bwHttpBytesPerSecond",
            			new GaugeRequestListener() {
            				@Override
            				public Object getGaugeValue(String statName) {
            					updateModStats();
            					return Long.parseLong(modStatsTable.get(statName));
            				}
            			});
            	PerformanceManager.addGauge("bwHttpBytesPerRequest",
            			new GaugeRequestListener() {
            				@Override
            				public Object getGaugeValue(String statName) {
            					updateModStats();
            					return Long.parseLong(modStatsTable.get(statName));
            				}
            			});
            	PerformanceManager.addGauge("bwHttpWorkersBusy",
            			new GaugeRequestListener() {
            				@Override
            				public Object getGaugeValue(String statName) {
            					updateModStats();
            					return Long.parseLong(modStatsTable.get(statName));
            				}
            			});
            	PerformanceManager.addGauge("bwHttpWorkersIdle",
            			new GaugeRequestListener() {
            				@Override
            				public Object getGaugeValue(String statString) {
            					updateModStats();
            					return Long.parseLong(modStatsTable.get(statString));
            				}
            			});
            } catch (Exception ex) {
                logger.log(BwLogger.Severity.ERROR, SIGNATURE, "Failed to register Web Container PMs " + ex);
            }
        }

        /** @exclude */
        private void updateModStats() {
            if (System.currentTimeMillis() - latestRequestTimestamp > refreshDelay) {
                try {
                    latestRequestTimestamp = System.currentTimeMillis();
                    String modStatsAddress = MOD_STATUS_SERVER_ADDRESS + ":" + MOD_STATUS_SERVER_PORT + "/server-status?auto";
                    URL url = new URI(modStatsAddress).toURL();
                    HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
                    BufferedReader reader = null;
                    try {
                        httpConn.setRequestMethod("GET");
                        httpConn.setDoOutput(true);
                        httpConn.setConnectTimeout(8000);
                        httpConn.setReadTimeout(8000);
                        httpConn.connect();
                        reader = new BufferedReader(
                                new InputStreamReader((FilterInputStream) httpConn.getContent()));
                        String line = reader.readLine();
                        String value = "";
                        while (line != null) {
                            if (line.startsWith(MOD_STATUS_ACCESSES)) {
                                value = line.substring((MOD_STATUS_ACCESSES + MOD_STATUS_SUFFIX).length());
                                modStatsTable.put("bwHttpAccesses", value);
                            } else if (line.startsWith(MOD_STATUS_KBYTES)) {
                                value = line.substring((MOD_STATUS_KBYTES + MOD_STATUS_SUFFIX).length());
                                modStatsTable.put("bwHttpKBytesServed", value);
                            } else if (line.startsWith(MOD_STATUS_UPTIME)) {
                                value = line.substring((MOD_STATUS_UPTIME + MOD_STATUS_SUFFIX).length());
                                modStatsTable.put("bwHttpServerUptime", value);
                            } else if (line.startsWith(MOD_STATUS_REQ_PER_SEC)) {
                                value = truncateValue(line, MOD_STATUS_REQ_PER_SEC);
                                modStatsTable.put("bwHttpRequestsPerSecond", value);
                            } else if (line.startsWith(MOD_STATUS_BYTES_PER_SEC)) {
                                value = truncateValue(line, MOD_STATUS_BYTES_PER_SEC);
                                modStatsTable.put("bwHttpBytesPerSecond", value);
                            } else if (line.startsWith(MOD_STATUS_BYTES_PER_REQ)) {
                                value = truncateValue(line, MOD_STATUS_BYTES_PER_REQ);
                                modStatsTable.put("bwHttpBytesPerRequest", value);
                            } else if (line.startsWith(MOD_STATUS_BUSY)) {
                                value = line.substring((MOD_STATUS_BUSY + MOD_STATUS_SUFFIX).length());
                                modStatsTable.put("bwHttpWorkersBusy", value);
                            } else if (line.startsWith(MOD_STATUS_IDLE)) {
                                value = line.substring((MOD_STATUS_IDLE + MOD_STATUS_SUFFIX).length());
                                modStatsTable.put("bwHttpWorkersIdle", value);
                            }
                            line = reader.readLine();
                        }
                    } finally {
                        if (reader != null) {
                            reader.close();
                        }
                        httpConn.disconnect();
                    }
                } catch (Exception e) {
                    logger.log(BwLogger.Severity.ERROR, SIGNATURE, "Failed to update PMs with Apache's mod_status.");
                }
            }
        }

        /** @exclude */
        private String truncateValue(String line, String statString) {
            String unFormatedValue = line.substring((statString + MOD_STATUS_SUFFIX).length());
            return Integer.toString((int) Float.parseFloat(unFormatedValue));
        }
    }
    
    /**
     * Periodically discovers the XS servers and keeps OCI-C connections open to them.
     */
    private class PersistentConnectionsEngine implements Runnable {
        
        private boolean enabled = false;
        private Thread discoveryThread = null;
        
        /** @exclude */
        public synchronized void start() {
        	if ( !enabled ) {
        		this.performDiscovery();
        		this.enabled = true;
        		this.discoveryThread = new Thread(
	                    this,
	                    "BwCommunicationMgr:"+
	                    PersistentConnectionsEngine.class.getSimpleName()
	            );
	            discoveryThread.setDaemon(true);
	            discoveryThread.start();
        	}
        }
        
        public synchronized void stop() {
        	if ( enabled ) {
        		enabled = false;
        		discoveryThread.interrupt();
        	}
        }
        
        /** @exclude */
        private void performDiscovery() {
            // Set fall back mechanism by connecting directly to AS cluster
            InetAddress[] xsAddresses = new InetAddress[]{ config.asClusterPrimaryAddress, config.asClusterSecondaryAddress };
            
            // Direct AS XS discovery
            if(config.nsClusterAddress != null) {
	        	boolean querySuccessful = false;
	        	try {
					for (InetAddress nsCandidate : InetAddress.getAllByName(config.nsClusterAddress)) {
		                try {
		                    stats.bwWebContainerNsASDiscoveryAttempts.increment();
		                    GetAllHostingNeNodeAddressesRequest req = 
		                        new GetAllHostingNeNodeAddressesRequest(nsCandidate, config.nsLocationAPIPort, false, true, null);
		                    GetAllHostingNeNodeAddressesResponse resp = req.sendWaitReply();
		                    if(resp != null && !resp.isError()){
		                        if (logger.isInfo()) {
		                            logger.log(BwLogger.Severity.INFO, SIGNATURE, "NSPortalAPI success on " + req.toString() + logger.newline
		                                    + resp.toString());
		                        }
		                        InetAddress[] xsNewAddresses = resp.getResolvedClusters();
		                        if( xsNewAddresses != null ) {
		                            xsAddresses = xsNewAddresses;
		        	        		querySuccessful = true;
		                            break;
		                        }
		                    } else {
		                        if (resp != null) {
		                            logger.log(BwLogger.Severity.ERROR, SIGNATURE, "NSPortalAPI error on " + req.toString() + logger.newline
		                                    + resp.toString());
		                        } else {
		                            logger.log(BwLogger.Severity.ERROR, SIGNATURE, "NSPortalAPI failure on " + req.toString());
		                        }
		                    }
		                } catch (Exception e) {
		                    logger.log(BwLogger.Severity.ERROR, SIGNATURE, "NSPortalAPI failure: " + e.getMessage());
		                }
		                if(querySuccessful == false) {
		                    stats.bwWebContainerNsASDiscoveryAttemptsFailed.increment();
		                }
	        		}
	        	} catch (UnknownHostException e) {
	                logger.log(BwLogger.Severity.ERROR, SIGNATURE, "NS name resolving failed: " + e.getMessage());
				}
            }
            if(logger.isTrace() && xsAddresses != null) {
                StringBuilder sb = new StringBuilder();
                sb.append("XS Discovery - servers list { ");
                for (InetAddress xsToLog : xsAddresses) {
                    if ( xsToLog != null ) {
                        sb.append(IPNormalization.toNormalizedString(xsToLog.getHostAddress())).append(" ");
                    }
                }
                sb.append("}");
                logger.log(BwLogger.Severity.TRACE, SIGNATURE, sb.toString());
            }
            // Connect to each discovered XS
            for (InetAddress xsCandidate : xsAddresses) {
                if(xsCandidate != null) {
		            BcctConnection connection = getXSConnection(new InetSocketAddress(xsCandidate, getOCICPort()));       
		            if(connection == null) {
		                logger.log(BwLogger.Severity.ERROR,PersistentConnectionsEngine.class.getName(),"Unable to connect OCI-C to " + IPNormalization.toNormalizedString(xsCandidate));
		            }
		        }
            }
        }
        
        /** @exclude */
        @Override
        public void run() {
            while (enabled) {
                try {
                    Thread.sleep(1000*config.ocicDiscoveryPeriodSecs);
                    this.performDiscovery();
                } catch ( InterruptedException e ) {
                    // woken up by stop(), loop condition is checked again
                } catch ( Exception ex ) {
                    logger.log(BwLogger.Severity.ERROR,PersistentConnectionsEngine.class.getName(),"Unexpected error: " + ex.getMessage());
                }
            }
        }
        
    }
    
    /** @exclude */ 
    private class OCICServerListener extends BcctDefaultConnectionListener {

        private ProtocolListener applicationCallback = null;
        private LinkedBlockingQueue<BcctMessageTracker> messageQueue = null;
        private ThreadPoolExecutor threadPool = null;
        private Worker[] msgProcessors = null;

        /** @exclude */
        public OCICServerListener() {
            
            logger.log(BwLogger.Severity.TRACE,SIGNATURE,"Starting OCI-C application threads...");

            // initialize the objects
            messageQueue = new LinkedBlockingQueue<BcctMessageTracker>(config.ocicMessageQueueSize);
            threadPool = new ThreadPoolExecutor(
                config.ocicApplicationThreads,
                config.ocicApplicationThreads,
                10000,
                TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<Runnable>()
            );
            threadPool.setThreadFactory(new ThreadFactory() {
                private AtomicInteger threadCounter = new AtomicInteger();
                private ThreadGroup threadGroup = new ThreadGroup(OCICServerListener.class.getSimpleName() + " Thread Group");

                public Thread newThread(Runnable r) {
                    Thread thread = new Thread(this.threadGroup,
                            r,
                            "BwCommunicationMgr:"+
                            OCICServerListener.class.getSimpleName()+
                            "-"+this.threadCounter.getAndIncrement()
                    );
                    return thread;
                }
                
            });
            
            // start the application threads
            msgProcessors = new Worker[ config.ocicApplicationThreads ];
            for(int i=0; i < config.ocicApplicationThreads; i++ ) {
                msgProcessors[i] = new Worker();
                threadPool.execute(msgProcessors[i]);
            }
        }
        
        /** @exclude */
        public void setApplicationCallback(ProtocolListener callback) {
            this.applicationCallback = callback;
        }
        
        /** @exclude */
        public void packetReceived(BcctConnection connection, BcctPacket packet) {
            if( packet.isMessage() ){
                stats.bwWebContainerOCICMessagesReceived.increment();
                BcctMessageTracker job = new BcctMessageTracker(packet.getMessageId(), connection);
                job.attachMessage(packet);
                if( !this.messageQueue.offer(job) ) {
                    stats.bwWebContainerOCICMessagesRejected.increment();
                    logger.log(BwLogger.Severity.WARN,MessageListener.class.getName(),"Message queue is full, ignoring incoming message.");
                }
            }
            else{
                stats.bwWebContainerOCICResponses.increment();
                BcctMessageTracker job = new BcctMessageTracker(packet.getRepliesToId(), connection);
                job.attachMessage(packet);
                if( !this.messageQueue.offer(job) ) {
                    stats.bwWebContainerOCICResponsesRejected.increment();
                    logger.log(BwLogger.Severity.WARN,MessageListener.class.getName(),"Message queue is full, ignoring incoming OCI-C response.");
                }
            }
        }
        
        /** @exclude */
        public void processMessage(BcctMessageTracker job) {
            ProtocolListener upper = applicationCallback;
            if(upper == null) {
                stats.bwWebContainerOCICMessagesRejected.increment();
                logger.log(BwLogger.Severity.TRACE,this.getClass().getName(),"No client available for delivery, ignoring incoming message.");
                return;
            }
            stats.bwWebContainerOCICMessagesDelivered.increment();
            try {
                switch(upper.getSupportedFormat()){
	                case STRINGFORMAT:
	                    upper.recvMessage(decodeXmlDocument(job.packet.getPayload()), job);
	                    break;
	                case BYTEFORMAT:
	                    upper.recvMessage(job.packet.getPayload().rewind(), job);
	                    break;
	                default:
	                    logger.log(BwLogger.Severity.ERROR,this.getClass().getName(),"Unhandeled message format requested by application");
                }
            }
            catch(Exception e){
                logger.log(BwLogger.Severity.ERROR,this.getClass().getName(),"Message notification failed: " + e.getMessage());
            }
        }
        
        /** @exclude */
        public void processResponse(BcctMessageTracker job) {
            ProtocolListener upper = applicationCallback;
            if(upper == null) {
                logger.log(BwLogger.Severity.TRACE,this.getClass().getName(),"No application callback available for delivery, ignoring queued message.");
                return;
            }
            try {
                switch(upper.getSupportedFormat()) {
                    case STRINGFORMAT:
                        upper.recvReply(decodeXmlDocument(job.packet.getPayload()), job);
                        break;
                    case BYTEFORMAT:
                        upper.recvReply(job.packet.getPayload().rewind(), job);
                        break;
                    default:
                        stats.bwWebContainerOCICResponsesRejected.increment();
                        logger.log(BwLogger.Severity.ERROR,this.getClass().getName(),"Unhandeled message format requested by application");
                }
            }
            catch(Exception e){
                logger.log(BwLogger.Severity.ERROR,this.getClass().getName(),"Message notification failed: " + e.getMessage());
            }
            // Close the packet after all call back from application have been performed
            job.detachMessage();  
        }
        
        /** @exclude */
        public void shutdown() {
            // stop the message processor threads
            try {
                logger.log(BwLogger.Severity.TRACE,SIGNATURE,"Stopping OCI-C application threads...");
                if( this.msgProcessors != null ) {
                    for( Worker msgProcessor : this.msgProcessors ) {
                    	msgProcessor.stop();
                    }
                }
                threadPool.shutdownNow();
                threadPool.awaitTermination(30, TimeUnit.SECONDS);
            } catch (Exception e) {
                logger.log(BwLogger.Severity.ERROR,SIGNATURE,"Problem stopping OCI-C application threads " + e.getMessage());
            }
            int activeThreads = threadPool.getActiveCount();
            if (activeThreads != 0) {
                logger.log(BwLogger.Severity.ERROR,SIGNATURE,"Failed to stop " + activeThreads + " OCI-C application thread(s).");
            }
            // cleanup message queue
            if(!this.messageQueue.isEmpty()) {
                logger.log(BwLogger.Severity.WARN,SIGNATURE,"Clearing unprocessed messages from the OCI-C message queue.");
                BcctMessageTracker job = this.messageQueue.poll();
                while(job != null) {
                    if(job.packet.getMsgType() == 2) {
                        stats.bwWebContainerOCICMessagesRejected.increment();                  
                    }
                    job = this.messageQueue.poll();
                }
            }
        }

        private class Worker implements Runnable {

            private boolean enabled = true;

            public Worker() {
                // nothing to do
            }

            public void stop() {
                this.enabled = false;
            }

            public void run() {
                BcctMessageTracker job = null;

                while(this.enabled) {
                    try {
                        job = messageQueue.take();
                        if(logger.isInfo()){
                            logger.log(BwLogger.Severity.INFO,this.getClass().getSimpleName(),"Rx OCI-C packet #"+job.msgId+" from " + IPNormalization.toNormalizedString(job.remoteEndPoint));
                        }
                        // message type 2 is an incoming message, anything else a response
                        if(job.packet.getMsgType() == 2) {
                            processMessage(job);
                        } else {
                            processResponse(job);
                        }
                    } catch ( InterruptedException e ) {
                        // woken up on shutdown, loop condition is checked again
                    } catch (Exception e) {
                        logger.log(BwLogger.Severity.ERROR, this.getClass().getName(), "Message notification thread error " + e.getMessage());
                    }
                }
                logger.log(BwLogger.Severity.TRACE,this.getClass().getName(),"Stopping message notification thread");
            }
        }
    }
    
    /** @exclude */ 
    private class OCIPServerListener extends BcctDefaultConnectionListener {

        private ProtocolListener applicationCallback = null;
        private LinkedBlockingQueue<BcctMessageTracker> messageQueue = null;
        private ThreadPoolExecutor threadPool = null;
        private Worker[] msgProcessors = null;

        /** @exclude */
        public OCIPServerListener() {
            
            logger.log(BwLogger.Severity.TRACE,SIGNATURE,"Starting OCI-P application threads...");

            // initialize the objects
            messageQueue = new LinkedBlockingQueue<BcctMessageTracker>(config.ocipMessageQueueSize);
            threadPool = new ThreadPoolExecutor(
                config.ocipApplicationThreads,
                config.ocipApplicationThreads,
                10000,
                TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<Runnable>()
            );
            threadPool.setThreadFactory(new ThreadFactory() {
                private AtomicInteger threadCounter = new AtomicInteger();
                private ThreadGroup threadGroup = new ThreadGroup(OCIPServerListener.class.getSimpleName() + " Thread Group");

                public Thread newThread(Runnable r) {
                    Thread thread = new Thread(this.threadGroup,
                            r,
                            "BwCommunicationMgr:"+
                            OCIPServerListener.class.getSimpleName() + 
                            "-" + this.threadCounter.getAndIncrement()
                    );
                    return thread;
                }
                
            });
            
            // start the application threads
            msgProcessors = new Worker[ config.ocipApplicationThreads ];
            for(int i=0; i < config.ocipApplicationThreads; i++ ) {
                msgProcessors[i] = new Worker();
                threadPool.execute(msgProcessors[i]);
            }
        }
        
        /** @exclude */
        public void setApplicationCallback(ProtocolListener callback) {
            this.applicationCallback = callback;
        }

       /** @exclude */
        @Override
        public void packetReceived(BcctConnection connection, BcctPacket packet) {
            if( packet.isMessage() ){
                logger.log(BwLogger.Severity.INFO,this.getClass().getName(),"Rx OCI-P message #" + packet.getMessageId() + " unexpected, discarding.");
            }
            else{
            	stats.bwWebContainerOCIResponses.increment();
            	if(threadPool != null) {
            		BcctMessageTracker job = new BcctMessageTracker(packet.getRepliesToId(), connection);
                    job.attachMessage(packet);
            		if( !this.messageQueue.offer(job) ) {
                        stats.bwWebContainerOCIResponsesRejected.increment();
            			logger.log(BwLogger.Severity.ERROR,this.getClass().getName(),"Message queue is full, ignoring incoming OCI-P response.");
            		}
            	}
            }
        }
        
        /** @exclude */
        public void processPacket(BcctMessageTracker job) {
            ProtocolListener upper = applicationCallback;
            if(upper == null) {
                logger.log(BwLogger.Severity.TRACE,this.getClass().getName(),"No application callback available for delivery, ignoring queued message.");
                return;
            }
            try {
                switch(upper.getSupportedFormat()) {
                    case STRINGFORMAT:
                        upper.recvReply(decodeXmlDocument(job.packet.getPayload()), job);
                        break;
                    case BYTEFORMAT:
                        upper.recvReply(job.packet.getPayload().rewind(), job);
                        break;
                    default:
                        stats.bwWebContainerOCIResponsesRejected.increment();
                        logger.log(BwLogger.Severity.ERROR,this.getClass().getName(),"Unhandeled message format requested by application");
                }
            }
            catch(Exception e){
                logger.log(BwLogger.Severity.ERROR,this.getClass().getName(),"Message notification failed: " + e.getMessage());
            }
            // Close the packet after all call back from application have been performed
            job.detachMessage();  
        }
        
        /** @exclude */
        public void shutdown() {
            // stop the message processor threads
            try {
                logger.log(BwLogger.Severity.TRACE,SIGNATURE,"Stopping OCI-P application threads...");
                if( this.msgProcessors != null ) {
                    for( Worker msgProcessor : this.msgProcessors ) {
                    	msgProcessor.stop();
                    }
                }
                threadPool.shutdownNow();
                threadPool.awaitTermination(30,TimeUnit.SECONDS);
            } catch (Exception e) {
                logger.log(BwLogger.Severity.ERROR,SIGNATURE,"Problem stopping OCI-P application threads " + e.getMessage());
            }
            int activeThreads = threadPool.getActiveCount();
            if (activeThreads != 0) {
                logger.log(BwLogger.Severity.ERROR,SIGNATURE,"Failed to stop " + activeThreads + " OCI-P application thread(s).");
            }
            // cleanup message queue
            if(!this.messageQueue.isEmpty()) {
            	logger.log(BwLogger.Severity.WARN,SIGNATURE,"Clearing unprocessed messages from the OCI-P message queue.");
            	stats.bwWebContainerOCIResponsesRejected.setValue((Long) stats.bwWebContainerOCIResponsesRejected.getValue() + messageQueue.size());
            	messageQueue.clear();
            }
        }

        private class Worker implements Runnable {

            private boolean enabled = true;

            public Worker() {
                // nothing to do
            }

            public void stop() {
                this.enabled = false;
            }

            public void run() {
                BcctMessageTracker job = null;

                while(this.enabled) {
                    try {
                        job = messageQueue.take();
                        if(logger.isInfo()){
                        	logger.log(BwLogger.Severity.INFO,this.getClass().getSimpleName(),"Rx OCI-P packet #"+job.msgId+" from " + IPNormalization.toNormalizedString(job.remoteEndPoint));
                        }
                        processPacket(job);
                    } catch ( InterruptedException e ) {
                        // woken up on shutdown, loop condition is checked again
                    } catch (Exception e) {
                        logger.log(BwLogger.Severity.ERROR, this.getClass().getName(), "Message notification thread error " + e.getMessage());
                    }
                }
                logger.log(BwLogger.Severity.TRACE,this.getClass().getName(),"Stopping message notification thread");
            }
        }
    }

  /** @exclude */ 
    private class MessageListener extends BcctDefaultConnectionListener {

        /** @exclude */
    	@Override
        public void packetReceived(BcctConnection connection, BcctPacket packet) {
            BcctConnection.Listener upper = null;
            
            synchronized (protocolListenersMutex)
            {
                // protocol 6 is OCI-P, protocol 15 is OCI-C
                switch(packet.getProtocol()){
                case BcctConstants.APP_PROTOCOL_AS_OCI:
                    upper = (BcctConnection.Listener)ocipListener;
                    break;
                case BcctConstants.APP_PROTOCOL_AS_OCIC:
                    upper = (BcctConnection.Listener)ocicListener;
                    break;
                default:
                    break;
                }
            }
            if(upper != null){
                upper.packetReceived(connection, packet);
            }
            else if(logger.isInfo()) {
                logger.log(BwLogger.Severity.INFO,this.getClass().getSimpleName(),"Rx ignoring packet #" + packet.getMessageId() + " from " + IPNormalization.toNormalizedString(connection.getRemoteEndpoint()));
            }
        }
    }
    
    private enum SSOType {
    	sso0,
    	sso1 }
    
    /** 
     *  Login token container
     */
    public static class LoginToken {
        protected String value = null;
        protected Principal principal = null;
        protected Object userData = null;
        
        protected LoginToken(Principal principal, Object userData, String value) {
            this.principal = principal;
            this.userData = userData;
            this.value = value;
        }
        
        /**
         * @return the login token value passed as argument of validateLoginToken(String).
         */
        public String getValue(){
            return this.value;
        }
        
        /** 
         * @return the user Principal generated during token generation.
         */
        public Principal getPrincipal() {
            return this.principal;
        }

        /** 
         * @return the data passed during login token generation as a parameter of generateLoginToken(Principal, Object).
         */
        public Object getUserData() {
            return userData;
        }
    }
    
    /** @exclude */
    private class TransactionCounter {
    	private long periodCounter = 0;
    	private long periodTime = System.currentTimeMillis();
    	
    	public synchronized long peg() {
    		long currentTime = System.currentTimeMillis();
    		long deltaTime = currentTime - this.periodTime;
    		// check if periode has expired
    		if(deltaTime > config.appTransLimitPeriodMSecs) {
    			// synchronize period time to pass periods
    			deltaTime = deltaTime % config.appTransLimitPeriodMSecs;
    			this.periodTime = currentTime - deltaTime;
    			this.periodCounter = 1;
    		} else {
    			this.periodCounter++;
    		}
    		return this.periodCounter;
    	}
    }

}

package com.belrito.xsp.app.server;

import com.belrito.xsp.BwCommunicationMgr;
import com.belrito.xsp.BwLogger;
import com.belrito.xsp.app.base.IXSPAppConfiguration;
import com.belrito.xsp.app.logging.XSPAppChannelLogger;
import com.belrito.xsp.app.logging.XSPAppLogger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * A Base implementation of the ServletContextListener interface which should be sub-classed by 
 * the client application's ServletContextListener class. This implementation creates and manages 
 * application context, initializes the logger, communication manager. Any clean-up activity for the 
 * application should also be performed in the destroyed method. Property configuration is also loaded. 
 * The Application specific configuration parameter can be loaded using 'webAppConfigFile' parameter.
 * 
 */
public abstract class XSPAppServletContextListener implements ServletContextListener {
		
    /**
     * This is the name of the JNDI environment entry, looked up under java:comp/env, that holds
     * the property file name.
     */
    private final String CONFIG_FILE_NAME = "webAppConfigFile";
    
	/**
	 * Application context instance 
	 */
	protected XSPBaseAppContext appContext = null;
	private Boolean isLogConfigEnabled;
	
	protected XSPBaseAppContext createBWAppContext(ServletContext servletContext){
	    return new XSPBaseAppContext(servletContext);
	}
	
	protected abstract String getApplicationName();
	
	/* (non-Javadoc)
	 * @see javax.servlet.ServletContextListener#contextInitialized(javax.servlet.ServletContextEvent)
	 */
	@Override
	public void contextInitialized(ServletContextEvent sce) {
	    /*
		 intialize private appContext and store in servletContext, then
		 - parse the manifest
		 - parse Applciation's web.xml
		 - read Application's configuration file
		 - post read Applciation's configuration
		 - create required loggers and store them in application's context
		 - create and initialize BWCommunicationMgr, overriding configuration
		 - store the application's security manager
	    */
		ServletContext servletContext = sce.getServletContext();	
		// The context is stored in the servlet context first so that filters can find it under
		// "XSPAppContext" in their init.
		this.appContext = this.createBWAppContext(servletContext);
		servletContext.setAttribute("XSPAppContext", this.appContext);
		// The manifest and web.xml are parsed before configuration is read.
		// readApplicationConfiguration logs the version from "webAppVersion", and
		// initializeLoggers needs both "logConfig" and "webAppDisplayName".
		this.parseMANIFESTFile(servletContext, this.appContext);
		this.parseWebXMLConfig(servletContext, this.appContext);
		
		IXSPAppConfiguration configuration = new Configuration();
		// Defaults go in first so that values from the property file overwrite them.
		this.setDefaultApplicationConfiguration(configuration);
		this.readApplicationConfiguration(configuration);
		// This must come before postReadApplicationConfiguration, which reads the configuration
		// back through the context.
		this.appContext.setResourceConfiguration(configuration);
		this.postReadApplicationConfiguration(configuration);
        
		this.initializeLoggers();
		
		this.appContext.log(BwLogger.Severity.INFO, "XSPAppServletContextListener", "Base Applciation Initialization Started for " + 
                this.getApplicationName());
		
		// mask the admin password while the configuration is logged, then restore it
		String provisioningAdapterAdminPassword = configuration.getConfiguration(
				"provisioning.adapter.admin.password");
		// The password is masked in the shared configuration only while it is logged twice. It is
		// restored before overrideCommunicationManagerSettings, so the manager receives the real
		// value.
		if (provisioningAdapterAdminPassword != null) {
			configuration.setConfiguration("provisioning.adapter.admin.password", "****");
		}
		this.appContext.log(BwLogger.Severity.DEBUG, "XSPAppServletContextListener",  
				"Configuration for " + this.getApplicationName() + " : \n" + configuration.toString());			
		// Write the configuration to the server log
		this.appContext.logServer("XSPApp DEBUG", 
        "ServletContextListener Configuration for " + this.getApplicationName() + " : \n" + configuration.toString());			
		if (provisioningAdapterAdminPassword != null) {
			configuration.setConfiguration("provisioning.adapter.admin.password", provisioningAdapterAdminPassword);
		}
		
		// create the realm security manager
		XSPAppRealmSecurityManager securityManager = this.getRealmSecurityManager();		
		this.appContext.setSecurityManager(securityManager);
		this.appContext.setAttribute("XsiRealmSecurity", securityManager.getSecurityParam(this.appContext));
		
		this.appContext.log(BwLogger.Severity.INFO, "XSPAppServletContextListener",
				"BwCommunicationMgr Started for " + this.getApplicationName());		

		// Settings and the log engine are applied before initialize so that the manager starts
		// with them.
		BwCommunicationMgr communicationMgr = BwCommunicationMgr.getInstance();

		// Override the default value from the configuration
		this.overrideCommunicationManagerSettings(configuration, communicationMgr);

        // Use the debug logger for the communication manager when no log config is used or dev environment logging is on
        if (!isLogConfigEnabled || this.appContext.isDevEnvironmentLoggingEnabled()) {
            // set the debug logger for communication manager
            communicationMgr.setLogEngine(
                    XSPAppLogger.getInstance(),
                    XSPAppLogger.getInstance().getLogLevel());            
        }
		
		// Initialize the communication mgr
		communicationMgr.initialize(servletContext);
		this.appContext.log(BwLogger.Severity.INFO, "XSPAppServletContextListener",
				"BwCommunicationMgr successfully Initialized for " + this.getApplicationName());		

		// add the pointer to the application context
		this.appContext.setCommunicationManager(communicationMgr);
		this.appContext.log(BwLogger.Severity.INFO, "XSPAppServletContextListener", "Base Applciation Initialization Done for " + this.getApplicationName());
	}

	private void initializeLoggers() {
	    
	    this.appContext.setAttribute("defaultApplicationChannel", 
        this.getApplicationChannelName());

        // Unboxing throws if "logConfig" was never set, but parseWebXMLConfig sets it on every
        // naming path. Channel logging is used only when log config is on and dev environment
        // logging is off; otherwise the debug logger is used.
        this.isLogConfigEnabled = (Boolean)this.appContext.getAttribute("logConfig");
        if(this.isLogConfigEnabled && !this.appContext.isDevEnvironmentLoggingEnabled()){

            // create the channel logger
            XSPAppChannelLogger xspChannelLogger = XSPAppChannelLogger.getInstance();
            xspChannelLogger.initialize(this.appContext);
            this.appContext.setChannelLogger(xspChannelLogger);
        }
        else{
            // create the debug logger
            XSPAppLogger logger = XSPAppLogger.getInstance();
            logger.initialize(this.appContext);
            this.appContext.setLogger(logger);
        }
                
        // Allow the application to initialize its own loggers
        this.initializeApplicationLogger(this.appContext);
    }
	
	/**
	 * The default value for the communication manager is overridden at this method.
	 * 
	 * @param configuration
	 * @param communicationMgr
	 */
	protected void overrideCommunicationManagerSettings(IXSPAppConfiguration configuration,
			BwCommunicationMgr communicationMgr) {

		// Every key is copied, including the admin password and keys meant only for the
		// application.
		Iterator<String> keys = configuration.getKeys();
		
		while(keys.hasNext()){
			
			String key = keys.next();
			communicationMgr.setConfiguration(key, configuration.getConfiguration(key));
		}		
	}
	
	/**
	 * This method can be overridden by the application to initialize its own loggers.
	 * 
	 * @param appContext
	 */
    protected void initializeApplicationLogger(XSPBaseAppContext appContext) {

    }

	/* (non-Javadoc)
	 * @see javax.servlet.ServletContextListener#contextDestroyed(javax.servlet.ServletContextEvent)
	 */
	@Override
	public void contextDestroyed(ServletContextEvent sce) {
		
	    /*
		 shut down application in reverse order to sequence in contextInitialized
		 the local logger might be needed for writing destruction log messages so do it before shutting down logger
		 the context logger for the channel/debug is also very useful for this purpose
	     */
		this.appContext.log(BwLogger.Severity.INFO, "XSPAppServletContextListener",  
				"Base Application shut down Started for" + this.getApplicationName());		
		
		// Stop the communication manager at first
		BwCommunicationMgr bwCommManager = (BwCommunicationMgr) this.appContext.
				getAttribute("com.belrito.xsp.BwCommunicationMgr");
		// The manager is stopped before the configuration is closed, reversing the start-up order.
		bwCommManager.shutdown();
		this.appContext.setCommunicationManager(null);
		
		// close and clear resource configuration options
		IXSPAppConfiguration configuration = this.appContext.getResourceConfiguration();
		// close empties the properties and drops them, so any later call on this configuration
		// throws NullPointerException.
		configuration.close();
		this.appContext.setResourceConfiguration(null);
		
		// clea the RealmSecurityManager
		this.appContext.setSecurityManager(null);
		this.appContext.log(BwLogger.Severity.INFO, "XSPAppServletContextListener",
			"Application finally shutting down for" + this.getApplicationName()); 

		// clear the logger and close at the very end
		XSPAppLogger logger = (XSPAppLogger)this.appContext.getLogger();
		// The logger is held in a local so that its thread can be shut down after the context is
		// closed. The reference may be null, which is why shutdown is guarded.
		this.appContext.setLogger(null);
		
		// close the application context
		this.appContext.close();		
		this.appContext = null;
		
		if(logger != null){

            // cleanup the logger to shutdown the thread and other resources
            logger.shutdown();
		}
	}

	/**
	 * Override this method to override the default client side security manager
	 * 
	 * @return an instance of the client security manager 
	 */
	public XSPAppRealmSecurityManager getRealmSecurityManager(){
		
		return new XSPAppRealmSecurityManager();
	}
	
	/**
	 * The default values for the mandatory properties can be set in this method
	 * 
	 * @param configuration to set the default configuration value
	 */
	protected void setDefaultApplicationConfiguration(IXSPAppConfiguration configuration){

        // 1024 KB is a 1 MB log file limit. A property file value for any of these keys replaces
        // its default.
        configuration.setConfiguration("bwLogger.webapp.maxFileSizeInKB", "1024");
        configuration.setConfiguration("app.resource.docpath", "URL!/docs");
        configuration.setConfiguration("app.resource.imagepath", "URL!/images");
        configuration.setConfiguration("app.resource.localizationpath", "URL!/i18n");
        configuration.setConfiguration("app.resource.propertiespath", "URL!/properties");
        configuration.setConfiguration("app.resource.xsdxmlpath", "URL!/xsdxml");
        configuration.setConfiguration("app.resource.miscpath", "URL!/misc");
        configuration.setConfiguration("app.internal.dev.environment.log.enabled", "false");
	}

	/**
	 * Prepare the final configuration after reading the application's configuration file
	 * this can be done using the resource configuration fetched from application context,
	 * or can be manually settig the resource configuration to application's context
	 * 
	 * @param configuration
	 */
	protected void postReadApplicationConfiguration(
			IXSPAppConfiguration configuration) {
		
		// log a copy of the configuration with the admin password masked
		Properties loggedProperties = this.appContext.getResourceConfiguration().getProperties();
		// getProperties returns a clone, so masking here leaves the real password in the
		// configuration.
		if (loggedProperties.containsKey("provisioning.adapter.admin.password")) {
			loggedProperties.setProperty("provisioning.adapter.admin.password", "****");
		}
		this.appContext.log(BwLogger.Severity.INFO, "BwServletContextListener", "BwServletContextListener " +
		"Configuration=\n " + loggedProperties);		
	}

    /**
     * Simple helper method: reads the META-INF/MANIFEST.MF file
     * and stores its main attributes in the application context
     *      
     * @param servletContext servlet context
     * @param appContext application context
     */
    protected void parseMANIFESTFile (ServletContext servletContext, XSPBaseAppContext appContext) {
        
        try {
            // A missing manifest gives a null stream, which Manifest fails to read. That failure,
            // like any read error, only logs a warning and leaves the attributes unset.
            InputStream in = servletContext.getResourceAsStream("/META-INF/MANIFEST.MF");
            Manifest manifest = new Manifest(in);
            in.close();
            Attributes attribs = manifest.getMainAttributes();
            appContext.setManifestAttributes(attribs);
        }
        catch (Exception e) {
            appContext.logServer("XSPApp Warning", "Failed to read MANIFEST.MF file\n");
        }
    }

    /**
     * parse the web.xml for the web app and read out some expected web.xml properties:
     *      webAppVersion
     *      webAppCustomDir
     *      logConfig
     * @param servletContext servlet context
     * @param appContext application context
     */
    protected void parseWebXMLConfig (ServletContext servletContext, XSPBaseAppContext appContext) {

        // read out web.xml DisplayName
        String webAppName = servletContext.getServletContextName();
        appContext.setAttribute("webAppDisplayName", webAppName);

        // read other webapp properties from the web.xml
        try {
            Context ctx = new InitialContext();
            Context env = (Context) ctx.lookup("java:comp/env");
            
            // get WebApplication Version from web.xml
            try{
                String webAppVersion  = (String) env.lookup("webAppVersion");
                appContext.setAttribute("webAppVersion", webAppVersion);
            } catch (NamingException e1){            
                appContext.logServer("XSPApp Warning", "Failed to read web app version from Applciation's web.xml properly\n", e1);
            }

            // get WebApp custom directory from web.xml
            try{
                String webAppCustomDir = (String) env.lookup("webAppCustomDir");
                appContext.setAttribute("webAppCustomDir", webAppCustomDir);
                
                // The path is built from the display name and the version. On Unix, "App" and
                // "1.0" give /var/broadworks/webapps/conf/App_1.0. If the version lookup failed,
                // the suffix is "_null".
                final String webAppCustomPhysicalDir = File.separator + "var" + File.separator + "broadworks" + File.separator 
                        + "webapps" + File.separator + "conf" + File.separator + appContext.getAttribute("webAppDisplayName") 
                        + "_" + (String)appContext.getAttribute("webAppVersion");
                appContext.setAttribute("webAppCustomPhysicalDir", webAppCustomPhysicalDir);
            } catch (NamingException e1){
                appContext.logServer("XSPApp Warning", "Failed to read webAppCustomDir from Applciation's web.xml properly\n");
            }

            // is LogConfig enabled
            try{
                // Any value, even "false", enables log config; only the entry's presence counts.
                String logConfig = (String)env.lookup("logConfig");
                appContext.setAttribute("logConfig", logConfig != null);
            }catch (NamingException ne){
                appContext.setAttribute("logConfig", false);
                appContext.logServer("XSPApp Warning", "Failed to read Log Config from Applciation's web.xml properly\n");
            }
        
        } catch (NamingException e) {
            // The flag is also set here so that the Boolean read in initializeLoggers never sees
            // null after a naming failure.
            appContext.setAttribute("logConfig", false);
            appContext.logServer("XSPApp Error", "Failed to parse Applciation's web.xml properly", e);
        }        
    }

    /**
     * returns WebApplication Version
     *      
     * @return String
     */
    protected String getApplicationVersion () {
        String webAppVersion = (String)appContext.getAttribute("webAppVersion");
        return webAppVersion;
    }
    
    /**
     * Get appliciation's configuration file specified in web.xml
     *      
     * @return the configuration file name, or null if it could not be read
     */
    protected String getApplicationConfigurationFile () {
        
        // This stays null when the entry cannot be read. readApplicationConfiguration then loads
        // no file, and the defaults stand.
        String webAppConfigFileName = null;
        try {
            Context ctx = new InitialContext();
            Context env = (Context) ctx.lookup("java:comp/env");        
            webAppConfigFileName = (String) env.lookup(CONFIG_FILE_NAME);        
        } catch (NamingException e) {
            appContext.logServer("XSPApp Error", "Failed to get Applciation's Configuration file name from web.xml using "
                    + CONFIG_FILE_NAME + " as environmental varible :\n" + e.getMessage() + "\n");
        }

        return webAppConfigFileName;
    }

    
    /**
     * Read the application's property file, named in web.xml, from the class path
     * into the given configuration.
     *      
     * @param configuration to store the read properties in
     */
    protected void readApplicationConfiguration(IXSPAppConfiguration configuration){

        InputStream cfgFile = null;

        try {
            String webAppConfigFileName = getApplicationConfigurationFile();            
            if(webAppConfigFileName != null) {
                appContext.logServer("XSPApp DEBUG", "Reading " + this.getApplicationName() + "_" + 
                        this.getApplicationVersion() + " application's property file " + webAppConfigFileName);
                Properties cfg = new Properties();
                // The file is resolved on the class path through the concrete subclass's class
                // loader, not on the file system.
                cfgFile = getClass().getClassLoader().getResourceAsStream(webAppConfigFileName);
                if(cfgFile != null) {
                    cfg.load(cfgFile);
                    cfgFile.close();
                    Enumeration<Object> e = cfg.keys();
                    while(e.hasMoreElements()) {
                        String key = (String)e.nextElement();
                        // Values are trimmed, but keys are not.
                        configuration.setConfiguration(key, cfg.getProperty(key).trim());
                    }
                } else {
                    appContext.logServer("XSPApp Error", "Could not locate the applciation's property file " + 
                    		webAppConfigFileName + " in the class path");
                }
            }
        }
        catch (Exception e) {
        	
        	// This releases the stream when loading fails partway through.
        	if(cfgFile != null){
        		
        		try {
					cfgFile.close();
				} catch (IOException e1) {
					// ignored, the load failure is logged below
				}
        	}
            appContext.logServer("XSPApp Error", "Failed to load Applciation's property file:\n", e);
        }        
    }

	/*
	 Simple in-memory configuration backed by a Properties object
	*/
    class Configuration implements IXSPAppConfiguration {
    	
    	Properties prop = new Properties();

    	/* (non-Javadoc)
    	 * @see com.belrito.xsp.app.base.IXSPAppConfiguration#getKeys()
    	 */
    	@Override
		public Iterator<String> getKeys() {
    		
			// A snapshot is returned, so callers can set values while iterating without disturbing
			// the underlying enumeration.
			ArrayList<String> list = new ArrayList<String>();
    		
    		Enumeration enumeration = this.prop.keys();  		
    		while(enumeration.hasMoreElements()) {
    			list.add((String)enumeration.nextElement());
    		}
    		
    		return list.iterator();
    	}

    	/* (non-Javadoc)
    	 * @see com.belrito.xsp.app.base.IXSPAppConfiguration#getConfiguration(java.lang.String)
    	 */
    	@Override
		public String getConfiguration(String key) {
    		
    		return this.prop.getProperty(key);
    	}

    	/* (non-Javadoc)
    	 * @see com.belrito.xsp.app.base.IXSPAppConfiguration#setConfiguration(java.lang.String, java.lang.String)
    	 */
    	@Override
		public void setConfiguration(String key, String value) {
    		
    		this.prop.setProperty(key, value);
    	}

    	/* (non-Javadoc)
    	 * @see com.belrito.xsp.app.base.IXSPAppConfiguration#getProperties()
    	 */
    	@Override
		public Properties getProperties() {
    		
    		// Callers get a copy, so changes to it do not reach this configuration.
    		return (Properties)this.prop.clone();
    	}

    	/* (non-Javadoc)
    	 * @see com.belrito.xsp.app.base.IXSPAppConfiguration#close()
    	 */
    	@Override
		public void close() {

    		this.prop.clear();
        	this.prop = null;
        }

        @Override
        public String toString() {
        	return this.prop.toString();
        }

    	/* (non-Javadoc)
    	 * @see com.belrito.xsp.app.base.IXSPAppConfiguration#getBooleanOption(java.lang.String, boolean)
    	 */
    	@Override
		public boolean getBooleanOption(String key, boolean defaultValue) {
    		
    		boolean result = defaultValue;
    		
    		try{
    			String value = this.getConfiguration(key);
    			if(value != null){
    				result = Boolean.parseBoolean(value);
    			}
    		}catch(Exception ignored){}
    		
    		return result;
    	}

    	/* (non-Javadoc)
    	 * @see com.belrito.xsp.app.base.IXSPAppConfiguration#getIntegerOption(java.lang.String, int)
    	 */
    	@Override
		public int getIntegerOption(String key, int defaultValue) {

    		int result = defaultValue;
    		
    		try{
    			// A missing or non-numeric value keeps defaultValue, and so does a number with
    			// surrounding spaces.
    			result = Integer.parseInt(this.getConfiguration(key));
    		}catch(Exception ignored){}
    		
    		return result;
    	}

    	/* (non-Javadoc)
    	 * @see com.belrito.xsp.app.base.IXSPAppConfiguration#getLongOption(java.lang.String, long)
    	 */
    	@Override
		public long getLongOption(String key, long defaultValue) {
    		
    		long result = defaultValue;
    		
    		try{
    			result = Long.parseLong(this.getConfiguration(key));
    		}catch(Exception ignored){}
    		
    		return result;
    	}
    }
    
    /**
     * This is null when web.xml has no display name.
     */
    public String getApplicationChannelName(){
        return (String) appContext.getAttribute("webAppDisplayName");
    }
}

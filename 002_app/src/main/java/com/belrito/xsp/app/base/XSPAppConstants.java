/*
 * Collects the string keys used for configuration entries, resource lookups, security block
 * settings and web parameters.
 */
package com.belrito.xsp.app.base;

public interface XSPAppConstants {

    /**
     * Every value here is a literal lookup key, so it must match, character for character, the key
     * used wherever the setting is stored.
     */
    public static final String KEY_XSP_CLUSTER_FQDN = "xsp.cluster.fqdn";
    
    public static final String KEY_APP_DISPLAY_NAME = "webAppDisplayName";
    
    public static final String KEY_APP_VERSION = "webAppVersion";
	
	public static final String KEY_APP_CUSTOM_DIR = "webAppCustomDir";
    
    public static final String KEY_APP_CUSTOM_PHYSICAL_DIR = "webAppCustomPhysicalDir";
    
    /**
     * The five bwLogger.webapp.* keys share a prefix and together describe the application's log
     * level, directory, size limit in kilobytes, file count and file name.
     */
    public static final String KEY_APP_LOG_LEVEL = "bwLogger.webapp.level";

    public static final String KEY_APP_LOG_DIRECTORY = "bwLogger.webapp.directory";

    public static final String KEY_APP_LOG_FILE_MAX_SIZE = "bwLogger.webapp.maxFileSizeInKB";

    public static final String KEY_APP_LOG_MAX_FILES = "bwLogger.webapp.maxNumberOfFiles";
    
    public static final String KEY_APP_LOG_FILE_NAME = "bwLogger.webapp.logFileName";
    
    public static final String KEY_APP_LOG_CONFIG = "logConfig";
    
    public static final String KEY_APP_APPLICATION_CHANNEL_NAME = "defaultApplicationChannel";
        
	/*********** XSPApp Resource Constants ***********/
	public static final String KEY_RESOURCE_XSP_COMMUNICATION_MGR = "com.belrito.xsp.BwCommunicationMgr";
    
    /**
     * Resource-registration names. Unlike the configuration keys above, these are names for
     * objects rather than dotted property paths.
     */
    public static final String KEY_RESOURCE_XSP_APP_CONTEXT = "XSPAppContext";
    
    public static final String KEY_RESOURCE_XSP_APP_CONFIGURATION = "XSPAppConfigurtion";
    
    public static final String KEY_RESOURCE_XSP_APP_LOGGER = "XSPAppLogger";
    
    public static final String KEY_RESOURCE_XSP_APP_SECURITY_MANAGER = "XSPAppSecurityManager";  
    
    public static final String KEY_RESOURCE_XSP_APP_CHANNEL_LOGGER = "XSPAppChannelLogger";
	
	/*********** End of XSPApp Resource Constants ***********/
    
	/*********** XSPApp Security Manager Config Parameters ***********/
	
    public static final String KEY_REALM_READBLOCKNAME = "block reads"; // No read operation are allowed.
    
    /**
     * Display names for security realms; the comments on each say which operations the realm
     * blocks.
     */
    public static final String KEY_REALM_ALLBLOCKNAME = "block all"; // No operation are allowed.
    
    public static final String KEY_REALM_WRITEBLOCKNAME = "block writes"; // only modification of resource is blocked. 
    
    public static final String KEY_REALM_AUTHBLOCKNAME = "authentication required";
    
    /**
     * Configuration keys that pair with the realm names above, one per blocking mode.
     */
    public static final String KEY_REALM_READBLOCKCONFIGPARAM = "security.block.read";
    
    public static final String KEY_REALM_ALLBLOCKCONFIGPARAM = "security.block.all";
    
    public static final String KEY_REALM_WRITEBLOCKCONFIGPASRAM = "security.block.write";
    
    /*********** End of XSPApp Security Manager Config Parameters ***********/
	
	public static final String KEY_APP_RESOURCE_IMAGEPATH = "app.resource.imagepath";
	
	/**
	 * The app.resource.* keys name a directory path for each kind of bundled resource.
	 */
	public static final String KEY_APP_RESOURCE_LOCALIZATIONPATH = "app.resource.localizationpath";
	
	public static final String KEY_APP_RESOURCE_XSDXMLPATH = "app.resource.xsdxmlpath";
	
	public static final String KEY_APP_RESOURCE_PROPERTIESPATH = "app.resource.propertiespath";
	
	public static final String KEY_APP_RESOURCE_DOCPATH = "app.resource.docpath";
	
	public static final String KEY_APP_RESOURCE_MISCPATH = "app.resource.miscpath";
		
	/**
	 * Web-facing parameter name, distinct from the dotted configuration keys.
	 */
	public static final String WEBKEY_XSP_APP_REALM_SECURITY_PARAM = "XsiRealmSecurity";
	
	public static final String KEY_XSP_APP_NAME_FOR_OCIC = "bwConnection.ocic.application";

	public static final String KEY_BW_ALLOW_DN_AUTHENTICATION = "bwIntegration.allowDNAuthentication";
	
	public static final String KEY_WEBAPPTRANS_LIMIT_PERIOD = "bwOverload.webapp.transactionLimitPeriod";
	
	/**
	 * Two separate switches: one for developer logging and one for internal dev-environment
	 * logging.
	 */
	public static final String KEY_DEVELOPER_LOG_ENABLED = "app.developer.log.enabled";
	
	public static final String KEY_DEV_ENVIRONMENT_LOGGING_ENABLED = "app.internal.dev.environment.log.enabled";
	
	public static final String KEY_XSP_REDIRECTION_URL =  "xsp.redirection.url";
}

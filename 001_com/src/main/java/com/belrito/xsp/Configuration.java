package com.belrito.xsp;

import com.belrito.util.inet.IPNormalization;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Application configuration
 */
public class Configuration {

    /**
     * Integration Mode enumeration
     */
    public static enum IntegrationMode {
        /** Communicate with Network Server   */
        NS,
        /** Communicate with Application Server */
        AS,
        /** Perform null operations on all integration interfaces */
        NONE
    };

    /** Default integration mode */
    public static final IntegrationMode DEFAULT_MODE = IntegrationMode.NS;

    /** Default OCI-P port */
    public static final short DEFAULT_AS_OCIP_PORT = 2220;
    /** Default OCI-P secure port */
    public static final short DEFAULT_AS_OCIP_SECUREPORT = 2320;
    /** Default OCI-C port */
    public static final short DEFAULT_AS_OCIC_PORT = 2221;
    /** Default OCI-C secure port */
    public static final short DEFAULT_AS_OCIC_SECUREPORT = 2321;
    /** Default Location API port */
    public static final short DEFAULT_LOCATION_API_PORT = 80;

    /** Default setting for secondary host provisioning */
    public static final boolean DEFAULT_PROVISION_SECONDARY = false;
    /** Default setting for enabling external auth agent */
    public static final boolean DEFAULT_ALLOW_EXTAUTH_AGENT = false;
    /** Default setting for enabling DN authentication */
    public static final boolean DEFAULT_ALLOW_DN_AUTHENTICATION = true;

    /** Default reconnect time in seconds */
    public static final int DEFAULT_RECONNECT_TIME = 30;
    /** Default connect timeout in seconds */
    public static final int DEFAULT_CONNECT_TIMEOUT = 30;
    /** Default response timeout in seconds */
    public static final int DEFAULT_RESPONSE_TIMEOUT = 30;

    /** Default "use secure connections" setting */
    public static final boolean DEFAULT_SERVER_SECURED = false;

    /** Default OCI-C application name */
    public static final String DEFAULT_OCIC_APPLICATION = "";
    /** Default OCI-C persistent connections setting */
    public static final boolean DEFAULT_OCIC_USE_PERSISTENT_CONNECTIONS = false;
    /** Default OCI-C endpoint discovery period in seconds */
    public static final int DEFAULT_OCIC_DISCOVERY_PERIOD = 60;
    /** Default OCI-C notification message queue size */
    public static final int DEFAULT_OCIC_MESSAGE_QUEUE_SIZE = 500;
    /** Default OCI-C notification processing threads */
    public static final int DEFAULT_OCIC_APPLICATION_THREADS = 4;
    /** Default OCI-P notification message queue size */
    public static final int DEFAULT_OCIP_MESSAGE_QUEUE_SIZE = 500;
    /** Default OCI-P notification processing threads */
    public static final int DEFAULT_OCIP_APPLICATION_THREADS = 4;

    /** Default setting for AS compatibility check */
    public static final boolean DEFAULT_CHECK_AS_COMPATIBILITY = false;

    /** Default setting for enabling web authentication server */
    public static final boolean DEFAULT_EXTAUTH_USE_WAS = false;
    /** Default setting for web authentication server support of Basic scheme credentials */
    public static final boolean DEFAULT_EXTAUTH_WAS_SUPPORTS_BASIC_CREDENTIALS = false;
    /** Default web authentication server URL */
    public static final String DEFAULT_EXTAUTH_WAS_URL = null;
    /** Default web authentication server timeout in seconds */
    public static final int DEFAULT_EXTAUTH_WAS_TIMEOUT = 8;

    /** Default global application transaction limit per 'period' */
    public static final int DEFAULT_TRANSACTION_LIMIT_GLOBAL = 100;
    /** Default per-user application transaction limit per 'period' */
    public static final int DEFAULT_TRANSACTION_LIMIT_USER = 5;
    /* Default global/per-user transaction limit period in seconds */
    public static final int DEFAULT_TRANSACTION_LIMIT_PERIOD = 1;

    /** Default cache entry time-to-live */
    public static final long DEFAULT_CACHE_TTL = Long.MAX_VALUE;
    /** Default number of entries allowed in cache */
    public static final long DEFAULT_CACHE_ELEMENTS = Long.MAX_VALUE;
    /** Default size of the cache */
    public static final long DEFAULT_CACHE_SIZE = Long.MAX_VALUE;

    /** Configuration filename */
    public static final String CONFIG_FILENAME = "BwCommunicationUtility.properties";
    /** BroadWorks base directory */
    private static final String BROADWORKS_BASE_PATH = new StringBuilder().append(File.separator).append("usr").append(File.separator)
            .append("local").append(File.separator).append("broadworks").append(File.separator).append("bw_base").toString();

    /**
     * Configuration parameters from properties file
     */
    private Properties properties = new Properties();

    /** Flag indicating if running on BroadWorks app server */
    protected boolean runningOnBroadWorks = false;

    /** Integration mode */
    public static final String CONFIG_PARAM_MODE = "bwIntegration.mode";
    /** Network Server address (IPv4 or IPv6) */
    public static final String CONFIG_PARAM_NSADDRESS = "bwIntegration.seed.nsClusterAddress";
    /** Application Server primary address (IPv4 or IPv6) */
    public static final String CONFIG_PARAM_ASPRIMARY_ADDRESS = "bwIntegration.seed.asPrimaryAddress";
    /** Application Server secondary address (IPv4 or IPv6) */
    public static final String CONFIG_PARAM_ASSECONDARY_ADDRESS = "bwIntegration.seed.asSecondaryAddress";
    /** Application Server OCI-P port */
    public static final String CONFIG_PARAM_AS_OCIP_PORT = "bwIntegration.seed.asOCIPPort";
    /** Application Server OCI-P secure port */
    public static final String CONFIG_PARAM_AS_OCIP_SECUREPORT = "bwIntegration.seed.asOCIPSecurePort";
    /** Application Server OCI-C port */
    public static final String CONFIG_PARAM_AS_OCIC_PORT = "bwIntegration.seed.asOCICPort";
    /** Application Server OCI-C secure port */
    public static final String CONFIG_PARAM_AS_OCIC_SECUREPORT = "bwIntegration.seed.asOCICSecurePort";
    /** Flag to enable provisioning on secondary Application Server */
    public static final String CONFIG_PARAM_PROVISION_SECONDARY = "bwIntegration.provisionOnSecondary";
    /** Flag allow non-local external authentication of users */
    public static final String CONFIG_PARAM_ALLOW_EXTAUTH_AGENT = "bwIntegration.allowExtAuthAgent";
    /** Flag to allow users to re-authenticate another user by providing the other user's directory numbers */
    public static final String CONFIG_PARAM_ALLOW_DN_AUTHENTICATION = "bwIntegration.allowDNAuthentication";
    /** Reconnect timer in seconds */
    public static final String CONFIG_PARAM_SERVER_RECONNECT_TIMER = "bwConnection.reconnectTimer";
    /** Connect timeout in seconds */
    public static final String CONFIG_PARAM_SERVER_CONNECT_TIMEOUT = "bwConnection.connectTimeout";
    /** Response timeout in seconds */
    public static final String CONFIG_PARAM_SERVER_RESPONSE_TIMEOUT = "bwConnection.responseTimeout";
    /** Enable secure socket connections */
    public static final String CONFIG_PARAM_SERVER_SECURED = "bwConnection.secured";
    /** Network Server OCI-C application name */
    public static final String CONFIG_PARAM_OCIC_APPLICATION = "bwConnection.ocic.application";
    /** OCI-C persistent connections setting */
    public static final String CONFIG_PARAM_OCIC_USE_PERSISTENT_CONNECTIONS = "bwConnection.ocic.usePersistentConnections";
    /** OCI-C endpoint discovery period in seconds */
    public static final String CONFIG_PARAM_OCIC_DISCOVERY_PERIOD = "bwConnection.ocic.discoveryPeriod";
    /** OCI-C notification message queue size */
    public static final String CONFIG_PARAM_OCIC_MESSAGE_QUEUE_SIZE = "bwConnection.ocic.messageQueueSize";
    /** OCI-C notification processing threads */
    public static final String CONFIG_PARAM_OCIC_APPLICATION_THREADS = "bwConnection.ocic.applicationThreads";
    /** OCI-P notification message queue size */
    public static final String CONFIG_PARAM_OCIP_MESSAGE_QUEUE_SIZE = "bwConnection.ocip.messageQueueSize";
    /** OCI-P notification processing threads */
    public static final String CONFIG_PARAM_OCIP_APPLICATION_THREADS = "bwConnection.ocip.applicationThreads";
    /**
     * Flag to allow the Application server protocol version to be dynamically checked on connection.
     */
    public static final String CONFIG_PARAM_CHECK_AS_COMPATIBILITY = "bwIntegration.checkASCompatibility";

    /** Comma separated list of trusted hosts for API access */
    public static final String CONFIG_PARAM_TRUSTED_HOSTS = "bwSecurity.trustedHosts";
    /** Set to true allow Basic authentication scheme */
    public static final String CONFIG_PARAM_TRUST_BASICAUTH = "bwSecurity.trustBasicAuth";

    /** Maximum global transactions per period */
    public static final String CONFIG_PARAM_WEBAPPTRANS_LIMIT_GLOBAL = "bwOverload.webapp.globalTransactionLimit";
    /** Maximum transactions per period per user */
    public static final String CONFIG_PARAM_WEBAPPTRANS_LIMIT_USER = "bwOverload.webapp.userTransactionLimit";
    /** Transaction limit period in seconds */
    public static final String CONFIG_PARAM_WEBAPPTRANS_LIMIT_PERIOD = "bwOverload.webapp.transactionLimitPeriod";

    /** Flag to enable web authentication server */
    public static final String CONFIG_PARAM_EXTAUTH_WAS_ENABLE = "bwIntegration.was.enable";
    /** Web authentication server URL */
    public static final String CONFIG_PARAM_EXTAUTH_WAS_URL = "bwIntegration.was.url";
    /** Web authentication server timeout in seconds */
    public static final String CONFIG_PARAM_EXTAUTH_WAS_TIMEOUT = "bwIntegration.was.timeout";
    /**
     * Set to true if the Web authentication server supports the Basic authentication scheme with user credentials.
     */
    public static final String CONFIG_PARAM_EXTAUTH_WAS_SUPPORTS_BASIC_CREDENTIALS =
            "bwIntegration.was.supportsBasicCredentials";

    /** Cache entry time-to-live */
    public static final String CONFIG_PARAM_CACHE_TTL_MS = "bwCache.ttl";
    /** Maximum cache elements/entries */
    public static final String CONFIG_PARAM_CACHE_ELEMENTS = "bwCache.elements";
    /** Maximum cache storage size */
    public static final String CONFIG_PARAM_CACHE_SIZE = "bwCache.size";

    /**
     * Construct instance using file-based configuration
     */
    public Configuration() {

        InputStream cfgFile = null;

        // Determine if we are running on BroadWorks by checking if the base directory exists
        File bwBasePath = new File(BROADWORKS_BASE_PATH);
        // Any existing path at this location counts as BroadWorks, whether it is a directory or a
        // file.
        runningOnBroadWorks = bwBasePath.exists();

        try {
            // Load an internal properties file as a default
            cfgFile = getClass().getClassLoader().getResourceAsStream(CONFIG_FILENAME);
            if (cfgFile != null) {
                properties.load(cfgFile);
            }
        } catch (IOException e) {
            System.out.println(e);
            // Clearing after a failed read discards entries loaded before the error, so the
            // defaults are applied all together or not at all.
            properties.clear();
        } finally {
            if (cfgFile != null) {
                try {
                    cfgFile.close();
                } catch (IOException e) {
                    System.out.println(e);
                }
            }
        }
    }

    /**
     * Sets the value of one option
     * @param name The name of the option
     * @param value The value of the option
     */
    protected void setOption(String name, String value) {
        // This changes only the raw property. The typed fields reflect it only after
        // validateOptions runs again.
        properties.setProperty(name, value);
    }

    /**
     * Get the current value of an option
     * @param name The name of the option
     * @return The current value of the option
     */
    public String getOption(String name) {
        // This returns the raw string from the properties, or null when the key is absent, not the
        // parsed field value.
        return properties.getProperty(name);
    }

    /** Integration mode */
    protected IntegrationMode integrationMode = DEFAULT_MODE;
    /** Network Server address */
    protected String nsClusterAddress = null;
    /** Network Server Location API port */
    protected int nsLocationAPIPort = DEFAULT_LOCATION_API_PORT;
    /** Application Server primary address */
    protected InetAddress asClusterPrimaryAddress = null;
    /** Application Server secondary address */
    protected InetAddress asClusterSecondaryAddress = null;
    /** Application Server OCI-P port */
    protected int asClusterOCIPPort = DEFAULT_AS_OCIP_PORT;
    /** Application Server OCI-P secure port */
    protected int asClusterOCIPSecurePort = DEFAULT_AS_OCIP_SECUREPORT;
    /** Application Server OCI-C port */
    protected int asClusterOCICPort = DEFAULT_AS_OCIC_PORT;
    /** Application Server OCI-C secure port */
    protected int asClusterOCICSecurePort = DEFAULT_AS_OCIC_SECUREPORT;
    /** Flag to enable provisioning on secondary Application Server */
    protected boolean integrationUseSecondary = DEFAULT_PROVISION_SECONDARY;
    /** Flag allow non-local external authentication of users */
    protected boolean allowExtAuthAgent = DEFAULT_ALLOW_EXTAUTH_AGENT;
    /** Flag to allow users to re-authenticate another user by providing the other user's directory numbers */
    protected boolean allowDnAuthentication = DEFAULT_ALLOW_DN_AUTHENTICATION;
    /** Reconnect timer in milliseconds */
    protected int reconnectTimerMSecs = DEFAULT_RECONNECT_TIME * 1000;
    /** Connect timeout in milliseconds */
    protected int connectTimeoutMSecs = DEFAULT_CONNECT_TIMEOUT * 1000;
    /** Response timeout in milliseconds */
    protected int responseTimeoutMSecs = DEFAULT_RESPONSE_TIMEOUT * 1000;
    /** Use secure socket connections */
    protected boolean useSecureConnections = DEFAULT_SERVER_SECURED;
    /** Network Server OCI-C application name */
    protected String ocicApplication = DEFAULT_OCIC_APPLICATION;
    /** OCI-C persistent connections setting */
    protected boolean ocicUsePersistentConnections = DEFAULT_OCIC_USE_PERSISTENT_CONNECTIONS;
    /** OCI-C endpoint discovery period in seconds */
    protected int ocicDiscoveryPeriodSecs = DEFAULT_OCIC_DISCOVERY_PERIOD;
    /** OCI-C notification message queue size */
    protected int ocicMessageQueueSize = DEFAULT_OCIC_MESSAGE_QUEUE_SIZE;
    /** OCI-C notification processing threads */
    protected int ocicApplicationThreads = DEFAULT_OCIC_APPLICATION_THREADS;
    /** OCI-P notification message queue size */
    protected int ocipMessageQueueSize = DEFAULT_OCIP_MESSAGE_QUEUE_SIZE;
    /** OCI-P notification processing threads */
    protected int ocipApplicationThreads = DEFAULT_OCIP_APPLICATION_THREADS;
    /** Maximum global transactions per period */
    protected long appTransLimitGlobal = DEFAULT_TRANSACTION_LIMIT_GLOBAL;
    /** Maximum transactions per period per user */
    protected long appTransLimitUser = DEFAULT_TRANSACTION_LIMIT_USER;
    /** Transaction limit period in milliseconds */
    protected long appTransLimitPeriodMSecs = DEFAULT_TRANSACTION_LIMIT_PERIOD * 1000;
    /** Enable/disable version check on connect to communication partners */
    protected boolean checkASCompatibility = DEFAULT_CHECK_AS_COMPATIBILITY;
    /** Enable OCI-C connections in App Server mode */
    protected boolean ocicAllowedInAsMode = false;
    /** Logging level for communication utilities */
    protected String internalLogLevel = null;
    /** Set of host addresses for trusted hosts */
    protected Set<String> trustedHosts = new HashSet<String>(8);
    /** Flag to enable web authentication server */
    protected boolean webAuthenticationServerEnable = DEFAULT_EXTAUTH_USE_WAS;
    /** Web authentication server URL */
    protected String webAuthenticationServerUrl = DEFAULT_EXTAUTH_WAS_URL;
    /** Web authentication server timeout in milliseconds */
    protected int webAuthenticationServerTimeoutMsecs = DEFAULT_EXTAUTH_WAS_TIMEOUT * 1000;
    /** TRUE if the web authentication server supports the Basic authentication scheme with user credentials */
    protected boolean webAuthenticationServerSupportsBasicCredentials =
            DEFAULT_EXTAUTH_WAS_SUPPORTS_BASIC_CREDENTIALS;

    /**
     * Dumps the configuration to a string.
     * @return String containing configuration data
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {

        StringBuilder settings = new StringBuilder();
        settings.append("Configuration settings:\n");
        settings.append(new StringBuilder().append("runningOnBroadWorks=").append(runningOnBroadWorks).append("\n")
                .toString());
        settings.append(new StringBuilder().append("integrationMode=").append(integrationMode).append("\n").toString());
        // The NS address is normalized from its raw configured string, while the AS addresses
        // below are normalized from resolved InetAddress values.
        settings.append(new StringBuilder().append("nsClusterAddress=")
                .append(IPNormalization.toNormalizedString(nsClusterAddress)).append("\n").toString());
        settings.append(new StringBuilder().append("nsLocationAPIPort=").append(nsLocationAPIPort).append("\n")
                .toString());
        settings.append(new StringBuilder().append("asClusterPrimaryAddress=")
                .append(IPNormalization.toNormalizedString(asClusterPrimaryAddress)).append("\n").toString());
        settings.append(new StringBuilder().append("asClusterSecondaryAddress=")
                .append(IPNormalization.toNormalizedString(asClusterSecondaryAddress)).append("\n").toString());
        settings.append(new StringBuilder().append("asClusterOCIPPort=").append(asClusterOCIPPort).append("\n")
                .toString());
        settings.append(new StringBuilder().append("asClusterOCIPSecurePort=").append(asClusterOCIPSecurePort)
                .append("\n").toString());
        settings.append(new StringBuilder().append("asClusterOCICPort=").append(asClusterOCICPort).append("\n")
                .toString());
        settings.append(new StringBuilder().append("asClusterOCICSecurePort=").append(asClusterOCICSecurePort)
                .append("\n").toString());
        settings.append(new StringBuilder().append("integrationUseSecondary=").append(integrationUseSecondary)
                .append("\n").toString());
        settings.append(new StringBuilder().append("allowExtAuthAgent=").append(allowExtAuthAgent).append("\n")
                .toString());
        settings.append(new StringBuilder().append("allowDnAuthentication=").append(allowDnAuthentication).append("\n")
                .toString());
        // The timers are shown in milliseconds as stored, so a configured 30 appears as 30000.
        settings.append(new StringBuilder().append("reconnectTimeMSecs=").append(reconnectTimerMSecs).append("\n")
                .toString());
        settings.append(new StringBuilder().append("responseTimeoutMSecs=").append(responseTimeoutMSecs).append("\n")
                .toString());
        settings.append(new StringBuilder().append("useSecureConnections=").append(useSecureConnections).append("\n")
                .toString());
        settings.append(new StringBuilder().append("ocicApplication=").append(ocicApplication).append("\n").toString());
        settings.append(new StringBuilder().append("ocicUsePersistentConnections=")
                .append(ocicUsePersistentConnections).append("\n").toString());
        settings.append(new StringBuilder().append("ocicDiscoveryPeriod=").append(ocicDiscoveryPeriodSecs).append("\n")
                .toString());
        settings.append(new StringBuilder().append("ocicMessageQueueSize=").append(ocicMessageQueueSize).append("\n")
                .toString());
        settings.append(new StringBuilder().append("ocicApplicationThreads=").append(ocicApplicationThreads)
                .append("\n").toString());
        settings.append(new StringBuilder().append("ocipMessageQueueSize=").append(ocipMessageQueueSize).append("\n")
                .toString());
        settings.append(new StringBuilder().append("ocipApplicationThreads=").append(ocipApplicationThreads)
                .append("\n").toString());
        settings.append(new StringBuilder().append("appTransLimitGlobal=").append(appTransLimitGlobal).append("\n")
                .toString());
        settings.append(new StringBuilder().append("appTransLimitUser=").append(appTransLimitUser).append("\n")
                .toString());
        settings.append(new StringBuilder().append("appTransLimitPeriodMSecs=").append(appTransLimitPeriodMSecs)
                .append("\n").toString());
        settings.append(new StringBuilder().append("checkASCompatibility=").append(checkASCompatibility).append("\n")
                .toString());
        settings.append(new StringBuilder().append("webAuthenticationServerEnable=")
                .append(webAuthenticationServerEnable).append("\n").toString());
        settings.append(new StringBuilder().append("webAuthenticationServerUrl=")
                .append(webAuthenticationServerUrl).append("\n").toString());
        settings.append(new StringBuilder().append("webAuthenticationServerTimeoutMsecs=")
                .append(webAuthenticationServerTimeoutMsecs).append("\n").toString());
        settings.append(new StringBuilder().append("webAuthenticationServerSupportsBasicCredentials=")
                .append(webAuthenticationServerSupportsBasicCredentials).append("\n").toString());
        // The trusted hosts are held in a HashSet, so the order in which they appear here is not
        // defined and can differ from the file.
        settings.append(new StringBuilder().append("trustedHosts=")
                .append(buildSeparatedList(trustedHosts, ",")).append("\n").toString());
        return settings.toString();

    }

    /**
     * Load custom options file
     * @param filename The pathname of the custom options file
     */
    protected void loadCustomFile(String filename) {
        FileInputStream in = null;
        try {
            // Loaded keys override same-named keys from the bundled defaults, and all other keys
            // stay. On a missing file or read error the trace is printed and execution goes on;
            // entries read before a mid-file error remain.
            in = new FileInputStream(filename);
            properties.load(in);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Validate the configuration options
     * @return Returns false if there was an error in the configuration
     */
    protected boolean validateOptions() {

        String value = null;
        boolean errorFound = false;

        // Config file: bwIntegration.mode
        value = properties.getProperty(CONFIG_PARAM_MODE);
        if (value != null) {
            // The match is exact and case-sensitive, so "ns" or "As" counts as an unsupported mode
            // and sets the error flag while the mode keeps its previous value.
            if (value.compareTo("NS") == 0) {
                integrationMode = IntegrationMode.NS;
            } else if (value.compareTo("AS") == 0) {
                integrationMode = IntegrationMode.AS;
            } else if (value.compareTo("NONE") == 0) {
                integrationMode = IntegrationMode.NONE;
                // Choosing NONE returns at once, so every option after the mode, including
                // addresses, ports, timeouts, flags and trusted hosts, keeps the value it already
                // had, and the result is always true.
                return true;
            } else {
                System.out.println("Unsupported integration mode");
                errorFound = true;
            }
        }

        // Config file: bwIntegration.seed.nsClusterAddress
        nsClusterAddress = properties.getProperty(CONFIG_PARAM_NSADDRESS);
        try {
            if (nsClusterAddress != null) {
                // The lookup only tests that the name resolves. The stored value is still the raw
                // string, and an unresolvable name is only a warning, never an error, unlike the
                // Application Server addresses below.
                InetAddress.getByName(nsClusterAddress);
            }
        } catch (UnknownHostException e) {
            System.out.println(new StringBuilder().append("Warning, unknown NS cluster address: ")
                    .append(nsClusterAddress).toString());
        }
        // This check ignores whether the lookup above failed, so any non-null string satisfies it
        // in NS mode.
        if ((integrationMode == IntegrationMode.NS) && (nsClusterAddress == null)) {
            System.out.println("Missing Network Server address");
            errorFound = true;
        }

        // Config file: bwIntegration.seed.asPrimaryAddress
        value = properties.getProperty(Configuration.CONFIG_PARAM_ASPRIMARY_ADDRESS);
        try {
            // An absent key keeps the current address, null at first. A failed lookup also leaves
            // the previous value in place but marks the configuration invalid.
            asClusterPrimaryAddress = (value != null) ? InetAddress.getByName(value) : asClusterPrimaryAddress;
        } catch (UnknownHostException e) {
            System.out.println(new StringBuilder().append("Unknown host ").append(value).toString());
            errorFound = true;
        }

        // Config file: bwIntegration.seed.asSecondaryAddress
        value = properties.getProperty(Configuration.CONFIG_PARAM_ASSECONDARY_ADDRESS);
        try {
            asClusterSecondaryAddress = (value != null) ? InetAddress.getByName(value) : asClusterSecondaryAddress;
        } catch (UnknownHostException e) {
            System.out.println(new StringBuilder().append("Unknown host ").append(value).toString());
            errorFound = true;
        }

        // Config file: bwIntegration.seed.asOCIPPort
        value = properties.getProperty(Configuration.CONFIG_PARAM_AS_OCIP_PORT);
        // Integer.parseInt throws NumberFormatException on an empty or non-numeric value. Nothing
        // here catches it, so it leaves validateOptions with no boolean result and stops parsing
        // of every later option.
        asClusterOCIPPort = (value != null) ? Integer.parseInt(value) : asClusterOCIPPort;

        // Config file: bwIntegration.seed.asOCIPSecurePort
        value = properties.getProperty(Configuration.CONFIG_PARAM_AS_OCIP_SECUREPORT);
        asClusterOCIPSecurePort = (value != null) ? Integer.parseInt(value) : asClusterOCIPSecurePort;

        // Config file: bwIntegration.seed.asOCICPort
        value = properties.getProperty(Configuration.CONFIG_PARAM_AS_OCIC_PORT);
        asClusterOCICPort = (value != null) ? Integer.parseInt(value) : asClusterOCICPort;

        // Config file: bwIntegration.seed.asOCICSecurePort
        value = properties.getProperty(Configuration.CONFIG_PARAM_AS_OCIC_SECUREPORT);
        asClusterOCICSecurePort = (value != null) ? Integer.parseInt(value) : asClusterOCICSecurePort;

        // One resolved Application Server address, primary or secondary, is enough to pass this
        // check in AS mode.
        if ((integrationMode == IntegrationMode.AS) && (asClusterPrimaryAddress == null)
                && (asClusterSecondaryAddress == null)) {
            System.out.println("Missing Application Server address");
            errorFound = true;
        }

        // Config file: bwIntegration.provisionOnSecondary
        value = properties.getProperty(Configuration.CONFIG_PARAM_PROVISION_SECONDARY);
        // Boolean.parseBoolean yields true only for "true" in any letter case. Any other present
        // value, such as "yes" or "1", sets the flag to false rather than keeping the default.
        integrationUseSecondary = (value != null) ? Boolean.parseBoolean(value) : integrationUseSecondary;

        // Config file: bwIntegration.allowExtAuthAgent
        value = properties.getProperty(Configuration.CONFIG_PARAM_ALLOW_EXTAUTH_AGENT);
        allowExtAuthAgent = (value != null) ? Boolean.parseBoolean(value) : allowExtAuthAgent;

        // Config file: bwIntegration.allowDNAuthentication
        value = properties.getProperty(Configuration.CONFIG_PARAM_ALLOW_DN_AUTHENTICATION);
        allowDnAuthentication = (value != null) ? Boolean.parseBoolean(value) : allowDnAuthentication;

        // Config file: bwConnection.reconnectTimer
        value = properties.getProperty(Configuration.CONFIG_PARAM_SERVER_RECONNECT_TIMER);
        // The file gives seconds and the field holds milliseconds, so 30 becomes 30000. The
        // product is computed in int, so values above 2147483 seconds wrap around.
        reconnectTimerMSecs = (value != null) ? Integer.parseInt(value) * 1000 : reconnectTimerMSecs;

        // Config file: bwConnection.connectTimeout
        value = properties.getProperty(Configuration.CONFIG_PARAM_SERVER_CONNECT_TIMEOUT);
        connectTimeoutMSecs = (value != null) ? Integer.parseInt(value) * 1000 : connectTimeoutMSecs;

        // Config file: bwConnection.responseTimeout
        value = properties.getProperty(Configuration.CONFIG_PARAM_SERVER_RESPONSE_TIMEOUT);
        responseTimeoutMSecs = (value != null) ? Integer.parseInt(value) * 1000 : responseTimeoutMSecs;

        // Config file: bwConnection.secured
        value = properties.getProperty(Configuration.CONFIG_PARAM_SERVER_SECURED);
        useSecureConnections = (value != null) ? Boolean.parseBoolean(value) : useSecureConnections;

        // Config file: bwConnection.ocic.application
        value = properties.getProperty(Configuration.CONFIG_PARAM_OCIC_APPLICATION);
        ocicApplication = (value != null) ? value : ocicApplication;

        // Config file: bwConnection.ocic.usePersistentConnections
        value = properties.getProperty(Configuration.CONFIG_PARAM_OCIC_USE_PERSISTENT_CONNECTIONS);
        ocicUsePersistentConnections = (value != null) ? Boolean.parseBoolean(value) : ocicUsePersistentConnections;

        // Config file: bwConnection.ocic.discoveryPeriod
        value = properties.getProperty(Configuration.CONFIG_PARAM_OCIC_DISCOVERY_PERIOD);
        ocicDiscoveryPeriodSecs = (value != null) ? Integer.parseInt(value) : ocicDiscoveryPeriodSecs;

        // Config file: bwConnection.ocic.messageQueueSize
        value = properties.getProperty(Configuration.CONFIG_PARAM_OCIC_MESSAGE_QUEUE_SIZE);
        ocicMessageQueueSize = (value != null) ? Integer.parseInt(value) : ocicMessageQueueSize;

        // Config file: bwConnection.ocic.applicationThreads
        value = properties.getProperty(Configuration.CONFIG_PARAM_OCIC_APPLICATION_THREADS);
        ocicApplicationThreads = (value != null) ? Integer.parseInt(value) : ocicApplicationThreads;

        // Config file: bwConnection.ocip.messageQueueSize
        value = properties.getProperty(Configuration.CONFIG_PARAM_OCIP_MESSAGE_QUEUE_SIZE);
        ocipMessageQueueSize = (value != null) ? Integer.parseInt(value) : ocipMessageQueueSize;

        // Config file: bwConnection.ocip.applicationThreads
        value = properties.getProperty(Configuration.CONFIG_PARAM_OCIP_APPLICATION_THREADS);
        ocipApplicationThreads = (value != null) ? Integer.parseInt(value) : ocipApplicationThreads;

        // Config file: bwOverload.webapp.globalTransactionLimit
        value = properties.getProperty(Configuration.CONFIG_PARAM_WEBAPPTRANS_LIMIT_GLOBAL);
        // The limits are parsed as int before being widened to the long field, so a configured
        // value must fit in the int range.
        appTransLimitGlobal = (value != null) ? Integer.parseInt(value) : appTransLimitGlobal;

        // Config file: bwOverload.webapp.userTransactionLimit
        value = properties.getProperty(Configuration.CONFIG_PARAM_WEBAPPTRANS_LIMIT_USER);
        appTransLimitUser = (value != null) ? Integer.parseInt(value) : appTransLimitUser;

        // Config file: bwOverload.webapp.transactionLimitPeriod
        value = properties.getProperty(Configuration.CONFIG_PARAM_WEBAPPTRANS_LIMIT_PERIOD);
        // The multiplication happens in int before the result is widened to long. A period of 2
        // gives 2000 ms, while values above 2147483 seconds wrap before reaching the long field.
        appTransLimitPeriodMSecs = (value != null) ? Integer.parseInt(value) * 1000 : appTransLimitPeriodMSecs;

        // Config file: bwInternal.ocic.allowInAsMode
        value = properties.getProperty("bwInternal.ocic.allowInAsMode");
        ocicAllowedInAsMode = (value != null) ? Boolean.parseBoolean(value) : ocicAllowedInAsMode;

        // Config file: bwInternal.logLevel
        value = properties.getProperty("bwInternal.logLevel");
        internalLogLevel = (value != null) ? value : internalLogLevel;

        // Config file: bwIntegration.checkASCompatibility
        value = properties.getProperty(Configuration.CONFIG_PARAM_CHECK_AS_COMPATIBILITY);
        checkASCompatibility = (value != null) ? Boolean.parseBoolean(value) : checkASCompatibility;

        // Config file: bwIntegration.was.enable
        value = properties.getProperty(Configuration.CONFIG_PARAM_EXTAUTH_WAS_ENABLE);
        webAuthenticationServerEnable = (value != null) ? Boolean.parseBoolean(value) : webAuthenticationServerEnable;

        // Config file: bwIntegration.was.url
        value = properties.getProperty(Configuration.CONFIG_PARAM_EXTAUTH_WAS_URL);
        webAuthenticationServerUrl = (value != null) ? value : webAuthenticationServerUrl;

        // Config file: bwIntegration.was.timeout
        value = properties.getProperty(Configuration.CONFIG_PARAM_EXTAUTH_WAS_TIMEOUT);
        webAuthenticationServerTimeoutMsecs =
                (value != null) ? (Integer.parseInt(value) * 1000) : webAuthenticationServerTimeoutMsecs;

        // Config file: bwIntegration.was.supportsBasicCredentials
        value = properties.getProperty(Configuration.CONFIG_PARAM_EXTAUTH_WAS_SUPPORTS_BASIC_CREDENTIALS);
        webAuthenticationServerSupportsBasicCredentials =
                (value != null) ?
                        Boolean.parseBoolean(value) :
                        webAuthenticationServerSupportsBasicCredentials;

        // Config file: bwSecurity.trustedHosts
        value = properties.getProperty(CONFIG_PARAM_TRUSTED_HOSTS);
        if (value != null) {
            // Hosts are added to the existing set rather than replacing it, so calling this method
            // again keeps earlier hosts. Duplicates collapse because the set is a HashSet.
            parseSeparatedList(trustedHosts, value, ",");
        }

        // True means no error was flagged. Fields parsed before an error keep their new values
        // either way.
        return !errorFound;

    }

    /**
     * Joins the elements of a collection with a separator
     * @param list The list to join
     * @param separator The separator character
     * @return the concatenated separated list
     */
    protected String buildSeparatedList(Collection<String> list, String separator) {

        int count = list.size();
        // The initial capacity is a guess of about 16 characters per element. The builder grows if
        // needed, and an empty collection yields "".
        StringBuilder buff = new StringBuilder(16 * count);
        boolean first = true;

        Iterator<String> iterator = list.iterator();
        String s;
        while (iterator.hasNext()) {
            s = iterator.next();
            // The separator goes before every element except the first, so there is no leading or
            // trailing separator.
            if (first) {
                first = false;
            } else {
                buff.append(separator);
            }
            buff.append(s);
        }

        return buff.toString();
    }

    /**
     * Populate a collection with elements separated by the passed separator
     * @param list The collection to add the elements to
     * @param input The separated input string
     * @param separator The separator characters
     */
    protected void parseSeparatedList(Collection<String> list, String input, String separator) {
        // Delimiters are not returned and empty tokens are skipped, so "a,,b" gives "a" and "b".
        // Tokens are not trimmed, so "a, b" gives "a" and " b".
        StringTokenizer tokz = new StringTokenizer(input, separator, false);
        while (tokz.hasMoreTokens()) {
            list.add(tokz.nextToken());
        }
    }

}

/*
 * Holds the connector's protocol settings and fills them from text values, such as configuration
 * attributes. Each typed setter parses its string through validateInteger or validateBoolean. A
 * value that won't parse becomes the built-in default, and an integer outside its range is clamped
 * to the nearest bound; either way a warning is logged. Free-form extra settings live in a
 * separate name-to-object table. logConfig writes the typed values and that table to the logger in
 * a single CONFIG record.
 */
package com.belrito.xsp.xmlconnector;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class XspXmlProtocolConfig {

	/**
	 * Each setting has a MIN/DEF/MAX triple: DEF seeds the field in the constructor and replaces
	 * unparsable input, while MIN and MAX are the clamp bounds. Every MAX is at most 3600, so the
	 * short casts in the setters cannot overflow.
	 */
	private static final int NUM_THREADS_MIN			= 1;
	private static final int NUM_THREADS_DEF			= 200;
	private static final int NUM_THREADS_MAX			= 1000;

	private static final int KEEP_ALIVE_PERIOD_MIN		= 5;
	private static final int KEEP_ALIVE_PERIOD_DEF		= 30;
	private static final int KEEP_ALIVE_PERIOD_MAX		= 3600;

	private static final int LINK_TIMEOUT_MIN			= 1;
	private static final int LINK_TIMEOUT_DEF			= 2;
	private static final int LINK_TIMEOUT_MAX			= 10;

	private static final int SESSION_TIMEOUT_MIN		= 1;
	private static final int SESSION_TIMEOUT_DEF		= 5;
	private static final int SESSION_TIMEOUT_MAX		= 60;

	private static final int LISTENING_PORT_MIN			= 1;
	private static final int LISTENING_PORT_DEF			= 8011;
	private static final int LISTENING_PORT_MAX			= 65535;

	private static final boolean ENABLED_DEF			= false;
	private static final boolean SSL_DEF				= false;
	private static final boolean VALIDATION_DEF			= false;

	/**
	 * Standard java.util.logging logger; every warning from validation and the logConfig dump go
	 * through it.
	 */
	protected Logger tomcatLog;

	private boolean				enabled;
	private int					port;
	private boolean				SSLEnabled;
	private short				maxThreads;
	private short				keepAlivePeriod;
	private short				linkTimeout;
	private short				sessionTimeout;
	private boolean				schemaValidation;
	/**
	 * Extra settings not covered by the typed fields. Hashtable rejects null keys and null values
	 * with a NullPointerException, so setAttribute can throw on either.
	 */
	private Hashtable<String, Object>	attributes;

	/**
	 * Starts every field at its DEF value, so a setting whose setter is never called keeps its
	 * default.
	 */
	protected XspXmlProtocolConfig() {
		enabled				= ENABLED_DEF;
		port				= LISTENING_PORT_DEF;
		SSLEnabled			= SSL_DEF;
		maxThreads			= NUM_THREADS_DEF;
		keepAlivePeriod		= KEEP_ALIVE_PERIOD_DEF;
		linkTimeout			= LINK_TIMEOUT_DEF;
		sessionTimeout		= SESSION_TIMEOUT_DEF;
		schemaValidation	= VALIDATION_DEF;
		attributes			= new Hashtable<String, Object>();

		tomcatLog = Logger.getLogger("com.belrito.xsp.xmlconnector");
	}

	public boolean isEnabled()
	{
		return enabled;
	}

	public int getPort()
	{
		return port;
	}

	public boolean isSSLEnabled()
	{
		return SSLEnabled;
	}

	public short getMaxThreads()
	{
		return maxThreads;
	}

	public short getKeepAlivePeriod()
	{
		return keepAlivePeriod;
	}

	public short getLinkTimeout()
	{
		return linkTimeout;
	}

	public short getSessionTimeout()
	{
		return sessionTimeout;
	}

	public boolean isSchemaValidation()
	{
		return schemaValidation;
	}


	public void setEnabled(String enabled)
	{
		this.enabled = validateBoolean("enabled", ENABLED_DEF, enabled);
	}

	/**
	 * For example, "70000" is clamped to 65535, "0" is raised to 1, and "abc" falls back to 8011.
	 */
	public void setPort(String port)
	{
		this.port = validateInteger("port", LISTENING_PORT_MIN, LISTENING_PORT_MAX, LISTENING_PORT_DEF, port);
	}

	public void setSSLEnabled(String SSLEnabled)
	{
		this.SSLEnabled = validateBoolean("SSLEnabled", SSL_DEF, SSLEnabled);
	}

	public void setMaxThreads(String maxThreads)
	{
		// The returned int is already inside [1, 1000], so narrowing it to short keeps the value;
		// "5000" becomes 1000.
		this.maxThreads = (short)validateInteger("maxThreads", NUM_THREADS_MIN, NUM_THREADS_MAX, NUM_THREADS_DEF, maxThreads);
	}

	public void setKeepAlivePeriod(String keepAlivePeriod)
	{
		this.keepAlivePeriod = (short)validateInteger("keepAlivePeriod", KEEP_ALIVE_PERIOD_MIN, KEEP_ALIVE_PERIOD_MAX, KEEP_ALIVE_PERIOD_DEF, keepAlivePeriod);
	}

	public void setLinkTimeout(String linkTimeout)
	{
		this.linkTimeout = (short)validateInteger("linkTimeout", LINK_TIMEOUT_MIN, LINK_TIMEOUT_MAX, LINK_TIMEOUT_DEF, linkTimeout);
	}

	public void setSessionTimeout(String sessionTimeout)
	{
		this.sessionTimeout = (short)validateInteger("sessionTimeout", SESSION_TIMEOUT_MIN, SESSION_TIMEOUT_MAX, SESSION_TIMEOUT_DEF, sessionTimeout);
	}

	public void setSchemaValidation(String schemaValidation)
	{
		this.schemaValidation = validateBoolean("schemaValidation", VALIDATION_DEF, schemaValidation);
	}


	public void setAttribute(String name, Object value){
		attributes.put(name, value);
	}

	public Object getAttribute(String key){
		Object ret = attributes.get(key);
		return ret;
	}

	/**
	 * Iterates the live key set; adding attributes while a caller is still iterating makes the
	 * Hashtable iterator fail.
	 */
	public Iterator<String> getAttributeNames(){
		return attributes.keySet().iterator();
	}

	/**
	 * Parses value as a decimal int and returns it unchanged when it lies in [min, max]. A null or
	 * non-numeric value throws NumberFormatException inside parseInt and yields defaultValue. Each
	 * fallback logs a warning only when WARNING is loggable.
	 */
	private int validateInteger(String param, int min, int max, int defaultValue, String value)
	{
		int intValue = defaultValue;

		try
		{
			intValue = Integer.parseInt(value);
		}
		catch(NumberFormatException ex)
		{
			if(tomcatLog.isLoggable(Level.WARNING)) {
				String msg =
					new StringBuilder("Invalid value (").append(value).append(") for parameter ").append(param).toString();
				msg = msg + ": using default value (" + defaultValue + ")";
				tomcatLog.warning(msg);
			}

			return defaultValue;
		}

		// Out-of-range numbers are clamped rather than replaced with the default: keepAlivePeriod
		// "2" gives 5 and "7200" gives 3600.
		if(intValue < min)
		{
			if(tomcatLog.isLoggable(Level.WARNING)) {
				String msg =
					new StringBuilder("Invalid value (").append(value).append(") for parameter ").append(param).toString();
				msg = msg + ": using minimum value (" + min + ")";
				tomcatLog.warning(msg);
			}

			return min;
		}
		else if(intValue > max)
		{
			if(tomcatLog.isLoggable(Level.WARNING)) {
				String msg =
					new StringBuilder("Invalid value (").append(value).append(") for parameter ").append(param).toString();
				msg = msg + ": using maximum value (" + max + ")";
				tomcatLog.warning(msg);
			}

			return max;
		}

		return intValue;
	}

	/**
	 * Only "true" or "false" in any letter case are accepted. Anything else, including null, since
	 * equalsIgnoreCase(null) is false, returns defaultValue with a warning.
	 */
	private boolean validateBoolean(String param, boolean defaultValue, String value)
	{
		// Note: comparisons are case-insensitive
		if("true".equalsIgnoreCase(value))
		{
			return true;
		}
		else if("false".equalsIgnoreCase(value))
		{
			return false;
		}

		if(tomcatLog.isLoggable(Level.WARNING)) {
			String msg =
				new StringBuilder("Invalid value (").append(value).append(") for parameter ").append(param).toString();
			msg =			msg + ": using default value (" + Boolean.toString(defaultValue) + ")";
			tomcatLog.warning(msg);
		}

		return defaultValue;
	}


	// Write protocol configuration to log
	//
	public void logConfig()
	{
		// The message is only built when CONFIG is loggable, so the string building costs nothing
		// otherwise.
		if (tomcatLog.isLoggable(Level.CONFIG)) {
			StringBuilder buff = new StringBuilder(256);

			buff.append("Protocol configuration:").append("\n");
			buff.append("  enabled= ").append(enabled).append("\n");
			buff.append("  keepAlivePeriod= ").append(keepAlivePeriod).append("\n");
			buff.append("  linkTimeout= ").append(linkTimeout).append("\n");
			buff.append("  port= ").append(port).append("\n");
			buff.append("  schemaValidation= ").append(schemaValidation).append("\n");
			buff.append("  sessionTimeout= ").append(sessionTimeout).append("\n");
			buff.append("  SSLEnabled= ").append(SSLEnabled).append("\n");
			// maxThreads is logged under the label threadCount.
			buff.append("  threadCount= ").append(maxThreads).append("\n");

			buff.append("  attributes:").append("\n");
			Iterator<String> iter = getAttributeNames();
			while(iter.hasNext())
			{
				String key = iter.next();
				buff.append("    ").append(key).append("= ").append(getAttribute(key)).append("\n");
			}

			tomcatLog.config(buff.toString());
		}
	}
}

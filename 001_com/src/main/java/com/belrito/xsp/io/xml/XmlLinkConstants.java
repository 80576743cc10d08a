package com.belrito.xsp.io.xml;

import java.util.HashMap;
import java.util.Map;

/**
 * The shared constants used by the listener and broker of the XML_LINK
 */
public final class XmlLinkConstants {
	
	/**
	 * The schema namespace prefix
	 */
	public static final String XSI_NS_PREFIX = "xsi";
	
	/**
	 * The BroadWorks XSP XML namespace name
	 */
	public static final String BWXSPXML_NS_URI = "http://schema.belrito.com/XspXMLInterface";
	
	/**
	 * The schema namespace prefix
	 */
	public static final String BWXSPXML_NS_PREFIX = "xsp";
	
	/**
	 * The schema name
	 */
	public static final String SCHEMA_NAME = "xspXMLInterface.xsd";
	
	/**
	 * The schema version
	 */
	public static final String SCHEMA_VERSION = "17.0";
	
	/**
	 * The schema version attribute
	 */
	public static final String XMLATTR_SCHEMA_VERSION = "version";

	/**
	 * The schema location
	 */
	public static final String XMLATTR_SCHEMALOCATION = "xsi:schemaLocation";

	/**
	 * XML element request id.
	 */
	public static final String XMLELEM_REQUESTID = "requestId";
	
	/**
	 * XML element session id.
	 */
	public static final String XMLELEM_SESSIONID = "sessionId";
	
	/**
	 * XML element credentials.
	 */
	public static final String XMLELEM_CREDENTIALS = "credentials";
	
	/**
	 * XML element ssoCredentials.
	 */
	public static final String XMLELEM_SSOCREDENTIALS = "ssoCredentials";
	
	/**
	 * XML element status code.
	 */
	public static final String XMLELEM_STATUSCODE = "statusCode";
	
	/**
	 * XML element reason string.
	 */
	public static final String XMLELEM_REASON = "reason";
	
	/**
	 * XML element keepalive period.
	 */
	public static final String XMLELEM_PERIOD = "period";
	
	/**
	 * XML element payload.
	 */
	public static final String XMLELEM_PAYLOAD = "xsp:payload";
	
	/**
	 * XML tag for the URI value
	 */
	public static final String XMLELEM_REQ_URI = "uri";
	
	/**
	 * XML tag for the Method value
	 */
	public static final String XMLELEM_REQ_METHOD = "method";
	
	/**
	 * XML tag for the HTTP version value
	 */
	public static final String XMLELEM_REQ_VERSION = "version";
	
	/**
	 * XML tag for the URI parameters
	 */
	public static final String XMLELEM_REQ_PARAMS = "params";
			
	/**
	 * XML top elements.
	 */
	public static enum XMLELEM_TOP {
		/**
		 * These names are the top-level XML element names; createReplyPacket pairs request, event
		 * and keepalive with response, eventResponse and keepaliveResponse, so renaming or adding
		 * one affects that switch.
		 */
		request, response, event, eventResponse, keepalive, keepaliveResponse
	};

	/**
	 * Error code indication no error status.
	 */
	public final static byte ERROR_CODE_NONE = 0;
	
	/**
	 * Error code indication that the host is not an authorized host.
	 */
	public final static byte ERROR_CODE_HOST_NOT_AUTHORIZED = 1;

	/**
	 * Error code indication that the interface is not an authorized interface.
	 */
	public final static byte ERROR_CODE_INTERFACE_NOT_AUTHORIZED = 2;

	/**
	 * Error code indication that the max number of connections from the host has been reached.
	 */
	public final static byte ERROR_CODE_MAX_NUMBER_OF_CONNECTIONS_REACHED = 3;
	
	/**
	 * Map containing the error code to name mapping.
	 */
	public static final Map<Byte, String> errorCodeNames = new HashMap();
	static {
		// Keys are boxed Byte values, so a lookup must pass a byte or Byte; an int key such as 3
		// autoboxes to Integer and finds nothing.
		errorCodeNames.put(ERROR_CODE_NONE, "No error");
		errorCodeNames.put(ERROR_CODE_HOST_NOT_AUTHORIZED, "Host is not authorized");
		errorCodeNames.put(ERROR_CODE_INTERFACE_NOT_AUTHORIZED, "Interface is not authorized");
		errorCodeNames.put(ERROR_CODE_MAX_NUMBER_OF_CONNECTIONS_REACHED, "Max number of connections has been reached");
	}
}

package com.belrito.xsp.io.xml;

import com.belrito.xsp.io.xml.XmlLinkConstants.XMLELEM_TOP;
import com.belrito.xsp.xml.XMLBuilder;

import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Represents each unit of communication between the client and server (either a request, response, event, or keepalive)
 */
public final class XmlPacket implements Cloneable {
	/**
	 * The default character encoding
	 */
	public static final String DEFAULT_ENCODING = "UTF-8";

	/**
	 * Static indication value that will be used to obfuscate credentials
	 */
	private static final String OBFUSCATED_PASSWORD = "*******";

	/**
	 * An internally used value that represents no message ID
	 */
	public final static String MESSAGE_ID_NONE = null;

	// the next XML-link message ID
	private static AtomicLong nextMsgId = new AtomicLong();

	/**
	 * The type of XML packet represented by the object
	 */
	private XMLELEM_TOP type = null;

	/**
	 * The character encoding used while parsing or transmitting the message to the client
	 */
	private String encoding = DEFAULT_ENCODING;

	/**
	 * The request id associated with messages received from and sent to the client
	 */
	private String requestId = MESSAGE_ID_NONE;

	/**
	 * The session identifier associated with the packet
	 */
	private String sessionId = null;

	/**
	 * The connection credentials
	 */
	private String credentials = null;

	/**
	 * Indicates that a single sign-on token is used as the credential
	 */
	private boolean usingSSO = false;

	/**
	 * Response status code.
	 */
	private int statusCode = 200;
	private String reason = "OK";

	/**
	 * Maximum allowed keepalive period in seconds.
	 */
	private int keepalivePeriod = 0;

	/**
	 * Capture the headers associated with the HTTP request or SOAP method
	 */
	private RequestPayloadWrapper requestHeader = null;

	/**
	 * The XML data associated with the packet's payload
	 */
	private String payload = null;

	/**
	 * Default constructor
	 */
	protected XmlPacket() {
	}

	/**
	 * Construct an XmlPacket object
	 * 
	 * @param msgType The XML top element type of the packet
	 */
	public XmlPacket(XMLELEM_TOP msgType) {
		type = msgType;
		if (type == XMLELEM_TOP.request ||
			type == XMLELEM_TOP.event ||
			type == XMLELEM_TOP.keepalive) {
			// Only initiating packets take a new ID from the shared counter, which starts at 0 and
			// is thread-safe. Reply types keep a null ID until createReplyPacket copies one in.
			requestId = Long.toString(nextMsgId.getAndIncrement());
		}
	}

	/**
	 * Create a reply packet for this packet. The response packet will have the header information copied but the payload will need to be updated.
	 * 
	 * @return XmlPacket The response packet, or null if this packet type has no reply
	 */
	public XmlPacket createReplyPacket() {
		// The protected constructor draws no ID from the counter, and the reply starts with status
		// 200 "OK", no credentials and no payload.
		XmlPacket reply = new XmlPacket();
		// Switching on a null type throws NullPointerException, which can happen for a packet
		// built with the no-arg constructor and never given a type.
		switch (type) {
		case request:
			reply.type = XMLELEM_TOP.response;
			break;
		case event:
			reply.type = XMLELEM_TOP.eventResponse;
			break;
		case keepalive:
			reply.type = XMLELEM_TOP.keepaliveResponse;
			break;
		default:
			return null;
		}

		// The reply carries the same request ID, session and encoding as the packet it answers.
		reply.requestId = requestId;
		reply.sessionId = sessionId;
		reply.encoding = encoding;
		return reply;
	}

	/**
	 * @return true if this is a packet representing a request
	 */
	public boolean isRequest() {
		if (type == XMLELEM_TOP.request) {
			return true;
		}
		return false;
	}	
	
	/**
	 * @return true if this is a packet representing an event response
	 */
	public boolean isEventResponse() {
		if (type == XMLELEM_TOP.eventResponse) {
			return true;
		}
		return false;		
	}
	
	/**
	 * @return true if this is a packet representing an event
	 */
	public boolean isEvent() {
		if (type == XMLELEM_TOP.event) {
			return true;
		}
		return false;		
	}
	
	/**
	 * @return true if this packet is of a type that would expect a reply packet to be sent back to the client
	 */
	public boolean isReplyExpected() {
		// Keep this in step with the types createReplyPacket accepts; any other type gets a null
		// reply.
		if (isRequest() || isEvent() || type == XMLELEM_TOP.keepalive) {
			return true;
		}

		return false;
	}

	/**
	 * @return The enumeration value for the XML element for the XML-Link packet
	 */
	public XMLELEM_TOP getType() {
		return type;
	}

	/**
	 * Assigns the XML element type for the XML-Link packet
	 * 
	 * @param type The XML element type
	 */
	protected void setType(XMLELEM_TOP type) {
		this.type = type;
	}

	/**
	 * @return The formatted message ID associated with communication with the client
	 */
	public String getMsgId() {
		return requestId;
	}

	/**
	 * @return The credentials used for connection authentication
	 */
	public String getCredentials() {
		return credentials;
	}

	/**
	 * @return True if a single sign-on token is being used, false otherwise
	 */
	public boolean isUsingSSO() {
		return usingSSO;
	}

	/**
	 * Configure the credentials for a connection
	 * 
	 * @param credentials The value containing connection authentication information
	 */
	public void setCredentials(String credentials) {
		this.credentials = credentials;
		this.usingSSO = false;
	}

	/**
	 * Configure the single sign-on credentials for this packet where the SSO token is to be used
	 * 
	 * @param credentials The value containing connection authentication information
	 */
	public void setSSOCredentials(String credentials) {
		this.credentials = credentials;
		// Whichever credential setter runs last decides usingSSO.
		this.usingSSO = true;
	}
	
	/**
	 * Replace the packet's credentials with a fixed mask value
	 */
	public void obfuscateCredentials() {
		// usingSSO is left as it was, and the original credentials cannot be recovered afterwards.
		this.credentials = OBFUSCATED_PASSWORD;
	}

	/**
	 * @return The ID of the request, may be null
	 */
	public String getRequestId() {
		return requestId;
	}

	/**
	 * Assign the request ID
	 * 
	 * @param requestId The request ID
	 */
	public void setRequestId(String requestId) {
		// Empty IDs are stored as null, so callers only need to test for null.
		if (requestId != null && requestId.isEmpty()) {
			requestId = null;
		}
		this.requestId = requestId;
	}

	/**
	 * @return The ID of the session, may be null
	 */
	public String getSessionId() {
		return sessionId;
	}

	/**
	 * Assign the session ID.
	 * 
	 * @param sessionId The session identifier
	 */
	public void setSessionId(String sessionId) {
		if (sessionId != null && sessionId.isEmpty()) {
			sessionId = null;
		}
		this.sessionId = sessionId;
	}

	/**
	 * Create a generic request object for storing data needed to store information about a SOAP or HTTP command request. Assigns the value to the property.
	 * Will return null if this packet does not represent a request packet
	 * 
	 * @param create Whether the request object should be created if it does not exist yet
	 * @return A generic request object.
	 */
	public RequestPayloadWrapper getRequestPayloadWrapper(boolean create) {
		if (type == XMLELEM_TOP.request) {
			if (requestHeader == null && create) {
				requestHeader = new RequestPayloadWrapper();
			}
		} else {
			// For a packet that is not a request, this call drops any existing wrapper even when
			// create is false.
			requestHeader = null;
		}
		return requestHeader;
	}

	/**
	 * @return The resolved URI string for the HTTP request
	 */
	public String getURI() {
		// This returns the URI after parameter substitution, not the raw value stored in the
		// wrapper.
		return requestHeader != null ? requestHeader.resolveFullUri() : null;
	}
	
	/**
	 * @return The HTTP method used for the HTTP request
	 */
	public String getMethod() {
		return requestHeader != null ? requestHeader.getMethod() : null;
	}
	
	/**
	 * @return The HTTP version used for the HTTP request
	 */
	public String getVersion() {
		return requestHeader != null ? requestHeader.getVersion() : null;
	}

	/**
	 * Assign the response status code and reason value
	 * 
	 * @param statusCode see statuscode definitions
	 * @param reasonText Reason string.
	 */
	public void setStatus(int statusCode, String reasonText) {
		this.statusCode = statusCode;
		this.reason = reasonText;
	}

	/**
	 * @return The response status code.
	 */
	public int getStatusCode() {
		return statusCode;
	}

	/**
	 * Assign the response status code.
	 * 
	 * @param statusCode see statuscode definitions
	 */
	protected void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}

	/**
	 * @return The reason string for any associated error
	 */
	public String getReason() {
		return reason;
	}
	
	/**
	 * Assign the reason string for any associate error
	 * 
	 * @param reasonText The reason string
	 */
	protected void setReason(String reasonText) {
		this.reason = reasonText;
	}

	/**
	 * @return The character encoding used while processing the packet
	 */
	public String getEncoding() {
		return encoding;
	}

	/**
	 * Assign the character encoding used with the packet.
	 * 
	 * @param encoding The character encoding to be used
	 */
	public void setEncoding(String encoding) {
		// Null or empty falls back to UTF-8.
		if (encoding == null || encoding.length() == 0) {
			encoding = DEFAULT_ENCODING;
		}
		this.encoding = encoding;
	}

	/**
	 * @return payload data.
	 */
	public String getPayload() {
		return payload;
	}

	/**
	 * Set payload data.
	 * 
	 * @param data payload data
	 */
	public void setPayload(String data) {
		this.payload = data;
	}

	/**
	 * @return Keepalive period in seconds
	 */
	public int getKeepalivePeriod() {
		return keepalivePeriod;
	}

	/**
	 * Assign the keep alive period
	 * 
	 * @param seconds The period of time in seconds
	 */
	public void setKeepalivePeriod(int seconds) {
		this.keepalivePeriod = seconds;
	}

	/**
	 * Return a clone of this message packet
	 */
	@Override
	public XmlPacket clone() {
		try {
			// The copy is shallow apart from requestHeader, which is rebuilt as an inner instance
			// bound to the clone so that its encode writes the clone's payload and params.
			XmlPacket clone = (XmlPacket) super.clone();
			if (requestHeader != null) {
				RequestPayloadWrapper copy = clone.new RequestPayloadWrapper();
				copy.name = requestHeader.name;
				copy.uri = requestHeader.uri;
				copy.method = requestHeader.method;
				copy.version = requestHeader.version;
				copy.params = (Properties) requestHeader.params.clone();
				clone.requestHeader = copy;
			}
			return clone;
		} catch (CloneNotSupportedException willNotHappen) {
			// This cannot occur because the class implements Cloneable.
			willNotHappen.printStackTrace();
			return null;
		}
	}

	/**
	 * The class representing the request payload body in a structured format
	 */
	public final class RequestPayloadWrapper {
		// The element name that identifies this request header
		private String name = null;

		// The URI used to identify the resource in the HTTP request
		private String uri = null;
		
		// The HTTP method to be used for the HTTP request
		private String method = null;
		
		// The HTTP version used for the HTTP request
		private String version = null;

		// The oragnized set of URI request parameters that are used for completing the HTTP request
		private Properties params = new Properties();

		/**
		 * Retrieve the name of the XML element associated with the request payload
		 * 
		 * @return The name of the XML element
		 */
		public String getName() {
			return name;
		}
		
		/**
		 * Assigns the name of the XML element 
		 * 
		 * @param elementName The name of the XML element that should be used for storing the field
		 */
		public void setName(String elementName) {
			this.name = elementName;
		}
		
		/**
		 * @return The URI used by the HTTP request
		 */
		public String getURI() {
			return uri;
		}
		
		/**
		 * Assigns the URI value to be used by the HTTP request
		 * 
		 * @param uri The URI value
		 */
		public void setURI(String uri) {
			this.uri = uri;
		}
		
		/**
		 * @return The HTTP method used by the HTTP request
		 */
		public String getMethod() {
			return method;
		}
		
		/**
		 * Assigns the HTTP method to be used by the HTTP request
		 * 
		 * @param method The method for the request
		 */
		public void setMethod(String method) {
			this.method = method;
		}
		
		/**
		 * @return The HTTP version used by the HTTP request
		 */
		public String getVersion() {
			return version;
		}
		
		/**
		 * Assigns the HTTP version value to be used by the HTTP request
		 * 
		 * @param version The version for the request
		 */
		public void setVersion(String version) {
			this.version = version;
		}

		/**
		 * Add a parameter to the request URI to be used when the request is completed.
		 * 
		 * @param name The name of the parameter to be added
		 * @param value The value of the parameter
		 */
		public void addParam(String name, String value) {
			// Properties rejects null names and values with NullPointerException, and a repeated
			// name replaces the earlier value.
			params.put(name, value);
		}

		/**
		 * Resolve the full request URI by combining the base URI attribute with the parameters contained
		 * in the params attribute
		 * 
		 * @return The URI after the substitution has taken place
		 */
		public String resolveFullUri() {
			// Nothing to do here, just return
			if (uri == null) {
				return null;
			}

			// Substitute %name% parameters in the path; the query string is handled separately
			StringBuilder resolved = new StringBuilder(2 * uri.length());
			boolean inParm = false;

			// Delimiters come back as tokens, so each "%" toggles between literal text and a
			// parameter name. For example, "/u/%id%/c?%a%&%b%" with id=42, a="" and b unset gives
			// "/u/42/c?a".
			StringTokenizer tokz = new StringTokenizer(uri, "%?", true);
			while (tokz.hasMoreTokens()) {
				String tok = tokz.nextToken();
				if (tok.equals("%")) {
					inParm = !inParm;
					continue;
				}
				if (tok.equals("?")) {
					resolved.append('?');
					int len = resolved.length();
					// The query resolver consumes every remaining token, so the loop ends after
					// the first "?".
					resolveQueryString(tokz, resolved);
					// If the query resolved to nothing, the lone "?" is removed; "/a?%x%" with x
					// unset gives "/a".
					if (resolved.length() == len) {
						resolved.setLength(len - 1);
					}
					continue;
				}
				if (inParm) {
					String value = params.getProperty(tok);
					if (value != null) {
						resolved.append(value);
					} else {
						// An unknown path parameter is kept in its "%name%" form rather than
						// dropped.
						resolved.append("%");
						resolved.append(tok);
						resolved.append("%");
					}
				} else {
					resolved.append(tok);
				}
			}

			return resolved.toString();
		}

		/**
		 * Replace the %<name>% tags in the query string with name=value pairs from the parameters;
		 * tags without a parameter value are dropped
		 */
		private void resolveQueryString(StringTokenizer tokz, StringBuilder resolved) {			
		    boolean inParm = false;
		    boolean somethingAddedSinceLastDelimiter = false;
			while (true) {
				if (!tokz.hasMoreTokens()) {
					if (!somethingAddedSinceLastDelimiter) {
						// The builder always holds at least the "?" here, so charAt cannot go out
						// of range. A trailing "&" is left behind when the last parameter had no
						// value.
						if (resolved.charAt(resolved.length() - 1) == '&') {
							resolved.setLength(resolved.length() - 1);
						}
					}
					return;
				}
				// Switching delimiters changes them for the rest of the tokenizer, so a later "?"
				// is literal text.
				String tok = tokz.nextToken("&%");
				if (tok.equals("%")) {
					inParm = !inParm;
					continue;
				}
				if (tok.equals("&")) {
					// A "&" is written only after something was added, so leading or repeated
					// separators left by dropped parameters collapse.
					if (somethingAddedSinceLastDelimiter) {
						resolved.append('&');
						somethingAddedSinceLastDelimiter = false;
					}
					continue;
				}
				if (inParm) {
					String value = params.getProperty(tok);
					if (value != null) {
				        String attrValuePair = null;
						// An empty value produces a bare name with no "=".
						if (value.length() == 0) {
							attrValuePair = tok;
						} else {
							attrValuePair = new StringBuilder(tok).append("=").append(value).toString();
						}
						resolved.append(attrValuePair);
						somethingAddedSinceLastDelimiter = true;
					}
				} else {
					resolved.append(tok);
					somethingAddedSinceLastDelimiter = true;
				}
			}
		}

		/**
		 * Encode the request object through the use of the XML builder
		 * 
		 * @param builder The XML builder being used to encode the request object
		 */
		public void encode(XMLBuilder builder) {
			builder.startTag(name);
			// Only the URI and param values are escaped; method, version, param names and payload
			// are written as given.
			// Params come out in Properties hash order, not insertion order.
			builder.element(XmlLinkConstants.XMLELEM_REQ_URI, XMLBuilder.escape(uri));
			builder.element(XmlLinkConstants.XMLELEM_REQ_METHOD, method);
			builder.element(XmlLinkConstants.XMLELEM_REQ_VERSION, version);
			builder.startTag(XmlLinkConstants.XMLELEM_REQ_PARAMS);
			for (Map.Entry<Object, Object> entry : params.entrySet()) {
				builder.element(entry.getKey().toString(), XMLBuilder.escape(entry.getValue().toString()));
			}
			builder.endTag(XmlLinkConstants.XMLELEM_REQ_PARAMS);
			// This is the enclosing packet's payload.
			builder.element(XmlLinkConstants.XMLELEM_PAYLOAD, payload);
			builder.endTag(name);
		}
	}
}

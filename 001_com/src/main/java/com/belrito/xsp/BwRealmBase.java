package com.belrito.xsp;

import com.belrito.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The base class for all BroadWorks Realms
 */
public abstract class BwRealmBase implements Filter
{
	public static final String SIGNATURE = "BwRealmBase";

	// The authorization header name
	static public final String AUTH_HEADER = "Authorization";

	// Authorization scheme tokens
	static public final String AUTH_SCHEME_BASIC = "Basic ";
	static public final String AUTH_SCHEME_DIGEST = "Digest ";
	static public final String AUTH_SCHEME_SSO = "BroadWorksSSO ";

	/**
	 * Init parameter - realm name
	 */
	static public final String OPTION_REALM_NAME = "realmName";
	/**
	 * Default value - realm name
	 */
	static public final String DEFAULT_REALM_NAME = "BroadWorks";

	/**
	 * Init parameter - authentication scheme(BASIC, DIGEST, BWSSO)
	 */
	static public final String OPTION_AUTH_SCHEME = "authScheme";
	/**
	 * Default value - authentication scheme
	 */
	static public final String DEFAULT_AUTH_SCHEME = "BASIC";
	/**
	 * Value - authentication scheme
	 */
	static public final String SSO_AUTH = "BWSSO";

	/**
	 * Init parameter - support single-sign-on
	 */
	static public final String OPTION_SUPPORT_SSO = "supportSSO";

	/**
	 * Init parameter - configuration file
	 */
	static public final String OPTION_CONFIG_FILE = "configFile";

	/**
	 * Init parameter - configuration attribute
	 */	
	static public final String OPTION_CONFIG_ATTRIB = "configAttribute";
	/**
	 * Init parameter - ability to disable case sensitive pattern matching
	 */	
	static public final String OPTION_DISABLE_CASESENSITIVITY = "disableCaseSensitivity";

	/**
	 * Init parameter - request session tracking
	 */	
	static public final String OPTION_NO_SESSION = "noSessionTracking";

	/**
	 * HttpSession attribute - key used to store a BwPrincipal
	 */	
	static public final String SESSION_ATTRIB_PRINCIPAL = "com.belrito.xsp.BwRealm.Principal";

	/**
	 * Each authenticated request is encapsulated by one of these.  This should only live
	 * for the lifetime of the request
	 */	
	protected static class AuthenticatedRequest extends HttpServletRequestWrapper
	{
		protected static final String REQUEST_ATTRIBUTE_KEY = "com.belrito.xsp.bwrealmbase.authreq";
		private BwPrincipal principal = null;
		private String authScheme = null;

		AuthenticatedRequest(HttpServletRequest request, BwPrincipal principal, String authType)
		{
			super(request);
			this.principal = principal;
			this.authScheme = authType;
			request.setAttribute(REQUEST_ATTRIBUTE_KEY, this);
		}

		public String getAuthType()
		{
			return authScheme;
		}

		public Principal getUserPrincipal()
		{
			return principal;
		}

		public static AuthenticatedRequest getAuthenticatedRequest(HttpServletRequest request)
		{
			return (AuthenticatedRequest)request.getAttribute(REQUEST_ATTRIBUTE_KEY);
		}
	}

	/** filter configuration.  this is provided for sub-classes that need it */
	protected FilterConfig config = null;
	/** communication manager.  this is provided for sub-classes that need it */
	protected BwCommunicationMgr mgr = null;
	/** the name of the realm */
	protected String realmName = DEFAULT_REALM_NAME;
	/** the scheme used to secure the realm */
	protected String scheme = DEFAULT_AUTH_SCHEME;
	/** support session tracking */
	protected boolean useSessionTracking = true;
	/** support SSO */	
	protected boolean supportSSO = false;
	/** disable case sensitivity */
	private boolean caseSensitivityDisabled = false;

	private static final char[] hexLookup = "0123456789abcdef".toCharArray();

	protected static MessageDigest md5Digester = null;
	protected static MessageDigest shaDigester = null;

	static
	{
		try
		{
			md5Digester = MessageDigest.getInstance("MD5");
			shaDigester = MessageDigest.getInstance("SHA");
		}
		catch (NoSuchAlgorithmException e)
		{
			e.printStackTrace();
		}		
	}

	/** list of defined security constraints */
	protected List<SecurityConstraint> securityConstraints = new LinkedList<SecurityConstraint>();

	/**
	 * filter lifecycle - the init() method is called when the filter is started.
	 * the init parameters are read and the security constraints are loaded from
	 * the configured context attribute, the configured file or a default declaration
	 */
	public void init(FilterConfig config) throws ServletException
	{
		String defaultDeclarations = "<bwRealmBase>                       <security-constraint>              <web-resource-collection>           <url-pattern>/*</url-pattern>   </web-resource-collection>        <auth-constraint>                   <role-name>*</role-name>        </auth-constraint>              </security-constraint>           </bwRealmBase>                    ";

		InputSource configSource = null;

		this.mgr = (BwCommunicationMgr)config.getServletContext().getAttribute("com.belrito.xsp.BwCommunicationMgr");

		if (this.mgr == null)
			throw new ServletException("Can't resolve a BwCommunicationMgr for this context.");

		this.mgr.logger.log(BwLogger.Severity.INFO, SIGNATURE,
			String.format("Initializing %s(%s) on context %s",
				config.getFilterName(), this.getClass().getName(),
				(config.getServletContext().getContextPath().length() == 0) ? "/" : config.getServletContext().getContextPath()));

		this.config = config;
		if (config.getInitParameter(OPTION_REALM_NAME) != null)
			this.realmName = config.getInitParameter(OPTION_REALM_NAME);

		if (config.getInitParameter(OPTION_AUTH_SCHEME) != null)
			this.scheme = config.getInitParameter(OPTION_AUTH_SCHEME);

		if (config.getInitParameter(OPTION_SUPPORT_SSO) != null)
			this.supportSSO = "true".equalsIgnoreCase(config.getInitParameter(OPTION_SUPPORT_SSO));
		if (config.getInitParameter(OPTION_DISABLE_CASESENSITIVITY) != null)
			this.caseSensitivityDisabled = Boolean.valueOf(config.getInitParameter(OPTION_DISABLE_CASESENSITIVITY));

		if (this.caseSensitivityDisabled)
			this.mgr.logger.log(BwLogger.Severity.INFO, SIGNATURE, "Disabling standard casesensitive pattern matching");

		// first check for a declaration in the specified context attribute
		if (config.getInitParameter(OPTION_CONFIG_ATTRIB) != null)
		{
			String attribute = config.getInitParameter(OPTION_CONFIG_ATTRIB);
			String declarations = (String)config.getServletContext().getAttribute(attribute);

			this.mgr.logger.log(BwLogger.Severity.DEBUG, SIGNATURE, "Loading additional configuration from context:" + attribute);	

			configSource = (declarations != null) ? new InputSource(new StringReader(declarations)) : null;
		}
		// else, is there a config file configured?
		else if (config.getInitParameter(OPTION_CONFIG_FILE) != null)
		{
			String filename = config.getInitParameter(OPTION_CONFIG_FILE);

			this.mgr.logger.log(BwLogger.Severity.DEBUG, SIGNATURE, "Loading additional configuration from file:" + filename);

			try
			{
				configSource = new InputSource(new FileInputStream(new File(filename)));
			} 
			catch (FileNotFoundException e)
			{
				this.mgr.logger.log(BwLogger.Severity.DEBUG, SIGNATURE, "File " + filename + " doesn't exist");
			}
		}

		if (configSource == null)
			configSource = new InputSource(new StringReader(defaultDeclarations));

		if (!loadConfiguration(configSource))
			throw new ServletException("Unable to load the security configuration");

		if (config.getInitParameter(OPTION_NO_SESSION) != null)
			this.useSessionTracking = false;
		
		if ("DIGEST".equals(this.scheme) && (md5Digester == null))
			throw new ServletException("No MD5 digester available!");
	}

	/**
	 * filter lifecycle
	 */
	public void destroy()
	{
		this.mgr.logger.log(BwLogger.Severity.INFO, SIGNATURE, "destroy");
	}

	/**
	 * filter lifecycle and the most important function of this object
	 */
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException
	{
		doFilterWork(request, response, chain);
	}

	/**
	 * does the actual authentication work for the filter
	 * 
	 * @param request the servlet request
	 * @param response the servlet response
	 * @param chain the servlet filter chain
	 * @return true if the request was processed, false otherwise
	 * @throws IOException
	 * @throws ServletException
	 */
	protected boolean doFilterWork(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException
	{
		HttpServletRequest httpRequest = (HttpServletRequest)request;
		HttpServletResponse httpResponse = (HttpServletResponse)response;
		List<SecurityConstraint> constraints = null;
		BwPrincipal principal = null;

		this.mgr.logger.log(BwLogger.Severity.TRACE, SIGNATURE, "doFilterWork()");

		constraints = findSecurityConstraints(httpRequest.getMethod(), 
			httpRequest.getServletPath() + (httpRequest.getPathInfo() != null ? httpRequest.getPathInfo() : ""));

		if (constraints.isEmpty())
		{
			this.mgr.logger.log(BwLogger.Severity.DEBUG, SIGNATURE, "Access granted w/o authentication");
			chain.doFilter(request, response);
			return true;
		}

		// when access is precluded the precluding constraint is the only one in the list
		if (constraints.get(0).precludesAccess())
		{
			this.mgr.logger.log(BwLogger.Severity.DEBUG, SIGNATURE, "Access precluded");
			httpResponse.setStatus(HttpServletResponse.SC_FORBIDDEN);
			return false;
		}

		principal = authenticate(httpRequest, httpResponse);

		if (principal != null)
		{
			this.mgr.logger.log(BwLogger.Severity.DEBUG, SIGNATURE, "Authenticated");
			if (this.useSessionTracking)
			{
				// stash principal on the session
				this.mgr.logger.log(BwLogger.Severity.TRACE, SIGNATURE, "Tracking session");
				HttpSession session = httpRequest.getSession();
				session.setAttribute(SESSION_ATTRIB_PRINCIPAL, principal);
			}

			if (verifyAccess(principal, constraints))
			{
				// encapsulate in a wrapper which can implement the needed functions (ie: getUserPrincipal())
				AuthenticatedRequest authenticatedRequest = AuthenticatedRequest.getAuthenticatedRequest(httpRequest);
				if (authenticatedRequest == null)
					authenticatedRequest = new AuthenticatedRequest(httpRequest, principal, this.scheme);

				chain.doFilter(authenticatedRequest, response);
			}
			else
			{
				httpResponse.setStatus(HttpServletResponse.SC_FORBIDDEN);
			}

			return true;
		}
		else if (!httpResponse.isCommitted())
		{
			if (this.useSessionTracking)
			{
				// if any principal was detected but failed; make sure it isn't left on the outgoing session
				HttpSession session = httpRequest.getSession(false);
				if (session != null)
					session.removeAttribute(SESSION_ATTRIB_PRINCIPAL);
			}

			if ("BASIC".equals(this.scheme))
				challengeBasic(httpRequest, httpResponse);
			else if ("DIGEST".equals(this.scheme))
				challengeDigest(httpRequest, httpResponse);

			return false;
		}

		return false;		
	}

	/**
	 * Hex encodes the specified byte array
	 * 
	 * @param bytes the array to encode
	 * @return A hex encoded string
	 */
	public static String bytesToHex(byte[] bytes) 
	{
		char[] chars = new char[bytes.length * 2];
		int writeCursor = chars.length - 1;

		for (int readCursor = bytes.length - 1; readCursor >= 0; readCursor--)
		{
			chars[writeCursor--] = hexLookup[bytes[readCursor] & 0x0f]; // low-nibble
			chars[writeCursor--] = hexLookup[(bytes[readCursor] & 0xf0) >> 4]; // hi-nibble
		}

		return new String(chars);
	}

	/**
	 * Meat and potatoes of authentication
	 * 
	 * @param httpRequest the servlet request
	 * @param httpResponse the servlet response
	 * @return a BwPrincipal object that was successfully authenticated or null
	 */
	protected BwPrincipal authenticate(HttpServletRequest httpRequest, HttpServletResponse httpResponse)
	{
		BwPrincipal principal = null;
		String authorization = "";

		// was this request previously authenticated?
		principal = (BwPrincipal)httpRequest.getUserPrincipal();

		if (principal != null)
			this.mgr.logger.log(BwLogger.Severity.DEBUG, SIGNATURE, "Request already authenticated");

		// was the session previously authenticated?
		if (principal == null && httpRequest.isRequestedSessionIdValid())
		{
			principal = (BwPrincipal)httpRequest.getSession(false).getAttribute(SESSION_ATTRIB_PRINCIPAL);
			if (principal != null)
				this.mgr.logger.log(BwLogger.Severity.DEBUG, SIGNATURE, "Session already authenticated");
		}
		
		authorization = httpRequest.getHeader(AUTH_HEADER);

		if (principal == null && authorization != null)
		{
			if (authorization.startsWith(AUTH_SCHEME_BASIC) && this.scheme.equals("BASIC"))
			{
				principal = authenticateBasic(httpRequest, httpResponse, authorization.substring(AUTH_SCHEME_BASIC.length()));
			}
			else if (authorization.startsWith(AUTH_SCHEME_DIGEST) && this.scheme.equals("DIGEST"))
			{
				principal = authenticateDigest(httpRequest, httpResponse, authorization.substring(AUTH_SCHEME_DIGEST.length()));
			}
		}

		return principal;
	}

	/**
	 * sends a Basic authentication challenge
	 * 
	 * @param request the servlet request
	 * @param response the servlet response
	 */
	private void challengeBasic(HttpServletRequest request, HttpServletResponse response)
	{
		this.mgr.logger.log(BwLogger.Severity.DEBUG, SIGNATURE, "Start Basic authentication challenge");

		response.setHeader("WWW-Authenticate",
			new StringBuilder("Basic realm=\"").append(this.realmName).append("\"").toString());
		response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
	}

	/**
	 * sends a Digest authentication challenge
	 * 
	 * @param request the servlet request
	 * @param response the servlet response
	 */
	private void challengeDigest(HttpServletRequest request, HttpServletResponse response)
	{
		String nOnce = null;
		String opaque = null;
		StringBuilder authHeader = null;

		this.mgr.logger.log(BwLogger.Severity.DEBUG, SIGNATURE, "Start Digest authentication challenge");

		nOnce = md5Encode(new StringBuilder(String.valueOf(request.getRemoteAddr())).append(":").append(System.currentTimeMillis()).append(":").append(SIGNATURE).toString());
		opaque = md5Encode(nOnce);

		// RFC 2617
		authHeader = new StringBuilder();

		authHeader.append(AUTH_SCHEME_DIGEST);
		authHeader.append("realm=\"").append(this.realmName).append("\", ");
		authHeader.append("qop=\"auth\", ");
		authHeader.append("nonce=\"").append(nOnce).append("\", ");
		authHeader.append("opaque=\"").append(opaque).append("\"");

		response.setHeader("WWW-Authenticate", authHeader.toString());
		response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
	}

	/**
	 * this parses the user and password from a bw-base64 encoded auth-header and
	 * attempts to authenticate the user+realm+password combination
	 * 
	 * @param request the servlet request
	 * @param response the servlet response
	 * @param basicCredentials bw-base64 encoded account+password
	 * @return a BwPrincipal object that was successfully authenticated or null
	 */
	private BwPrincipal authenticateBasic(HttpServletRequest request, HttpServletResponse response, String basicCredentials)
	{
		BwPrincipal principal = null;	
		String userpass = null;
		String[] parts = (String[])null;

		this.mgr.logger.log(BwLogger.Severity.DEBUG, SIGNATURE, "Basic authentication");

		userpass = Base64.decodeToString(basicCredentials);

		if (userpass != null)
		{
			parts = userpass.split(":", 2);

			// no empty user name
			if (parts.length == 2 && parts[0] != null && parts[0].length() > 0 && parts[1] != null)
			{
				principal = authenticate(request, response, parts[0], this.realmName, parts[1]); // User+realm+Password
			}
		}
		return principal;
	}

	/**
	 * parses an Authorization header
	 * 
	 * @param request the servlet request
	 * @param response the servlet response
	 * @param digestCredentials the auth token
	 * @return a BwPrincipal object that was successfully authenticated or null
	 */
	private BwPrincipal authenticateDigest(HttpServletRequest request, HttpServletResponse response, String digestCredentials)
	{
		BwPrincipal principal = null;	    
		String[] authTokens = digestCredentials.split(",");
		String[] authNameValue = (String[])null;

		String authUserName = null; 
		String authRealmName = null;
		String authNonce = null;
		String authNonceCount = null;
		String authCNonce = null;
		String authQop = null;
		String authUri = null;
		String authResponse = null;

		//	Digest 
		//	username="..."
		//	realm="com.belrito.xsp"
		//	nonce="685167747269742e62726f61647371756572616d693a3138333534363737392e36343338303837383a"
		//		cnonce="6863380200000017"
		//		opaque="e5f1a35668a748fcf5ee5b30191b622b"
		//		qop=auth
		//		nc=00000001
		//		uri="/"
		//		response="cf8ca50a21398b747999a038b6cd763b"

		for (int i = 0; i < authTokens.length; i++)
		{
			authNameValue = authTokens[i].split("=", 2);

			if (authNameValue.length == 2)
			{
				authNameValue[0] = authNameValue[0].trim();
				authNameValue[1] = authNameValue[1].trim();

				if ("username".equals(authNameValue[0]))
					authUserName = removeQuotes(authNameValue[1], false);

				if ("realm".equals(authNameValue[0]))
					authRealmName = removeQuotes(authNameValue[1], true);

				if ("nonce".equals(authNameValue[0]))
					authNonce = removeQuotes(authNameValue[1], false);

				if ("nc".equals(authNameValue[0]))
					authNonceCount = removeQuotes(authNameValue[1], false);

				if ("cnonce".equals(authNameValue[0]))
					authCNonce = removeQuotes(authNameValue[1], false);

				if ("qop".equals(authNameValue[0]))
					authQop = removeQuotes(authNameValue[1], false);

				if ("uri".equals(authNameValue[0]))
					authUri = removeQuotes(authNameValue[1], false);

				if ("response".equals(authNameValue[0]))
					authResponse = removeQuotes(authNameValue[1], false);
			}
		}

		if (!(authUserName != null && authRealmName != null && authNonce != null && authUri != null && authResponse != null))
		{
			return null;
		}

		if (!this.realmName.equals(authRealmName))
		{
			return null;
		}

		String md5HA2 = md5Encode(new StringBuilder(String.valueOf(request.getMethod())).append(":").append(authUri).toString());
		StringBuilder md5HA1Complement = new StringBuilder();

		md5HA1Complement.append(authNonce).append(":");

		if (authNonceCount != null && authCNonce != null && authQop != null)
		{
			md5HA1Complement.append(authNonceCount).append(":").append(authCNonce).append(":").append(authQop).append(":");
		}

		md5HA1Complement.append(md5HA2);

		principal = authenticate(request, response, authUserName, this.realmName, md5HA1Complement.toString(), authResponse);

		return principal;	
	}

	/**
	 * MD5 encodes the the specified String
	 * 
	 * @param data The data to be encoded
	 * @return an MD5 digested and encoded String
	 */
	public static String md5Encode(String data)
	{
		byte[] md5 = (byte[])null;

		if (md5Digester == null)
			return null;

		synchronized (md5Digester)
		{
			md5 = md5Digester.digest(data.getBytes());
		}

		return bytesToHex(md5);
	}

	/**
	 * SHA-1 encodes the the specified String
	 * 
	 * @param data The data to be encoded
	 * @return an SHA1 encoded String
	 */
	public static String shaEncode(String data)
	{
		byte[] sha = (byte[])null;

		if (shaDigester == null)
			return null;

		synchronized (shaDigester)
		{
			sha = shaDigester.digest(data.getBytes());
		}

		return bytesToHex(sha);
	}

	/**
	 * removes optional quotes around the specified String
	 * 
	 * @param quotedString the string to process
	 * @param quotesRequired set to true is the string must be quoted
	 * @return the result
	 */
	protected static String removeQuotes(String quotedString, boolean quotesRequired)
	{
		if (quotedString.length() > 0 && quotedString.charAt(0) != '"' && !quotesRequired)
		{
			return quotedString;
		}
		else if (quotedString.length() > 2)
		{
			return quotedString.substring(1, quotedString.length() - 1);
		}
		else
		{
			return new String();
		}
	}

	/**
	 * parses the login configuration and security constraints from the specified source,
	 * replacing any previously loaded security constraints
	 * 
	 * @param source the configuration to parse
	 * @return true if the configuration was parsed
	 */
	private boolean loadConfiguration(InputSource source)
	{
		boolean status = false;
		SAXParser parser = null;

		if (source == null)
			return false;

		try
		{
			this.securityConstraints.clear();

			SAXParserFactory factory = SAXParserFactory.newInstance();
			// external entities are never resolved
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			parser = factory.newSAXParser();
			parser.parse(source, new SAXDecoder());
			status = true;
			this.mgr.logger.log(BwLogger.Severity.INFO, SIGNATURE, 
				new StringBuilder("Securing realm \"").append(this.realmName).append("\" with ").append(this.scheme).append(" authentication").toString());
		}
		catch (Exception e)
		{
			this.mgr.logger.log(BwLogger.Severity.ERROR, SIGNATURE,
				new StringBuilder("Error encountered while parsing config:\n").append(e.getMessage()).toString());
		}
		return status;
	}

	/**
	 * finds the security constraints for the specified URL and HTTP method
	 * 
	 * @param method the HTTP method in use
	 * @param url the resource URL
	 * @return the most applicable SecurityConstraints for the specified criteria or an empty list if no authentication is needed
	 */
	private List<SecurityConstraint> findSecurityConstraints(String method, String url)
	{
		List<SecurityConstraint> combined = new LinkedList<SecurityConstraint>();
		SecurityConstraint noAccess = null;
		SecurityConstraint noAuth = null;
		Iterator<SecurityConstraint> itor = this.securityConstraints.iterator();
		SecurityConstraint constraint = null;
		int lengthMax = 0;
		int length = 0;
		StringBuilder trace = null;

		if (this.caseSensitivityDisabled)
			url = url.toLowerCase();

		if (this.mgr.logger.isTrace())
		{
			trace = new StringBuilder();
			trace.append("\nResolving constraints on ").append(new StringBuilder(String.valueOf(method)).append(":").append(url).toString()).append("\n");
		}

		while (itor.hasNext())
		{
			constraint = itor.next();

			length = constraint.match(method, url, trace);

			if (length > 0 && length >= lengthMax) 
			{
				if (length > lengthMax)
				{
					combined.clear();
					noAccess = null;
					noAuth = null;
				}

				if (constraint.precludesAccess())
					noAccess = constraint;
				else if (!constraint.requiresAuthentication())
					noAuth = constraint;
				else if (noAccess == null && noAuth == null)
					combined.add(constraint);

				lengthMax = length;
			}
		}

		if (noAccess != null)
		{
			combined.clear();
			combined.add(noAccess);
		}
		else if (noAuth != null)
		{
			combined.clear();
		}		

		if (this.mgr.logger.isTrace())
		{
			this.mgr.logger.log(BwLogger.Severity.TRACE, SIGNATURE, trace.toString());
		}

		return combined;
	}

	/**
	 * scans for a role between a BwPrincipal and a list of SecurityConstraints
	 * 
	 * @param principal An authenticated BwPrincipal
	 * @param constraints the applicable SecurityConstraints
	 * @return true if any of the constraints allows the principal
	 */
	private boolean verifyAccess(BwPrincipal principal, List<SecurityConstraint> constraints)
	{
		boolean found = false;
		Iterator<SecurityConstraint> itor = constraints.iterator();
		
		for (; !found && itor.hasNext();)
			found = itor.next().allows(principal);

		return found;
	}

	/**
	 * Looks up the specified account and password
	 * 
	 * @return the BwPrincipal object assigned to the specfied account or null if the account is not found or the password does not match
	 */
	protected abstract BwPrincipal authenticate(HttpServletRequest request, HttpServletResponse response, String userName, String realm, String password);

	/**
	 * Looks up the specified account and verifies the digest response
	 * 
	 * @return the BwPrincipal object assigned to the specfied account or null if the account is not found or the password does not match
	 */
	protected abstract BwPrincipal authenticate(HttpServletRequest request, HttpServletResponse response, String userName, String realm, String digestHa1, String digestResponse);

	/**
	 * times a million MD5 digests and hex encodings
	 */
	public static void main(String[] args)
	{
		MessageDigest dig = null;
		byte[] md5 = (byte[])null;
		String data = "user@host.example:mypassword";

		try
		{
			dig = MessageDigest.getInstance("MD5");
		}
		catch (NoSuchAlgorithmException e)
		{
			e.printStackTrace();
		}

		long start = System.currentTimeMillis();

		for (int i = 0; i < 1000000; i++)
		{
			md5 = dig.digest(data.getBytes());
			bytesToHex(md5);
		}

		long end = System.currentTimeMillis();

		System.out.println(new StringBuilder("time=").append(end - start).toString());
	}

	/**
	 * Extracts the parts of a configuration that describe a secured realm: the login-config
	 * (auth-method, realm-name) and the security constraints with their resources and roles.
	 * Stores the constraints in SecurityConstraint objects.
	 */
	private class SAXDecoder extends DefaultHandler
	{
		private static final int CONTEXT_NONE = 0;
		private static final int CONTEXT_LOGIN = 1;
		private static final int CONTEXT_SECURITY_CONST = 2;
		private static final int CONTEXT_RESOURCE = 3;

		private int context = 0;
		private String elementContent = "";
		private SecurityConstraint securityConstraint = null;
		private Resource resource = null;

		/**
		 * constructor
		 */
		public SAXDecoder()
		{
			// nothing
		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
		{
			this.elementContent = "";
			if (qName.equals("login-config"))
			{
				this.context = CONTEXT_LOGIN;
			}
			else if (qName.equals("security-constraint"))
			{
				this.context = CONTEXT_SECURITY_CONST;
				this.securityConstraint = new SecurityConstraint();
			}
			else if (qName.equals("web-resource-collection") && this.context == CONTEXT_SECURITY_CONST)
			{
				this.context = CONTEXT_RESOURCE;
				this.resource = new Resource();
			}
		}

		@Override
		public void characters(char[] ch, int start, int length) throws SAXException
		{
			this.elementContent = this.elementContent + new String(ch, start, length);
		}

		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException
		{
			switch (this.context)
			{
				case CONTEXT_LOGIN:
					if (qName.equals("login-config"))
					{
						this.context = CONTEXT_NONE;
					}
					else if (qName.equals("auth-method"))
					{
						scheme = this.elementContent;
						this.elementContent = "";
					}
					else if (qName.equals("realm-name"))
					{
						realmName = this.elementContent;
						this.elementContent = "";
					}
					break;
				case CONTEXT_SECURITY_CONST:
					if (qName.equals("security-constraint"))
					{
						securityConstraints.add(this.securityConstraint);
						this.securityConstraint = null;
						this.context = CONTEXT_NONE;
					}
					else if (qName.equals("auth-constraint"))
					{
						this.securityConstraint.authenticationRequired = true;
					}
					else if (qName.equals("role-name"))
					{
						this.securityConstraint.addRole(this.elementContent);
						this.elementContent = "";
					}
					break;
				case CONTEXT_RESOURCE:
					if (qName.equals("web-resource-collection"))
					{
						this.securityConstraint.addResource(this.resource);
						this.resource = null;
						this.context = CONTEXT_SECURITY_CONST;
					}
					else if (qName.equals("web-resource-name"))
					{
						this.resource.name = this.elementContent;
						this.elementContent = "";
					}
					else if (qName.equals("url-pattern"))
					{
						if (caseSensitivityDisabled)
							this.elementContent = this.elementContent.toLowerCase();

						this.resource.addPattern(this.elementContent);
						this.elementContent = "";
					}
					else if (qName.equals("http-method"))
					{
						this.resource.addMethod(this.elementContent);
						this.elementContent = "";
					}
					break;
			}
		}
	}

	/**
	 * a nested class used to contain configured security constraints, their
	 * resources and the roles which can satisfy the constraint
	 */
	private class SecurityConstraint
	{
		private List<Resource> resources = new LinkedList<Resource>();
		private List<String> roles = new LinkedList<String>();
		private boolean authenticationRequired = false;
		private boolean allRoles = false;

		/**
		 * does this type of constraint preclude all access
		 *
		 * @return true when preclusion is indicated
		 */
		public boolean precludesAccess()
		{
			if (this.authenticationRequired && this.roles.isEmpty())
				return true;
			else
				return false;
		}

		/**
		 * does this type of constraint require authentication
		 *
		 * @return true when authentication is required
		 */
		public boolean requiresAuthentication()
		{
			return authenticationRequired;
		}

		/**
		 * associates a resource configuration with this constraint
		 * A resource can be a straight path, a wildcard pattern, or preceded
		 * by an HTTP verb.
		 */
		public boolean addResource(Resource obj)
		{
			return resources.add(obj);
		}

		/**
		 * associates a role with this constraint - a role must be satisfied in order
		 * to place the resource into the allowed state.  The "*" role implies that
		 * any authenticated user has access.
		 */
		public boolean addRole(String role)
		{
			this.authenticationRequired = true;

			if ("*".equals(role))
				this.allRoles = true;

			return roles.add(role);
		}

		/**
		 * looks for a match between the specified values.  The length of the longest match
		 * among the resources is returned; an exact match stops the search.
		 * 
		 * @return the length of the best match, 0 if nothing matched
		 */
		public int match(String method, String url, StringBuilder trace)
		{
			int lengthMax = 0;
			int length = 0;
			Iterator<Resource> itor = resources.iterator();

			if (trace != null)
				trace.append(this).append(new StringBuilder(".match(").append(method).append(",").append(url).append(")").toString()).append("\n");

			for (; itor.hasNext();)
			{
				length = itor.next().match(method, url, trace);

				if (length > lengthMax)
					lengthMax = length;

				// an exact match - not asking for anything more precise
				if (length == Integer.MAX_VALUE)
					break;
			}

			return lengthMax;
		}

		public boolean allowsRole(String role)
		{
			if (this.allRoles)
				return true;
			else
				return this.roles.contains(role);

		}

		public boolean allows(BwPrincipal principal)
		{
			boolean found = false;
			Iterator<String> itor = null;

			if (this.allRoles)
			{
				return true;
			}
			else
			{
				itor = principal.getRoles().iterator();

				for (; !found && itor.hasNext();)
					found = allowsRole(itor.next());

				return found;
			}
		}

		public String toString()
		{
			return new StringBuilder("SecurityConstraint{")
				.append(precludesAccess() ? "precludesAccess" : requiresAuthentication() ? "requiresAuth" : "noAuth")
				.append("}").toString();
		}
	}

	/**
	 * represents the collection of resources a security constraint applies to.
	 */
	private class Resource
	{
		/** name of the resource collection */
		private String name = "";
		/** list of pattern objects */
		private List<UrlPattern> patterns = new LinkedList<UrlPattern>();
		/** list of verbs */
		private List<String> methods = new LinkedList<String>();

		/**
		 * adds a pattern to the collection.  A pattern may be a
		 * straight path "/foobar.html", a path wildcard "/foo/*",
		 * a filename wildcard "*.html" or a glob "/*"
		 */
		public boolean addPattern(String pattern)
		{
			return patterns.add(new UrlPattern(pattern));
		}

		/**
		 * adds a HTTP method verb to the allowed list of verbs.
		 * When the list is empty any verb is allowed.
		 */
		public boolean addMethod(String method)
		{
			return methods.add(method);
		}

		/**
		 * attempts to find a match between this object and the specified criteria
		 * 
		 * @return the length of the resource path that matched
		 */
		public int match(String method, String url, StringBuilder trace)
		{
			int lengthMax = 0;
			int length = 0;
			Iterator<UrlPattern> itor = patterns.iterator();

			if (trace != null)
				trace.append("\t").append(this).append(new StringBuilder(".match(").append(method).append(":").append(url).append(")").toString()).append("\n");

			if (methods.isEmpty() || methods.contains(method))
			{
				for (; itor.hasNext();)
				{
					length = itor.next().match(url, trace);

					if (length > lengthMax)
						lengthMax = length;

					// an exact match - not asking for anything more precise
					if (lengthMax == Integer.MAX_VALUE)
						break;
				}
			}

			return lengthMax;
		}

		public String toString()
		{
			return new StringBuilder("Resource{").append(this.name).append("}").toString();
		}

		/**
		 * represents a single pattern for a resource.  The pattern can take one of
		 * several forms:
		 * <ul>
		 * <li>MATCH_EXACT ("/foo.html" or "foo.html"): the url must equal the pattern
		 * (with a leading '/'); a match has the highest relevance
		 * <li>MATCH_PATH ("/foo/*"): the url must start with the base path and be followed
		 * by a '/' or end there; the relevance is the length of the base path
		 * <li>MATCH_REGEXP ("/foo*\/bar/*"): each '*' in the base path matches one or more
		 * characters other than '/'; the relevance is the end of the match
		 * <li>MATCH_EXTENSION ("*.html"): never matches
		 * <li>MATCH_ALL ("/*"): matches any url with a relevance of 1
		 * </ul>
		 */
		private class UrlPattern
		{
			public static final int MATCH_EXACT = 0;
			public static final int MATCH_PATH = 1;
			public static final int MATCH_ALL = 2;
			public static final int MATCH_REGEXP = 3;
			public static final int MATCH_EXTENSION = 4;

			private String toMatch;
			private Pattern toMatchCompiled;
			private int type;

			/**
			 * attempts to resolve the pattern type based on tokens within the
			 * passed string.
			 * @param pattern The pattern string
			 */
			public UrlPattern(String pattern)
			{
				if (pattern.startsWith("/") && pattern.endsWith("/*"))
				{
					if (pattern.length() > 2)
					{
						this.toMatch = pattern.substring(0, pattern.length() - 2);

						if (this.toMatch.indexOf('*') == -1)
						{
							this.type = MATCH_PATH;
						}
						else
						{
							this.type = MATCH_REGEXP;
							this.toMatch = new StringBuilder("^").append(this.toMatch.replace("*", "[^/]+")).toString();
							this.toMatchCompiled = Pattern.compile(this.toMatch);
						}
					}
					else
					{
						this.type = MATCH_ALL;
					}
				}
				else if (pattern.startsWith("*."))
				{
					this.type = MATCH_EXTENSION;
				}
				else
				{
					this.type = MATCH_EXACT;
					this.toMatch = pattern.startsWith("/") ? pattern : new StringBuilder("/").append(pattern).toString();
				}
			}

			/**
			 * attempts to find a match
			 * @param url the search term
			 * @param trace if the trace string buffer is non-null, extra info is captured to it
			 * @return a relevance factor
			 */
			public int match(String url, StringBuilder trace)
			{
				int length = 0;

				switch (this.type)
				{
					case MATCH_EXACT:
						length = url.compareTo(this.toMatch) == 0 ? Integer.MAX_VALUE : 0;
						break;
					case MATCH_PATH:
						length = url.startsWith(this.toMatch) ? this.toMatch.length() : 0;

						if (length > 0 && url.length() > length && url.charAt(length) != '/')
							length = 0;

						break;
					case MATCH_ALL:
						length = 1;
						break;
					case MATCH_REGEXP:						
						Matcher matcher = this.toMatchCompiled.matcher(url);

						if (matcher.find())
							length = matcher.end();					
						break;
					default:
						break;
				}

				if (trace != null)
					trace.append("\t\t").append(this).append(new StringBuilder(".match(").
						append(url).append(") = ").append(length).toString()).append(" char(s).\n");

				return length;
			}

			public String toString()
			{
				return new StringBuilder("UrlPattern{").append(this.toMatch).append(",").append(typeToString(this.type)).append("}").toString();
			}

			public String typeToString(int typeToSee)
			{
				switch (typeToSee)
				{
					case MATCH_EXACT:
						return "MATCH_EXACT";
					case MATCH_PATH:
						return "MATCH_PATH";
					case MATCH_ALL:
						return "MATCH_ALL";
					case MATCH_REGEXP:
						return "MATCH_REGEXP";
					default:
						return "Unknown";
				}
			}
		}
	}
}

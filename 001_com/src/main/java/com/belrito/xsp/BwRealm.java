package com.belrito.xsp;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Authenticates users against the BroadWorks Application Server. This realm 
 *   accepts single sign-on authentication tokens sent in a
 *   {@code BroadWorksSSO} Authorization header, and if BasicAuth is used,
 *   non-empty passwords are authenticated through the communication manager.
 */
public class BwRealm extends BwRealmBase {

  /**
   * Signature used to identify component-flow, i.e. the control flow occurring
   *   through this component.
   */
  public static final String SIGNATURE = "BwRealm";

  /**
   * Standard type of authentication. Required because of the unique 
   *   authentication-handling necessary in XSP.
   */
  public static final String EXTERNAL_AUTH = "EXTERNAL";

  /**
   * Accept incoming Java servlet filter traffic from an authentication agent
   *   like Netegrity otherwise known as CA SiteMinder. Incoming traffic must
   *   identify the authenticated user in this request header. The value is
   *   either the user's loginId OR <code>loginId</code> + '@' + 
   *   <code>domain</code> (optional). The request header (after 
   *   normalization) is <code>HTTP_BW_USERID</code>. */
  public static final String USERID_HEADER = "HTTP_BW_USERID";

  /**
   * Complements the functionality of supporting an authentication agent that 
   *   precedes the XSP. See <code>com.belrito.xsp.BwRealm.USERID_HEADER 
   *   </code> for details.
   */
  public static final String DOMAIN_HEADER = "HTTP_BW_DOMAIN";


  /**
   * Most tasks are delegated to BwCommunicationMgr to perform the actual
   *   authentication.
   */
  public BwRealm() {
    super();
    this.supportSSO = true;
  }


  
  /**
   * Check single sign-on authentication tokens against the BroadWorks 
   *   Application Server.
   * @param httpRequest The servlet request we are processing
   * @param httpResponse The servlet response
   * @return Principal object representing the authenticated user or 
   *     <code>null</code> if the user cannot be authenticated.
   */
  @Override
  protected BwPrincipal authenticate(HttpServletRequest httpRequest, HttpServletResponse httpResponse) {
    BwPrincipal principal = super.authenticate(httpRequest, httpResponse);
    if ( principal == null ) {
    	String authorization = httpRequest.getHeader("Authorization");
      if (  authorization != null && 
            authorization.startsWith("BroadWorksSSO ") ) {
        this.mgr.logger.log( BwLogger.Severity.DEBUG, SIGNATURE, "Single Sign-On authentication" );
        String credentials = authorization.substring("BroadWorksSSO ".length());
        principal = (BwPrincipal) this.mgr.validateAuthenticationToken( 
            credentials, 
            httpRequest.getRemoteAddr() 
            );
      }
    }
    return principal;
  }

  
  /**
   * Perform the actual authentication through the communication manager.
   * @param req  The servlet request we are processing
   * @param resp The servlet response we are composing
   * @param username Username to be authenticated
   * @param realmName realm provided by authorization realm with BASIC authentication.
   * @param password Password to be authenticated
   */
  @Override
  protected BwPrincipal authenticate(
      HttpServletRequest req, 
      HttpServletResponse resp,
      String username, 
      String realmName,
      String password ) {
    BwPrincipal principal = this.mgr.generatePrincipal(username);
    if ( this.mgr.config.checkASCompatibility ) {
      List<InetAddress> validXSPs = new ArrayList<InetAddress>();
      if ( !this.mgr.isServerCompatible(req.getLocalName(), principal, validXSPs) ) {
        try {
          if ( validXSPs.size() > 0 ) {
            Random rand = new Random();
            int xspEntry = rand.nextInt( validXSPs.size() );
            try {
              URI uri = new URI(
                  req.getScheme(), 
                  null, 
                  validXSPs.get(xspEntry).getHostAddress(), 
                  req.getLocalPort(), 
                  null, 
                  null, 
                  null 
                  );
              // The request's path and query are already encoded: they are kept as they came.
              resp.setStatus(HttpServletResponse.SC_MOVED_TEMPORARILY);
              resp.setHeader("Location", uri.toString() + req.getRequestURI()
                  + ((req.getQueryString() != null) ? "?" + req.getQueryString() : ""));
              resp.flushBuffer(); 
            }
            catch (URISyntaxException e) {
              // Should never get here, but return a simple failure.
              resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            }
          }
          else {
            resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
          }
        }
        catch (IOException ioe) {
          this.mgr.logger.log(BwLogger.Severity.ERROR, SIGNATURE, "Sending response failed with: " + ioe.getMessage());
        }
        // Return back to client to complete 302 redirection flow.
        return null; 
      }
    }
    if ( password != null && password.length() != 0 ) {
      principal = this.mgr.authenticateUser(principal, password);
    }
    else {
      principal = null;
    }
  	return principal;
  }


  /**
   * DIGEST authentication is not supported; always fails.
	 * @param req  The servlet request we are processing
   * @param resp The servlet response we are composing
   * @param username Username to be authenticated
   * @param realmName realm provided by authorization realm with DIGEST authentication.
   * @param md5HA1Complement digest data used during authentication with DIGEST authentication.
   * @param response challenge response used during authentication with DIGEST authentication.
   */
  @Override
  protected BwPrincipal authenticate( 
      HttpServletRequest req, 
      HttpServletResponse resp,
      String username, 
      String realmName, 
      String md5HA1Complement, 
      String response ) {
  	return null;
  }


  /**
   * Enable support for cross-realm single-sign-on authentication.
   */
  @Override
  public void doFilter(
      ServletRequest request,
      ServletResponse response,
      FilterChain chain)
  throws IOException, ServletException {
    this.doFilterWork(
        request, 
        response, 
        new BwRealmFilterChain(chain) );
  }


  /**
   * Allow enforcement of authentication using external modules/mechansims.
   */
  protected boolean doFilterWork(
      ServletRequest request,
      ServletResponse response,
      FilterChain chain ) throws IOException, ServletException {
    Object requestObj = request;
    HttpServletRequest httpRequest = (HttpServletRequest) requestObj;
    BwPrincipal principal = null;
    this.mgr.logger.log( BwLogger.Severity.TRACE, SIGNATURE, "doFilterWork()" );
    if ( this.mgr.config.allowExtAuthAgent ) {
      String userId = httpRequest.getHeader( USERID_HEADER );
      String domain= httpRequest.getHeader( DOMAIN_HEADER );
      if ( userId != null ) {
        if ( userId.indexOf('@') == -1 && domain != null ) {
          userId += "@" + domain;
        }
        this.mgr.logger.log( BwLogger.Severity.DEBUG, SIGNATURE, userId + " authenticated by an External Agent" );
        principal = this.mgr.lookupUser(userId);
        if ( principal == null ) {
          principal = this.mgr.generatePrincipal(userId);
        }
        requestObj = new BwRealmBase.AuthenticatedRequest(
            httpRequest, 
            principal, 
            EXTERNAL_AUTH 
            );
      }
    }
    return super.doFilterWork((ServletRequest) requestObj, response, chain);
  }


  /**
   * Realm-specific proxy Java servlet filter chain that passes the request
   *   on to the wrapped filter chain.
   */
  protected class BwRealmFilterChain implements FilterChain {
    FilterChain chain = null;
    
    public BwRealmFilterChain(FilterChain chain) {
      this.chain = chain;
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response) 
    throws IOException, ServletException {
      this.chain.doFilter(request, response);
    }
  }

}

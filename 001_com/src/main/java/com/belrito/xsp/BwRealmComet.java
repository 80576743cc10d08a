package com.belrito.xsp;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.CometEvent;
import org.apache.catalina.CometFilter;
import org.apache.catalina.CometFilterChain;

/**
 * Servlet Filter implementation for Comet event requests. This class wraps 
 *   the standard {@code BwRealm} and customizes the lifecycle event 
 *   processing for each type of event (these differences are actually handled
 *   by the base class).
 */
public class BwRealmComet extends BwRealm implements CometFilter {
 
  /**
   * Wrapper around an existing CometEvent for use with securely realm
   *   processing during the Comet lifecycle.
   */
  protected class BwCometEventWrapper implements CometEvent {
    
    private CometEvent event = null;
    private HttpServletRequest wrappedRequest = null;
  
    /**
     * Create a new wrapper to hide the proprietary {@code CometEvent} from 
     *   the developer.
     * @param e CometEvent to make simpler.
     * @param request request to expose instead of the event's own request.
     */
    public BwCometEventWrapper(CometEvent e, HttpServletRequest request) {
      this.event = e;
      this.wrappedRequest = request;
    }
    
    /** 
     * Retrieve the wrapped request.
     */
    public HttpServletRequest getHttpServletRequest() {
      return this.wrappedRequest;
    }

    /** 
     * Compare two wrapped CometEvent objects or a wrapped CometEvent and a 
     *   plain CometEvent.
     */
    @Override
    public boolean equals(Object obj) {
      boolean toReturn = false;
      if ( obj instanceof BwCometEventWrapper ) {
        BwCometEventWrapper rhsEvent = (BwCometEventWrapper) obj;
        toReturn = this.event.equals(rhsEvent.event);
      }
      else if ( obj instanceof CometEvent ) {
        toReturn = this.event.equals( obj );
      }
      return toReturn;
    }

    /**
     * Clone operations on wrapped CometEvent objects are not allowed.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
      throw new CloneNotSupportedException();
    }

    @Override
    public void close() throws IOException {
      this.event.close();
    }

    @Override
    public EventSubType getEventSubType() {
      return this.event.getEventSubType();
    }

    @Override
    public EventType getEventType() {
      return this.event.getEventType();
    }

    @Override
    public HttpServletResponse getHttpServletResponse() {
      return this.event.getHttpServletResponse();
    }

    @Override
    public void setTimeout(int timeout) 
    throws IOException, ServletException, UnsupportedOperationException {
      this.event.setTimeout(timeout);
    }
  
  }
  
  
  /**
   * Proxy Java servlet filter chain class for Comet event requests.
   */
  protected class BwRealmCometFilterChain implements FilterChain {
    CometFilterChain chain = null;
    CometEvent event = null;

    /**
     * @param event
     * @param chain
     */
    public BwRealmCometFilterChain(CometEvent event, CometFilterChain chain) {
      super();
      this.event = event;
      this.chain = chain;
    }

    /**
     * Simple method to pass the standard security realm proxy checks
     *   (for FilterChains) and then call the wrapped Comet filter chain
     *   with a wrapped event.
     */
    @Override
    public void doFilter(ServletRequest request, ServletResponse response)
        throws IOException, ServletException {
      if ( response != this.event.getHttpServletResponse() ) {
        throw new ServletException("Unsupported wrapping of response.");
      }
      BwCometEventWrapper eventWrapper = new BwCometEventWrapper(
          this.event, 
          (HttpServletRequest) request );
      this.chain.doFilterEvent( eventWrapper );
    }
    
  }
  
  
  /**
   * Prepare to process a new Comet event if the request has been correctly
   *   authorized. This updates the base class to hide the differences 
   *   between Comet filters and normal servlet filters, e.g. the event 
   *   type.
   * @see org.apache.catalina.CometFilter#doFilterEvent(org.apache.catalina.CometEvent, org.apache.catalina.CometFilterChain)
   */
  @Override
  public void doFilterEvent(CometEvent event, CometFilterChain chain)
      throws IOException, ServletException {
    HttpServletRequest realRequest = event.getHttpServletRequest();
    AuthenticatedRequest authenticatedRequest = 
          AuthenticatedRequest.getAuthenticatedRequest(realRequest); 

    FilterChain myChain = new BwRealmCometFilterChain( event, chain );
    if ( event.getEventType().equals(CometEvent.EventType.BEGIN) ) {
      if ( !this.doFilterWork(
          (authenticatedRequest != null ? (ServletRequest) authenticatedRequest : realRequest),
          event.getHttpServletResponse(), 
          myChain ) ) {
          event.close();
      }
    }
    else {
      myChain.doFilter(
          (authenticatedRequest != null ? (ServletRequest) authenticatedRequest : realRequest),
          event.getHttpServletResponse() );
      
    }
  }


}

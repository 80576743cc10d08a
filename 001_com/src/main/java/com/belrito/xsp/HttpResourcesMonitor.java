package com.belrito.xsp;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * The HttpResourcesMonitor serves as the Web Servers resources monitor. It is implemented as a Servlet Filter which intercepts each web resource access
 * and maintains statistics on the http requests/responses being received and sent for all Web Server resources. The monitor is registered for a specific application/context
 * by updating web.xml and configuring it accordingly. <br>
 * The current implementation monitors all http requests/responses for:
 * <ul>
 * <li>Platform level, which includes statistics regarding the ratio of successes versus errors for a given method (e.g., POST)</li>
 * <li>Web Application level, which includes statistics regarding the ratio of successes versus errors for a given application and method (e.g., Xsi POST)</li>
 * </ul>
 * 
 */
public class HttpResourcesMonitor implements Filter {

    /**
     * WEB_APP_NAME - the init parameter specified in web.xml with name webAppName. It determines if an optional web application name should be used instead of the default web
     * application name as returned by servlet context.
     */
    public static final String WEB_APP_NAME = "webAppName";

    /**
     * The communication mgr.
     */
    private BwCommunicationMgr commMgr = null;

    /**
     * The web application name.
     */
    private String webAppName = null;

    /**
     * The Constructor
     */
    public HttpResourcesMonitor() {
    }

    /**
     * May be called by the Servlet Container in order to indicate to the filter that it is being taken out of service. Nothing to release.
     */
    @Override
    public void destroy() {

    }

    /**
     * The doFilter method of the Filter is called by the container each time a request/response passes through the chain due to a client request for a resource at the end of
     * the chain.
     * 
     * @param request
     *            The servlet request
     * @param response
     *            The servlet response
     * @param chain
     *            The provide FilterChain
     * @throws IOException
     *             If an I/O error occurs during this filter's processing of the request.
     * @throws ServletException
     *             If the processing fails for any other reason
     */
    @Override
    public void doFilter( ServletRequest request, ServletResponse response, FilterChain chain )
            throws IOException, ServletException
    {
        // The cast assumes this filter is mapped only to HTTP traffic. A non-HTTP request throws
        // ClassCastException here, before anything is counted.
        HttpServletRequest httpRequest = (HttpServletRequest) request;
        // Wrap the response to allow us to monitor the status being set in the response
        BwHttpServletResponse httpResponse = new BwHttpServletResponse( (HttpServletResponse) response );

        String method = httpRequest.getMethod();

        // Request counters are bumped before the chain runs. The response counters below are
        // bumped even if chain.doFilter throws, so request and response totals stay aligned.
        commMgr.getHttpOverallRequestsTable().getRow( method ).getRequestsCounter().increment();
        // The per-application row is keyed by the name chosen in init. Two contexts configured
        // with the same webAppName share rows.
        commMgr.getHttpWebAppRequestsTable().getRow( webAppName, method ).getRequestsCounter().increment();

        // The wrapper is passed down instead of the original response. Status calls made by later
        // filters and the servlet then go through it and update statusCode.
        boolean completed = false;
        try {
            chain.doFilter( httpRequest, httpResponse );
            completed = true;
        } finally {
            // This is read only after the chain returns or throws. If nothing set a status, the
            // wrapper's default of 200 is what gets counted, unless the chain threw.
            int statusCode = httpResponse.getStatusCode();
            if ( !completed && statusCode < HttpServletResponse.SC_BAD_REQUEST ) {
                statusCode = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
            }
            commMgr.getHttpOverallResponsesTable().getRow( method, statusCode ).getResponsesCounter().increment();
            commMgr.getHttpWebAppResponsesTable().getRow( webAppName, method, statusCode ).getResponsesCounter().increment();
        }
    }

    /**
     * Initializes the filter.
     * <p>
     * The BwCommunicationMgr is fetched from the servlet context. This implementation checks for the presence of an optional WEB_APP_NAME param to be used instead of the
     * default web application name as returned by the servlet context.
     * 
     * @param config
     *            The filter configuration.
     * @throws ServletException
     *             If initializing the filter fails.
     */
    @Override
    public void init( FilterConfig config )
            throws ServletException
    {
        // The attribute name must match the key the communication manager is stored under. If the
        // attribute is absent, commMgr stays null and the first doFilter throws
        // NullPointerException.
        commMgr = (BwCommunicationMgr) config.getServletContext().getAttribute( "com.belrito.xsp.BwCommunicationMgr" );
        // The init parameter takes precedence over the context's display name.
        if ( config.getInitParameter( WEB_APP_NAME ) != null ) {
            this.webAppName = config.getInitParameter( WEB_APP_NAME ); // Filter-level optional override
        } else {
            // getServletContextName returns null when web.xml declares no display-name. In that
            // case the per-application rows are keyed by null.
            this.webAppName = config.getServletContext().getServletContextName(); // Simply use the web application name
        }
    }

    /**
     * The BwHttpServletResponse is responsible for overriding the status setting calls of the response to allow the capturing of the actual status set in the response. The data
     * is used by the HttpResourcesMonitor for counting the responses on a per-HTTP status code basis.
     */
    public class BwHttpServletResponse extends HttpServletResponseWrapper {

        /**
         * The status code.
         */
        private int statusCode = 200; // Default Status Code is 200 (OK)

        /**
         * The Constructor
         * 
         * @param response
         *            The reponse
         */
        public BwHttpServletResponse( HttpServletResponse response ) {
            super( response );
        }

        /**
         * Sets the status.
         * 
         * @param sc
         *            The status code
         * @see javax.servlet.http.HttpServletResponseWrapper#setStatus(int)
         */
        @SuppressWarnings( "deprecation" )
        @Override
        public void setStatus( int sc ) {
            // The wrapped response sees the status first. The local copy is only for counting and
            // never changes what is sent.
            super.setStatus( sc );
            this.statusCode = sc;
        }

        /**
         * Sets the status.
         * 
         * @param sc
         *            The status code
         * @param sm
         *            The status message
         * @see javax.servlet.http.HttpServletResponseWrapper#setStatus(int, java.lang.String)
         */
        @SuppressWarnings( "deprecation" )
        @Override
        public void setStatus( int sc, String sm ) {
            super.setStatus( sc, sm );
            this.statusCode = sc;
        }

        /**
         * Sends a response error back to the client using the specified status. The server defaults to creating the response to look like an HTML-formatted server error page
         * containing the specified message, setting the content type to "text/html", leaving cookies and other headers unmodified.
         * 
         * @param sc
         *            The status code
         * @see javax.servlet.http.HttpServletResponseWrapper#sendError(int)
         */
        @Override
        public void sendError( int sc )
                throws IOException
        {
            // The status is recorded only after the delegate accepts the error. If sendError
            // throws, for example on an already committed response, the previous status is kept.
            super.sendError( sc );
            this.statusCode = sc;
        }

        /**
         * Sends a response error back to the client using the specified status and a default message. The server defaults to creating the response to look like an HTML-formatted
         * server error page containing the specified message, setting the content type to "text/html", leaving cookies and other headers unmodified.
         * 
         * @param sc
         *            The status code
         * @param sm
         *            The status message
         * @see javax.servlet.http.HttpServletResponseWrapper#sendError(int, java.lang.String)
         */
        @Override
        public void sendError( int sc, String sm )
                throws IOException
        {
            super.sendError( sc, sm );
            this.statusCode = sc;
        }

        /**
         * Sends a temporary redirect response to the client using the specified redirect location URL.
         * 
         * @param location
         *            The redirect location
         * @see javax.servlet.http.HttpServletResponseWrapper#sendRedirect(java.lang.String)
         */
        @Override
        public void sendRedirect( String location )
                throws IOException
        {
            super.sendRedirect( location );
            // The delegate sets 302 internally without calling this wrapper's setStatus. The value
            // therefore has to be mirrored here, or the redirect would be counted as 200.
            this.statusCode = HttpServletResponse.SC_MOVED_TEMPORARILY; // 302 = Temporary Redirect
        }

        /**
         * Gets the status code.
         * 
         * @return The Http status code.
         */
        public int getStatusCode() {
            // This returns the last status that passed through this wrapper. Status changes made
            // directly on the wrapped response are not seen.
            return statusCode;
        }
    }
}

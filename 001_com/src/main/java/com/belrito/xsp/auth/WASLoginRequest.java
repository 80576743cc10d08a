package com.belrito.xsp.auth;

import com.belrito.xsp.BwLogger;
import com.belrito.xsp.io.http.XSPHTTPConnection;

import java.io.StringReader;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;

import org.xml.sax.InputSource;

/**
 * Sends one login request, carrying the user, the hashed password and optional basic credentials,
 * and decodes the XML reply. A readable outcome is kept in status.
 */
public class WASLoginRequest {

    /**
     * URL to send request to
     */
    private URL url = null;

    /**
     * Status of request
     */
    private String status = "";

    /**
     * TimeOut of request in milliseconds
     */
    private int timeoutMillis = 8000;

    /**
     * Key store Name
     */
    private static final String KEY_STORE_NAME = "/var/broadworks/certificates/netServerCACerts";

    /**
     * Signature used by logger
     */
    private static final String SIGNATURE = "XSPHTTPConnection";
    
    BwLogger logger = null;

    /**
     * Constructor
     * 
     * @param userId
     *            parameter to be passed in URL
     * @param hashedPwd
     *            parameter to be passed in URL
     * @param basicCredentials optional parameter to be passed in URL
     * @param wasUrl
     *            url to send request to
     * @param timeoutMillis
     *            waiting timer for request in milliseconds
     * @param logger
     *            BW logger
     * @throws Exception
     *             Throws an Exception
     */
    public WASLoginRequest( String userId, String hashedPwd, String basicCredentials, String wasUrl, int timeoutMillis, BwLogger logger ) throws Exception {
        this.timeoutMillis = timeoutMillis;
        this.logger = logger;
        // A bad URL does not throw here. url becomes null and the failure surfaces in
        // sendWaitReply.
        this.url = buildWasLoginUrl( wasUrl, userId, hashedPwd, basicCredentials );
    }

    /**
     * This method is used to return the status of the request
     * 
     * @return Status String
     */
    public String getStatus() {
        return status;
    }

    /**
     * This method sends a request and waits for its reply
     * 
     * @return WAS Login response object
     */
    public WASLoginResponse sendWaitReply() {
        WASLoginResponse resp = null;
        // The result is null on any failure; getStatus then says why.
        if ( this.url == null ) {
            status = "Invalid WAS URL; request not sent";
            return resp;
        }
        logger.log( BwLogger.Severity.DEBUG, SIGNATURE, "Connecting to Was" );
        try {
            XSPHTTPConnection httpConn = new XSPHTTPConnection( this.url, KEY_STORE_NAME, this.logger );
            try {
                // tryConnection returns the connection to use from here on, so the reference is
                // replaced.
                httpConn = httpConn.tryConnection( this.timeoutMillis, true /* waiting for and parsing content */);
                // Only a 200 body is parsed. Any other code leaves resp null and records the code
                // and message.
                if ( httpConn.getResponseCode() == 200 ) {
                    resp = WASLoginResponse.decode( new InputSource( new StringReader( httpConn.getContent() ) ) );
                    if ( resp != null ) {
                        status = "Completed 200:OK";
                    } else {
                        status = "Failed to parse response";
                    }
                } else {
                    status = "WAS replied with " + httpConn.getResponseCode() + ":" + httpConn.getResponseMessage();
                }
            } catch ( Exception e ) {
                // This catch covers connecting, timing out and reading content, all reported with
                // one fixed message. The exception itself is logged.
                status = "Failed to establish connection or connection timeout";
                logger.log( BwLogger.Severity.DEBUG, SIGNATURE, status + ": " + e );
            }
        } catch ( Exception ex ) {
            // This outer catch is reached only from the XSPHTTPConnection constructor. getMessage
            // may be null.
            status = ex.getMessage();
            ex.printStackTrace();
        }
        return resp;
    }

    /**
     * This method is used to construct URL to send a Login request
     * 
     * @param wasUrl
     *            url to send request to
     * @param userId
     *            parameter to be passed in URL
     * @param hashedPwd
     *            parameter to be passed in URL
     * @param basicCredentials optional parameter to be passed in URL
     * @return URL
     */
    public static URL buildWasLoginUrl( String wasUrl, String userId, String hashedPwd, String basicCredentials ) {
        URL returnUrl = null;
        try {
            String urlStr = wasUrl // Single String builds at runtime are processed optimally
                    + "?" + WasProtocolConstants.OPERATION + "="
                    + WasProtocolConstants.LOGIN
                    + "&" + WasProtocolConstants.USER_ID + "=" + URLEncoder.encode( String.valueOf( userId ), "UTF-8" )
                    + "&" + WasProtocolConstants.HASHED_PWD + "=" + URLEncoder.encode( String.valueOf( hashedPwd ), "UTF-8" );
                    // Basic credentials are appended only when non-null, so an absent value leaves
                    // the parameter out entirely.
                    if( basicCredentials  != null) {
                        urlStr += "&" + WasProtocolConstants.BASIC_CREDENTIALS + "=" + URLEncoder.encode( basicCredentials, "UTF-8" );
                    }
                    

            // URI parsing rejects malformed input. The method then returns null instead of
            // throwing.
            URI uri = new URI( urlStr );
            
            returnUrl = uri.toURL();
        } catch ( Exception ex ) {
            ex.printStackTrace();
        }
        return returnUrl;
    }
}

/*
 * Asks the /servlet/LocateUser endpoint where a user is served, sending the URL-encoded user name
 * and two boolean flags as query parameters, and decodes a 200 reply into a UserLocationResponse.
 * The URL is built once in the constructor. Each sendWaitReply call opens a fresh connection and
 * records its outcome in the shared status field. It returns null for any non-200 code, an
 * unparsable body or an I/O failure.
 */
package com.belrito.xsp.locapi;

import java.io.IOException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;

public class UserLocationRequest {

	private static final int HTTP_CONNECTION_TIMEOUT = 8000;
	private static final int HTTP_RESPONSE_TIMEOUT = 8000;

	public static final String PROTOCOL = "http";
	
	private URL url = null;

    private String status = "";
    
    public UserLocationRequest(
    		InetAddress server, int port,
    		String userName, boolean returnCompatibleXSP, boolean callPRequest
    	) throws Exception
    {
    	//space encoded as +
    	userName = URLEncoder.encode(userName, "UTF-8");
    	// For user "sip:a b" with flags true and false, the path is
    	// /servlet/LocateUser?url=sip%3Aa+b&returnCompatibleXSP=true&callPRequest=false.
    	this.url = new URL(
    		PROTOCOL,
    		server.getHostAddress(),
    		port,
    		"/servlet/LocateUser?url=" + userName
    		+ "&returnCompatibleXSP=" + returnCompatibleXSP
    		+ "&callPRequest=" + callPRequest 
    	);
    }
    
    public String getStatus() {
		return status;
	}
    
	public UserLocationResponse sendWaitReply() {

		HttpURLConnection httpConn = null;
		
		UserLocationResponse resp = null;

		try {
			httpConn = (HttpURLConnection)url.openConnection();

			httpConn.setConnectTimeout(HTTP_CONNECTION_TIMEOUT);
			httpConn.setReadTimeout(HTTP_RESPONSE_TIMEOUT);
			
			httpConn.setRequestMethod("GET");
			httpConn.setDoInput(true);
			httpConn.connect();

			if (httpConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				resp = UserLocationResponse.decode(httpConn.getInputStream());
				if (resp != null) {
					status = "200:OK - Valid body";
				} else {
					status = "200:OK - Invalid body";
				}
			} else {
				status = httpConn.getResponseCode() + ":" + httpConn.getResponseMessage();
			}
		} 
		catch (ConnectException e) {
			status = "Failed to establish connection";
		}
		catch (SocketTimeoutException e) {
			status = "Connection timeout";
		}
		catch (IOException e) {
			// Any other I/O failure stores the exception message, which can be null; toString then
			// prints an empty status.
			status = e.getMessage();
			e.printStackTrace();
		}
		finally {
			if (httpConn != null) {
				httpConn.disconnect();
			}
		}
		
		return resp;
	}
    
    public String toString() {
    	return url.toString() + " " + (status != null ? status : "");
    }
}

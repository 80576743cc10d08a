/*
 * Builds a GET URL for the /servlet/GetServingAS endpoint from a server address, port, encoded dn
 * and two boolean flags, then sends it on demand and hands a 200 body to
 * GetServingASResponse.decode. The URL is fixed once in the constructor. sendWaitReply records its
 * outcome in the status field, which getStatus and toString report, so read the status after the
 * call; before it, the status is empty.
 */
package com.belrito.xsp.locapi;

import java.io.IOException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;

public class GetServingASRequest {

	/**
	 * Both limits are in milliseconds: 8 seconds to connect and 8 seconds of read inactivity.
	 */
	private static final int HTTP_CONNECTION_TIMEOUT = 8000;
	private static final int HTTP_RESPONSE_TIMEOUT = 8000;
	
	private URL url = null;
    private String status = "";
    
    /**
     * Prepare a request object for LocationAPI servlet.
     * @throws Exception
     */
    public GetServingASRequest(
    		InetAddress server, int port,
    		String dn, boolean returnCompatibleXSP, boolean callPRequest
    	) throws Exception
    {
    	//space encoded as +
    	dn = URLEncoder.encode(dn, "UTF-8");
    	// The booleans are appended as the text true or false; for example, dn "a b" with flags
    	// true and false gives ?dn=a+b&private=false&returnCompatibleXSP=true&callPRequest=false.
    	this.url = new URL(
    		"http",
    		server.getHostAddress(),
    		port,
    		"/servlet/GetServingAS?dn=" + dn
    		+ "&private=false"
    		+ "&returnCompatibleXSP=" + returnCompatibleXSP
    		+ "&callPRequest=" + callPRequest 
    	);
    }
    
    public String getStatus() {
		return status;
	}
    
    public GetServingASResponse sendWaitReply() {

		HttpURLConnection httpConn = null;
		
		GetServingASResponse resp = null;

		try {
			httpConn = (HttpURLConnection)url.openConnection();

			httpConn.setConnectTimeout(HTTP_CONNECTION_TIMEOUT);
			httpConn.setReadTimeout(HTTP_RESPONSE_TIMEOUT);
			
			httpConn.setRequestMethod("GET");
			httpConn.setDoInput(true);
			httpConn.connect();

			// Null is returned for any non-200 code, an undecodable body or an I/O failure, and
			// the status text tells these cases apart.
			if (httpConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				resp = GetServingASResponse.decode(httpConn.getInputStream());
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

/*
 * Sends a GET to /servlet/UpdateServerVersion carrying an address and a version, and turns the
 * HTTP outcome into a status string and an UpdateServerVersionResponse. The constructor fixes the
 * URL, and sendWaitReply performs the call each time it is invoked. The response body goes to
 * UpdateServerVersionResponse.decode, which does not read it, so a 200 reply alone counts as
 * success.
 */
package com.belrito.xsp.locapi;

import java.io.IOException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URL;

public class UpdateServerVersionRequest {

	/**
	 * Both limits are in milliseconds: 8 seconds to connect and 8 seconds of read inactivity
	 * before a SocketTimeoutException.
	 */
	private static final int HTTP_CONNECTION_TIMEOUT = 8000;
	private static final int HTTP_RESPONSE_TIMEOUT = 8000;
	
	private URL url = null;
    private String status = "";
    
    public UpdateServerVersionRequest(
    		InetAddress nsAddr, int nsPort,
    		String address, String version
    	) throws Exception
    {
    	this.url = new URL(
    		"http",
    		nsAddr.getHostAddress(),
    		nsPort,
    		"/servlet/UpdateServerVersion?address=" + address + "&version=" + version
    	);
    }
    
	public String getStatus() {
		return status;
	}

    /**
     * Expect HTTP 200:OK
     * @return Null in case of not found or other error.
     */
    public UpdateServerVersionResponse sendWaitReply() {

		HttpURLConnection httpConn = null;
		UpdateServerVersionResponse resp = null;
		
		try {
			
			httpConn = (HttpURLConnection)url.openConnection();

			httpConn.setConnectTimeout(HTTP_CONNECTION_TIMEOUT);
			httpConn.setReadTimeout(HTTP_RESPONSE_TIMEOUT);
			
			httpConn.setRequestMethod("GET");
			httpConn.setDoInput(true);
			httpConn.connect();

			if (httpConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				resp = UpdateServerVersionResponse.decode(httpConn.getInputStream());
				if (resp != null) {
					status = "Completed 200:OK";
				} else {
					status = "Failed to parse response";
				}
			} else {
				status = "NS replied with " + httpConn.getResponseCode() + ":"	+ httpConn.getResponseMessage();
			}
		} 
		catch (ConnectException e) {
			// ConnectException and SocketTimeoutException are IOException subtypes, so they must
			// be caught before the general IOException below to get their own status text.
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
			// Disconnect runs on every path, including after exceptions, once a connection object
			// exists.
			if (httpConn != null) {
				httpConn.disconnect();
			}
		}

		return resp;
	}
}

package com.belrito.xsp.locapi;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Builds one GET to the GetAllHostingNeNodeAddresses servlet of the network server's location
 * API, which lists the addresses of every hosting node. The status text describes the most recent
 * sendWaitReply call.
 */
public class GetAllHostingNeNodeAddressesRequest {

	private static final int HTTP_CONNECTION_TIMEOUT = 8000;
	private static final int HTTP_RESPONSE_TIMEOUT = 8000;

	private URL url = null;
	private String status = "";

	/**
	 * Prepare a request object for LocationAPI servlet.
	 *
	 * @param nodeName a node to list alone, or null for all of them
	 */
	public GetAllHostingNeNodeAddressesRequest(
			InetAddress server, int port,
			boolean privateAddresses, boolean callPRequest, String nodeName
		) throws Exception
	{
		this.url = new URL(
			"http",
			server.getHostAddress(),
			port,
			"/servlet/GetAllHostingNeNodeAddresses?private=" + privateAddresses
			+ "&callPRequest=" + callPRequest
			+ ((nodeName != null) ? "&nodeName=" + URLEncoder.encode(nodeName, "UTF-8") : "")
		);
	}

	public String getStatus() {
		return status;
	}

	/**
	 * Returns the decoded body only on HTTP 200 with a parsable body, otherwise null.
	 */
	public GetAllHostingNeNodeAddressesResponse sendWaitReply() {
		HttpURLConnection httpConn = null;
		GetAllHostingNeNodeAddressesResponse resp = null;
		try {
			httpConn = (HttpURLConnection)url.openConnection();
			httpConn.setConnectTimeout(HTTP_CONNECTION_TIMEOUT);
			httpConn.setReadTimeout(HTTP_RESPONSE_TIMEOUT);
			httpConn.setRequestMethod("GET");
			if (httpConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				resp = GetAllHostingNeNodeAddressesResponse.decode(httpConn.getInputStream());
				status = (resp != null) ? "200:OK - Valid body" : "200:OK - Invalid body";
			} else {
				status = httpConn.getResponseCode() + ":" + httpConn.getResponseMessage();
			}
		}
		catch (IOException e) {
			status = e.toString();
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

package com.belrito.xsp.locapi;

import java.io.InputStream;
import java.net.InetAddress;

/**
 * Result of GetAllHostingNeNodeAddresses: the hosting nodes' addresses, in the addressArray form
 * that GetServingASResponse reads, or an error.
 */
public class GetAllHostingNeNodeAddressesResponse {

	private final GetServingASResponse body;

	private GetAllHostingNeNodeAddressesResponse(GetServingASResponse body) {
		this.body = body;
	}

	/**
	 * Returns null only if the body can't be parsed.
	 */
	public static GetAllHostingNeNodeAddressesResponse decode(InputStream raw) {
		GetServingASResponse body = GetServingASResponse.decode(raw);
		return (body != null) ? new GetAllHostingNeNodeAddressesResponse(body) : null;
	}

	public boolean isError() {
		return body.isError();
	}

	public String getErrorMessage() {
		return body.getErrorMessage();
	}

	/**
	 * @return the nodes' addresses, or null when there is no node
	 */
	public InetAddress[] getResolvedClusters() {
		InetAddress[] nodes = body.getClusters();
		return (nodes.length > 0) ? nodes : null;
	}

	public String toString() {
		return body.toString();
	}
}

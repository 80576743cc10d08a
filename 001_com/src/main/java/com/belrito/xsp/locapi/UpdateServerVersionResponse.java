package com.belrito.xsp.locapi;

import java.io.InputStream;

/**
 * Carries nothing from the reply: isError is always false and errorMessage is always empty.
 */
public class UpdateServerVersionResponse {

	private boolean error = false;
	
	private String errorMessage = "";
	
	
	public boolean isError() {
		return error;
	}
	
	public String getErrorMessage() {
		return errorMessage;
	}
	
	public static UpdateServerVersionResponse decode(InputStream raw) {
		
		// The body is not parsed; any reply yields a non-error response
		UpdateServerVersionResponse response = new UpdateServerVersionResponse();
		
		return response;
	}
}

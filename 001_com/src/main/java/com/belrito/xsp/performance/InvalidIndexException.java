package com.belrito.xsp.performance;

/**
 * InvalidIndexException class. <p>
 * This class is used when trying to access
 * the gauge using  a string as an index, but there is no associated
 * IndexTable
 */

public class InvalidIndexException extends Exception {
	
	public InvalidIndexException() {
		
		super("Trying to access using a string index, with no associated TableWrapper.");
		
		return;
		
	}
	
	public InvalidIndexException(String stringIndex) {
		
		// The message quotes the string index; a null index shows as "null".
		super("Trying to access using a string index, with no associated TableWrapper. String index is \"" + stringIndex + "\"");
		
		return;
		
	}
	
}

package com.belrito.xsp.io.http;

/**
 * An exception that is thrown if DNS lookup of an URL/host fails.
 */
public class DnsLookupException extends Exception {

  /**
   * Constructor.
   */
  DnsLookupException() {
    super();
  }

  /**
   * Constructor with description.
   * 
   * @param desc The description of the exception.
   */
  DnsLookupException(String desc) {
    super(desc);
  }

}

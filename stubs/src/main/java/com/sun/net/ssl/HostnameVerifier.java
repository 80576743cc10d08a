/*
 * Stand-in for the old JSSE API (com.sun.net.ssl), gone from Java 17: only the members
 * the project calls, handing the work to javax.net.ssl.
 */
package com.sun.net.ssl;

/**
 * The old host name check: the URL's host name against the certificate's.
 */
public interface HostnameVerifier
{
    boolean verify(String urlHostname, String certHostname);
}

/*
 * Stand-in for the old JSSE API (com.sun.net.ssl), gone from Java 17: only the members
 * the project calls, handing the work to javax.net.ssl.
 */
package com.sun.net.ssl;

/**
 * Marker of the old trust managers.
 */
public interface TrustManager
{
}

/*
 * Stand-in for the old JSSE API (com.sun.net.ssl), gone from Java 17: only the members
 * the project calls, handing the work to javax.net.ssl.
 */
package com.sun.net.ssl;

import java.security.cert.X509Certificate;

/**
 * The old X.509 trust manager: a yes or no for a peer's chain.
 */
public interface X509TrustManager extends TrustManager
{
    X509Certificate[] getAcceptedIssuers();

    boolean isClientTrusted(X509Certificate[] chain);

    boolean isServerTrusted(X509Certificate[] chain);
}

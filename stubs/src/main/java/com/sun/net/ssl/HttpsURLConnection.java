/*
 * Stand-in for the old JSSE API (com.sun.net.ssl), gone from Java 17: only the members
 * the project calls, handing the work to javax.net.ssl.
 */
package com.sun.net.ssl;

import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.SSLSocketFactory;

/**
 * The old HTTPS connection. Its default socket factory is its own, apart from the JVM-wide
 * default of javax.net.ssl.HttpsURLConnection.
 */
public abstract class HttpsURLConnection extends HttpURLConnection
{
    private static SSLSocketFactory defaultSSLSocketFactory;

    private SSLSocketFactory sslSocketFactory = getDefaultSSLSocketFactory();
    private HostnameVerifier hostnameVerifier;

    protected HttpsURLConnection(URL url)
    {
        super(url);
    }

    public static synchronized void setDefaultSSLSocketFactory(SSLSocketFactory factory)
    {
        defaultSSLSocketFactory = factory;
    }

    public static synchronized SSLSocketFactory getDefaultSSLSocketFactory()
    {
        if (defaultSSLSocketFactory == null)
        {
            defaultSSLSocketFactory = (SSLSocketFactory) SSLSocketFactory.getDefault();
        }
        return defaultSSLSocketFactory;
    }

    public void setSSLSocketFactory(SSLSocketFactory factory)
    {
        sslSocketFactory = factory;
    }

    public SSLSocketFactory getSSLSocketFactory()
    {
        return sslSocketFactory;
    }

    public void setHostnameVerifier(HostnameVerifier verifier)
    {
        hostnameVerifier = verifier;
    }

    public HostnameVerifier getHostnameVerifier()
    {
        return hostnameVerifier;
    }
}

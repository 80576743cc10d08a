/*
 * Stand-in for the old JSSE API (com.sun.net.ssl), gone from Java 17: only the members
 * the project calls, handing the work to javax.net.ssl.
 */
package com.sun.net.ssl;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLSocketFactory;

/**
 * The old SSL context: a javax.net.ssl.SSLContext whose trust managers are the old ones, adapted.
 */
public class SSLContext
{
    private final javax.net.ssl.SSLContext context;

    private SSLContext(javax.net.ssl.SSLContext context)
    {
        this.context = context;
    }

    public static SSLContext getInstance(String protocol) throws NoSuchAlgorithmException
    {
        return new SSLContext(javax.net.ssl.SSLContext.getInstance(protocol));
    }

    /**
     * This stub takes javax.net.ssl key managers, whereas the old class took its own
     * com.sun.net.ssl.KeyManager type; only the trust managers are adapted before the call goes on
     * to javax.net.ssl.SSLContext.init.
     */
    public void init(KeyManager[] keyManagers, TrustManager[] trustManagers, SecureRandom random)
        throws KeyManagementException
    {
        javax.net.ssl.TrustManager[] adapted = null;
        if (trustManagers != null)
        {
            adapted = new javax.net.ssl.TrustManager[trustManagers.length];
            for (int i = 0; i < trustManagers.length; i++)
            {
                adapted[i] = adapt((X509TrustManager) trustManagers[i]);
            }
        }
        context.init(keyManagers, adapted, random);
    }

    public SSLSocketFactory getSocketFactory()
    {
        return context.getSocketFactory();
    }

    private static javax.net.ssl.X509TrustManager adapt(final X509TrustManager old)
    {
        return new javax.net.ssl.X509TrustManager()
        {
            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException
            {
                if (!old.isClientTrusted(chain))
                {
                    throw new CertificateException("client certificate chain not trusted");
                }
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException
            {
                if (!old.isServerTrusted(chain))
                {
                    throw new CertificateException("server certificate chain not trusted");
                }
            }

            public X509Certificate[] getAcceptedIssuers()
            {
                X509Certificate[] issuers = old.getAcceptedIssuers();
                return issuers == null ? new X509Certificate[0] : issuers;
            }
        };
    }
}

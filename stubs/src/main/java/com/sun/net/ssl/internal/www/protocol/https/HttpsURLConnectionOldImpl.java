/*
 * Stand-in for the old JSSE API (com.sun.net.ssl), gone from Java 17: only the members
 * the project calls. Java 17's https handler never makes this connection; the type is here
 * for the project's type test and the setters it inherits.
 */
package com.sun.net.ssl.internal.www.protocol.https;

import java.net.URL;

/**
 * The old implementation of an HTTPS connection.
 */
public abstract class HttpsURLConnectionOldImpl extends com.sun.net.ssl.HttpsURLConnection
{
    protected HttpsURLConnectionOldImpl(URL url)
    {
        super(url);
    }
}

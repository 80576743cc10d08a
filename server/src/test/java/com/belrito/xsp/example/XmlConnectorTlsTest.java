/*
 * Runs one request through the XML connector over TLS, using XmlConnectorTest's Link on a socket
 * from an SSL context that trusts only the keystore the connector uses. Setup makes that keystore
 * with keytool when it is absent, then turns on xml.ssl and starts the container; teardown stops
 * it and removes what was laid down.
 */
package com.belrito.xsp.example;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.belrito.xsp.io.xml.XmlConnection;

/**
 * SSLEnabled: the XML connector over TLS, with the keystore at the path and password
 * XmlConnection names, made here before Tomcat starts.
 */
public class XmlConnectorTlsTest
{
    private static final File KEYSTORE = new File(XmlConnection.JKS_KEYSTORE_PATH);
    private static final String PASSWORD = new String(XmlConnection.JKS_KEYSTORE_PWD);

    @BeforeClass
    public static void start() throws Exception
    {
        if (!KEYSTORE.exists())
        {
            // keytool writes to a fresh temp file first; its exit code must be 0, then the bytes
            // are placed at the keystore path and the temp file removed.
            File made = new File(System.getProperty("java.io.tmpdir"), "xml-keystore-" + System.nanoTime());
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "cti", "-keyalg", "RSA", "-dname", "CN=localhost", "-validity", "2", "-storetype", "JKS",
                "-keystore", made.getPath(), "-storepass", PASSWORD, "-keypass", PASSWORD).inheritIO().start();
            assertEquals(0, keytool.waitFor());
            ExampleWebAppTest.lay(KEYSTORE, java.nio.file.Files.readAllBytes(made.toPath()));
            made.delete();
        }
        System.setProperty("xml.ssl", "true");
        ExampleWebAppTest.startCatalina();
    }

    @AfterClass
    public static void stop() throws Exception
    {
        ExampleWebAppTest.catalina.stop();
        ExampleWebAppTest.removeLaid();
    }

    @Test
    public void requestOverTls() throws Exception
    {
        KeyStore trusted = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(KEYSTORE))
        {
            // A null password loads the keystore without an integrity check; only its certificate
            // is needed, as the trust anchor.
            trusted.load(in, null);
        }
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(trusted);
        SSLContext tls = SSLContext.getInstance("TLS");
        // No key managers: the client presents no certificate and trusts only the server's
        // self-signed one.
        tls.init(null, trust.getTrustManagers(), null);
        try (XmlConnectorTest.Link link = new XmlConnectorTest.Link(
            tls.getSocketFactory().createSocket("127.0.0.1", Integer.getInteger("xml.port"))))
        {
            link.request("1", "", "", "/example/public/chars.xml", "");
            assertEquals("a < b & \"c\"", XmlConnectorTest.field(link.next(), "note"));
        }
    }
}

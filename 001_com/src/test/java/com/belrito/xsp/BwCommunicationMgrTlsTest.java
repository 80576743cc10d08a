package com.belrito.xsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.belrito.xsp.io.BcctConnection;

import stubs.ApplicationServerStandIn;

/**
 * bwConnection.secured: the manager reaches the stand-in's secure ports over TLS, with the
 * keystore that BcctConnection reads, made here before BcctConnection is loaded.
 */
public class BwCommunicationMgrTlsTest
{
    /** The placeholder password BcctConnection.JKS_KEYSTORE_PWD names, as it stands. */
    private static final String KEYSTORE_PASSWORD = "<KEYSTORE_PASSWORD>";
    private static final LaidFiles laid = new LaidFiles();
    private static BwCommunicationMgr mgr;

    @BeforeClass
    public static void start() throws Exception
    {
        // A keystore already at this path is used as found. Only a generated one is recorded in
        // laid, so stop removes only what this class made.
        File keystore = new File(BcctConnection.JKS_KEYSTORE_PATH);
        if (!keystore.exists())
            laid.keystore(keystore, KEYSTORE_PASSWORD);
        // The plain ports go into BwCommunicationMgrTest's shared static fields. The secure ports
        // stay local and reach the manager only through the configuration below.
        BwCommunicationMgrTest.ocipPort = BwCommunicationMgrTest.freePort();
        BwCommunicationMgrTest.ocicPort = BwCommunicationMgrTest.freePort();
        int ocipSecurePort = BwCommunicationMgrTest.freePort();
        int ocicSecurePort = BwCommunicationMgrTest.freePort();
        BwCommunicationMgrTest.as = new ApplicationServerStandIn("127.0.0.1", BwCommunicationMgrTest.ocipPort,
            BwCommunicationMgrTest.ocicPort);
        // The server side loads the same keystore file and password, so the TLS handshake uses the
        // key generated above.
        BwCommunicationMgrTest.as.listenSecure(ocipSecurePort, ocicSecurePort, keystore.getPath(),
            KEYSTORE_PASSWORD.toCharArray());
        BwCommunicationMgrTest.as.start();
        mgr = BwCommunicationMgrTest.manager("127.0.0.1", null);
        // All three settings are applied before initialize, which follows them.
        mgr.setConfiguration(Configuration.CONFIG_PARAM_SERVER_SECURED, "true");
        mgr.setConfiguration(Configuration.CONFIG_PARAM_AS_OCIP_SECUREPORT, Integer.toString(ocipSecurePort));
        mgr.setConfiguration(Configuration.CONFIG_PARAM_AS_OCIC_SECUREPORT, Integer.toString(ocicSecurePort));
        mgr.initialize();
    }

    @AfterClass
    public static void stop() throws Exception
    {
        // Teardown runs in the reverse order of start: the manager, then the server it connects
        // to, then the generated keystore and any folders made for it.
        mgr.shutdown();
        BwCommunicationMgrTest.as.stop();
        laid.remove();
    }

    @Test
    public void ocipAndOcicOverTls() throws Exception
    {
        // The principal returned here is the sender of the OCI-C message below.
        BwPrincipal alice = mgr.authenticateUser("alice@example.com", "alicepw");
        assertNotNull(alice);
        String answer = mgr.sendOCICMessage(alice, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><OCICMessage"
            + " xmlns=\"http://schema.belrito.com/oci-c\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
            + " xsi:type=\"EchoRequest\"><text>secure</text></OCICMessage>");
        // Passing answer as the message shows the whole reply when the echoed text is missing.
        assertTrue(answer, answer.contains("<text>secure</text>"));
        assertEquals("registered example", BwCommunicationMgrTest.as.awaitOcic(5000));
    }
}

package com.belrito.xsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.ApplicationServerStandIn;

/**
 * The communication manager in AS mode against the application server stand-in's OCI-P.
 */
public class BwCommunicationMgrTest
{
    private static ApplicationServerStandIn as;
    private static BwCommunicationMgr mgr;

    @BeforeClass
    public static void start() throws Exception
    {
        int port;
        try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
        {
            port = probe.getLocalPort();
        }
        as = new ApplicationServerStandIn(new InetSocketAddress("127.0.0.1", port));
        as.start();
        mgr = BwCommunicationMgr.getInstance();
        mgr.setConfiguration(Configuration.CONFIG_PARAM_MODE, "AS");
        mgr.setConfiguration(Configuration.CONFIG_PARAM_ASPRIMARY_ADDRESS, "127.0.0.1");
        mgr.setConfiguration(Configuration.CONFIG_PARAM_AS_OCIP_PORT, Integer.toString(port));
        mgr.initialize();
    }

    @AfterClass
    public static void stop() throws Exception
    {
        mgr.shutdown();
        as.stop();
    }

    @Test
    public void authenticatesOnTheApplicationServer()
    {
        BwPrincipal alice = mgr.authenticateUser("alice@example.com", "alicepw");
        assertNotNull(alice);
        assertEquals("alice@example.com", alice.getName());
        assertNull("wrong password", mgr.authenticateUser("alice@example.com", "wrong"));
        assertNull("unknown user", mgr.authenticateUser("nobody@example.com", "alicepw"));

        assertEquals("Group", mgr.lookupUser("bob@example.com").getUserProperty("loginType"));
    }

    @Test
    public void ssoTokenLogsTheUserIn()
    {
        BwPrincipal alice = mgr.authenticateUser("alice@example.com", "alicepw");
        String token = mgr.getAuthenticationToken(alice);
        assertNotNull(token);
        assertEquals("alice@example.com", mgr.validateAuthenticationToken(token).getName());
        String forged = com.belrito.util.Base64.encodeString("sso1_" + java.util.UUID.randomUUID() + "_127.0.0.1_alice@example.com");
        assertNull("a token the AS never stored", mgr.validateAuthenticationToken(forged));
    }
}

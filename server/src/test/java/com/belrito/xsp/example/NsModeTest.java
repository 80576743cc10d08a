package com.belrito.xsp.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.belrito.xsp.BwCommunicationMgr;
import com.belrito.xsp.BwPrincipal;
import com.belrito.xsp.ProtocolListener;

import stubs.ApplicationServerStandIn;
import stubs.NetworkServerStandIn;

/**
 * The example web application in NS mode (the settings of server/ns/): the network-server
 * stand-in names each user's application server, one of two on their own loopback addresses.
 */
public class NsModeTest
{
    /** The version file VersionSyncListener reads, at the path its code names. */
    private static final File VERSION_FILE = new File("/usr/local/broadworks/.bwInfo.conf");
    private static NetworkServerStandIn ns;
    private static ApplicationServerStandIn as1;
    private static ApplicationServerStandIn as2;

    @BeforeClass
    public static void start() throws Exception
    {
        // The version 7.1 here is what versionReportedToTheNetworkServer expects next to the host
        // name.
        ExampleWebAppTest.lay(VERSION_FILE, "$bw_version=7.1\n".getBytes(StandardCharsets.UTF_8));
        ns = new NetworkServerStandIn("127.0.0.9");
        ns.start();
        as1 = new ApplicationServerStandIn("127.0.0.1", 2220, 2221);
        as1.start();
        as2 = new ApplicationServerStandIn("127.0.0.2", 2220, 2221);
        as2.start();
        ExampleWebAppTest.startCatalina();
    }

    @AfterClass
    public static void stop() throws Exception
    {
        ExampleWebAppTest.catalina.stop();
        ns.stop();
        as1.stop();
        as2.stop();
        ExampleWebAppTest.removeLaid();
    }

    @Test
    public void eachUserLogsInOnTheirOwnApplicationServer() throws Exception
    {
        assertEquals(200, ExampleWebAppTest.status("/secure/", "alice@example.com", "alicepw"));
        assertEquals("only 127.0.0.2 knows erin", 200, ExampleWebAppTest.status("/secure/", "erin@example.com", "erinpw"));
        // Logs in as erin by phone number with erin's password.
        assertEquals("by phone number", 200, ExampleWebAppTest.status("/secure/", "2025550105", "erinpw"));
        assertEquals(401, ExampleWebAppTest.status("/secure/", "erin@example.com", "wrong"));
        BwPrincipal erin = ExampleWebAppTest.manager().authenticateUser("erin@example.com", "erinpw");
        // The principal keeps the address of the server it was routed to.
        assertEquals(InetAddress.getByName("127.0.0.2"), erin.getKnownPSAddress().getAddress());
    }

    @Test
    public void usersAllowedOnlyBehindAnotherXspAreRedirected() throws Exception
    {
        HttpURLConnection http = ExampleWebAppTest.open("/secure/a%20page?q=a%20b&r=1");
        // Redirects are not followed, so the 302 and its Location header can be checked.
        http.setInstanceFollowRedirects(false);
        http.setRequestProperty("Authorization", "Basic " + com.belrito.util.Base64.encodeString("dave@example.com:davepw"));
        assertEquals(302, http.getResponseCode());
        assertEquals("http://127.0.0.3:" + http.getURL().getPort() + "/example/secure/a%20page?q=a%20b&r=1",
            http.getHeaderField("Location"));

        http = ExampleWebAppTest.open("/secure/");
        http.setInstanceFollowRedirects(false);
        http.setRequestProperty("Authorization", "Basic " + com.belrito.util.Base64.encodeString("2025550104:davepw"));
        assertEquals("by phone number", 302, http.getResponseCode());
        // A user the network server does not know gets 500, not 401.
        assertEquals("a user the NS doesn't know", 500, ExampleWebAppTest.status("/secure/", "nobody@example.com", "x"));
    }

    @Test
    public void ocicMessagesFromEveryHostingNode() throws Exception
    {
        BlockingQueue<String> received = new LinkedBlockingQueue<String>();
        // Each OCI-C message is decoded as UTF-8 and queued for the test thread to poll.
        ExampleWebAppTest.manager().registerOCICListener(new ProtocolListener(ProtocolListener.MessageFormats.BYTEFORMAT) {
            public void recvMessage(ByteBuffer message, Object msgHandle)
            {
                received.add(StandardCharsets.UTF_8.decode(message).toString());
            }
        });
        // each web application's manager keeps connections of its own (the example's and xspapp's)
        assertTrue("discovery connected to 127.0.0.1", as1.sendOcic("<from>as1</from>") >= 1);
        assertTrue("discovery connected to 127.0.0.2", as2.sendOcic("<from>as2</from>") >= 1);
        // The TreeSet sorts the two messages, so their arrival order does not matter. A poll that
        // times out returns null, which a TreeSet with natural ordering rejects with an exception.
        java.util.Set<String> both = new java.util.TreeSet<String>();
        both.add(received.poll(5, TimeUnit.SECONDS));
        both.add(received.poll(5, TimeUnit.SECONDS));
        assertEquals("[<from>as1</from>, <from>as2</from>]", both.toString());
        // Removes the listener so it does not outlive this test.
        ExampleWebAppTest.manager().removeOCICListener();
    }

    @Test
    public void versionReportedToTheNetworkServer() throws Exception
    {
        assertEquals(InetAddress.getLocalHost().getHostName() + " 7.1", ns.awaitVersion(10000));
    }

    @Test
    public void withTheNetworkServerDownWhatWasKnownStillServes() throws Exception
    {
        BwCommunicationMgr mgr = ExampleWebAppTest.manager();
        // Logs erin in while the network server is still up, so erin's application server is
        // known.
        BwPrincipal erin = mgr.authenticateUser("erin@example.com", "erinpw");
        ns.stop();
        try
        {
            // A login that needs a network-server lookup now returns null.
            assertNull("a new login needs the NS", mgr.authenticateUser("dave@example.com", "davepw"));
            // An OCI request for erin, sent straight to the application server found before the
            // stop.
            String info = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><BelritoDocument protocol=\"OCI\" xmlns=\"C\""
                + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"><userId xmlns=\"\">erin@example.com</userId>"
                + "<command xsi:type=\"UserGetLoginInfoRequest\" xmlns=\"\"><userId>erin@example.com</userId></command>"
                + "</BelritoDocument>";
            String answer = mgr.sendOCIPMessage(erin, info);
            assertNotNull("the known AS still answers", answer);
            assertTrue(answer, answer.contains("UserGetLoginInfoResponse"));
        }
        finally
        {
            ns = new NetworkServerStandIn("127.0.0.9");
            ns.start();
        }
    }
}

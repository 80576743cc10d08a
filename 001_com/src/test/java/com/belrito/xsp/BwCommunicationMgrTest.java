/*
 * Runs a communication manager set to AS mode against an ApplicationServerStandIn that listens on
 * two free loopback ports. The tests cover password and single sign-on authentication, single-use
 * login tokens, OCI-P and OCI-C exchanges with their listeners, trusted hosts, and failover to a
 * secondary address under a reconnect timer. The manager and server are class-wide and shared by
 * every test. ocicMessagesBothWays stops the server and starts a new one on the same ports.
 * secondaryAddressAndReconnectTimer changes ocipPort for a while, and manager reads that field, so
 * each test must restore what it changes.
 */
package com.belrito.xsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.belrito.util.Base64;
import com.belrito.xsp.ocip.ExternalAuthenticationAuthorizeTokenRequest;

import stubs.ApplicationServerStandIn;

/**
 * The communication manager in AS mode, with OCI-C allowed, against the application server
 * stand-in's OCI-P and OCI-C.
 */
public class BwCommunicationMgrTest
{
    /**
     * The text holds an escaped ampersand, so the answer check also shows that escaping survives
     * the round trip.
     */
    private static final String OCIC_REQUEST = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
        + "<OCICMessage xmlns=\"http://schema.belrito.com/oci-c\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
        + " xsi:type=\"EchoRequest\"><text>a &amp; b</text></OCICMessage>";

    /**
     * manager reads these on every call, so changing them changes the configuration of the next
     * manager built.
     */
    static int ocipPort;
    static int ocicPort;
    static ApplicationServerStandIn as;
    private static BwCommunicationMgr mgr;

    static int freePort() throws Exception
    {
        // Binding port zero lets the system pick a free port; the socket closes on return, so the
        // port is likely, but not certain, to stay free until the server binds it.
        try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
        {
            return probe.getLocalPort();
        }
    }

    /**
     * A manager in AS mode on the stand-in's address and ports, as the start configures one.
     */
    static BwCommunicationMgr manager(String primary, String secondary)
    {
        // Every setting the tests depend on is written after getInstance; the secondary address is
        // set only when one is given.
        BwCommunicationMgr manager = BwCommunicationMgr.getInstance();
        manager.setConfiguration(Configuration.CONFIG_PARAM_MODE, "AS");
        manager.setConfiguration(Configuration.CONFIG_PARAM_ASPRIMARY_ADDRESS, primary);
        if (secondary != null)
            manager.setConfiguration(Configuration.CONFIG_PARAM_ASSECONDARY_ADDRESS, secondary);
        manager.setConfiguration(Configuration.CONFIG_PARAM_AS_OCIP_PORT, Integer.toString(ocipPort));
        manager.setConfiguration(Configuration.CONFIG_PARAM_AS_OCIC_PORT, Integer.toString(ocicPort));
        manager.setConfiguration(Configuration.CONFIG_PARAM_OCIC_APPLICATION, "example");
        // Enables OCI-C in AS mode, which ocicMessagesBothWays exercises through this manager.
        manager.setConfiguration("bwInternal.ocic.allowInAsMode", "true");
        // Only loopback is trusted, so validating a token from any other source address fails, as
        // the SSO tests assert.
        manager.setConfiguration(Configuration.CONFIG_PARAM_TRUSTED_HOSTS, "127.0.0.1");
        return manager;
    }

    @BeforeClass
    public static void start() throws Exception
    {
        // Both ports are chosen before the server starts, because manager copies them into the
        // configuration.
        ocipPort = freePort();
        ocicPort = freePort();
        as = new ApplicationServerStandIn("127.0.0.1", ocipPort, ocicPort);
        as.start();
        mgr = manager("127.0.0.1", null);
        // initialize runs after the full configuration; every test then shares this one manager.
        mgr.initialize();
    }

    @AfterClass
    public static void stop() throws Exception
    {
        mgr.shutdown();
        as.stop();
    }

    private static String token(String clear)
    {
        // Base64-encodes a clear token text, the form validateAuthenticationToken receives, so the
        // tests can build tokens field by field.
        return Base64.encodeString(clear);
    }

    @Test
    public void authenticatesOnTheApplicationServer()
    {
        BwPrincipal alice = mgr.authenticateUser("alice@example.com", "alicepw");
        assertNotNull(alice);
        assertEquals("alice@example.com", alice.getName());
        // A wrong password and an unknown user both yield null rather than an exception.
        assertNull("wrong password", mgr.authenticateUser("alice@example.com", "wrong"));
        assertNull("unknown user", mgr.authenticateUser("nobody@example.com", "alicepw"));

        // lookupUser is expected to report the second test user's loginType property as Group.
        assertEquals("Group", mgr.lookupUser("bob@example.com").getUserProperty("loginType"));
    }

    @Test
    public void ssoTokenLogsTheUserIn()
    {
        BwPrincipal alice = mgr.authenticateUser("alice@example.com", "alicepw");
        // The token is Base64 text whose clear form splits on underscores into four fields; the
        // forged variants below show that the third is the address and the fourth the user name.
        String token = mgr.getAuthenticationToken(alice);
        assertNotNull(token);
        assertEquals("alice@example.com", mgr.validateAuthenticationToken(token).getName());
        // This token is well formed but the server never stored it, so validation must fail.
        assertNull("a token the AS never stored", mgr.validateAuthenticationToken(
            token("sso1_" + UUID.randomUUID() + "_127.0.0.1_alice@example.com")));

        // Each forged token below changes exactly one field, so it checks that the field is bound
        // to the stored token.
        String[] fields = new String(Base64.decode(token), StandardCharsets.UTF_8).split("_");
        assertNull("user changed", mgr.validateAuthenticationToken(
            token(fields[0] + "_" + fields[1] + "_" + fields[2] + "_bob@example.com")));
        assertNull("address changed", mgr.validateAuthenticationToken(
            token(fields[0] + "_" + fields[1] + "_127.0.0.2_" + fields[3])));
        // An unknown prefix with too few fields is rejected.
        assertNull("not a token", mgr.validateAuthenticationToken(token("sso9_x")));
        // The same valid token fails when it comes from a source outside the trusted hosts.
        assertNull("source not trusted", mgr.validateAuthenticationToken(token, "192.0.2.1"));
    }

    @Test
    public void ssoTokenOfTheTimedForm()
    {
        BwPrincipal alice = mgr.authenticateUser("alice@example.com", "alicepw");
        // The sso0 form has five fields, with a creation time in milliseconds placed before the
        // user name.
        String sso0 = token("sso0_" + UUID.randomUUID() + "_127.0.0.1_" + System.currentTimeMillis() + "_alice@example.com");
        // The token must first be stored on the server through an
        // ExternalAuthenticationAuthorizeTokenRequest, whose answer must hold SuccessResponse.
        String stored = mgr.sendOCIPMessage(alice, new ExternalAuthenticationAuthorizeTokenRequest(alice.getName(), sso0).toXml("UTF-8"));
        assertTrue(stored, stored.contains("SuccessResponse"));

        assertEquals("alice@example.com", mgr.validateAuthenticationToken(sso0, "127.0.0.1").getName());
        assertNull("source not trusted", mgr.validateAuthenticationToken(sso0, "192.0.2.1"));
        // This token is created 61 seconds in the past and then stored, so the test expects the
        // sso0 lifetime to be shorter than that.
        String expired = token("sso0_" + UUID.randomUUID() + "_127.0.0.1_" + (System.currentTimeMillis() - 61000)
            + "_alice@example.com");
        mgr.sendOCIPMessage(alice, new ExternalAuthenticationAuthorizeTokenRequest(alice.getName(), expired).toXml("UTF-8"));
        assertNull("past its lifetime", mgr.validateAuthenticationToken(expired, "127.0.0.1"));
    }

    @Test
    public void loginTokenIsValidOnceWithinItsLifetime() throws Exception
    {
        BwPrincipal alice = mgr.authenticateUser("alice@example.com", "alicepw");
        // The second argument travels with the token and comes back through getUserData.
        String token = BwCommunicationMgr.generateLoginToken(alice, "cart 7");
        BwCommunicationMgr.LoginToken login = BwCommunicationMgr.validateLoginToken(token);
        assertEquals("alice@example.com", login.getPrincipal().getName());
        assertEquals("cart 7", login.getUserData());
        // A second validation of the same token fails, so each login token is valid only once.
        assertNull("used", BwCommunicationMgr.validateLoginToken(token));

        String late = BwCommunicationMgr.generateLoginToken(alice, "cart 8");
        // The 30.5-second sleep expects a login token lifetime shorter than that, and it makes
        // this test slow.
        Thread.sleep(30500);
        assertNull("past its lifetime", BwCommunicationMgr.validateLoginToken(late));
    }

    @Test
    public void ocipMessagesAndTheirAnswers() throws Exception
    {
        BwPrincipal alice = mgr.authenticateUser("alice@example.com", "alicepw");
        // A raw OCI-P document in the shape OciRequest.toXml writes, asking for the login info of
        // the second test user.
        String info = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><BelritoDocument protocol=\"OCI\" xmlns=\"C\""
            + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"><userId xmlns=\"\">alice@example.com</userId>"
            + "<command xsi:type=\"UserGetLoginInfoRequest\" xmlns=\"\"><userId>bob@example.com</userId></command>"
            + "</BelritoDocument>";
        assertTrue(mgr.sendOCIPMessage(alice, info).contains("<loginType>Group</loginType>"));
        // The ByteBuffer form returns a buffer whose backing array holds the answer up to its
        // limit.
        ByteBuffer answer = mgr.sendOCIPMessage(alice, ByteBuffer.wrap(info.getBytes(StandardCharsets.UTF_8)));
        assertTrue(new String(answer.array(), 0, answer.limit(), StandardCharsets.UTF_8).contains("UserGetLoginInfoResponse"));
        // Renaming the command to one the server does not serve gives an ErrorResponse rather than
        // null.
        assertTrue("an unknown command", mgr.sendOCIPMessage(alice, info.replace("UserGetLoginInfoRequest", "UserDeleteRequest"))
            .contains("ErrorResponse"));

        BlockingQueue<Object> replies = new LinkedBlockingQueue<Object>();
        // A STRINGFORMAT listener receives replies to the no-wait sends as text; the queue passes
        // them to the test thread, which waits up to five seconds.
        mgr.registerOCIPListener(new ProtocolListener(ProtocolListener.MessageFormats.STRINGFORMAT) {
            public void recvReply(String reply, Object msgHandle)
            {
                replies.add(reply);
            }
        });
        assertNotNull(mgr.sendOCIPMessageNoWait(alice, info));
        assertTrue(((String) replies.poll(5, TimeUnit.SECONDS)).contains("<loginType>Group</loginType>"));

        // In byte format the reply arrives as a ByteBuffer, decoded here as UTF-8 before the same
        // check.
        mgr.registerOCIPListener(new ProtocolListener(ProtocolListener.MessageFormats.BYTEFORMAT) {
            public void recvReply(ByteBuffer reply, Object msgHandle)
            {
                replies.add(StandardCharsets.UTF_8.decode(reply).toString());
            }
        });
        assertNotNull(mgr.sendOCIPMessageNoWait(alice, ByteBuffer.wrap(info.getBytes(StandardCharsets.UTF_8))));
        assertTrue(((String) replies.poll(5, TimeUnit.SECONDS)).contains("<loginType>Group</loginType>"));
        // Removed so that no OCI-P replies reach this listener after the test ends.
        mgr.removeOCIPListener();
    }

    @Test
    public void ocicMessagesBothWays() throws Exception
    {
        BwPrincipal alice = mgr.authenticateUser("alice@example.com", "alicepw");
        String answer = mgr.sendOCICMessage(alice, OCIC_REQUEST);
        // The server reports a registration under the configured OCI-C application name once the
        // first OCI-C message has gone out.
        assertEquals("registered example", as.awaitOcic(5000));
        assertTrue(answer, answer.contains("oci:EchoResponse") && answer.contains("<text>a &amp; b</text>"));

        BlockingQueue<Object> received = new LinkedBlockingQueue<Object>();
        mgr.registerOCICListener(new ProtocolListener(ProtocolListener.MessageFormats.STRINGFORMAT) {
            public void recvReply(String reply, Object msgHandle)
            {
                received.add(reply);
            }

            public void recvMessage(String message, Object msgHandle)
            {
                received.add(message);
                // Answers through sendOCICReply with the handle the message came with; the server
                // reports what it receives prefixed with reply, as awaited below.
                mgr.sendOCICReply(message.replace("EventNotification", "EventNotificationAck"), msgHandle);
            }

            public void handleDisconnect(Object disconnectHandle)
            {
                received.add(disconnectHandle);
            }
        });
        assertNotNull(mgr.sendOCICMessageNoWait(alice, OCIC_REQUEST));
        assertTrue(((String) received.poll(5, TimeUnit.SECONDS)).contains("oci:EchoResponse"));

        String event = OCIC_REQUEST.replace("EchoRequest", "EventNotification");
        // The test expects sendOcic to report a count of 1.
        assertEquals(1, as.sendOcic(event));
        assertEquals(event, received.poll(5, TimeUnit.SECONDS));
        assertEquals("reply " + event.replace("EventNotification", "EventNotificationAck"), as.awaitOcic(5000));

        BlockingQueue<String> legacy = new LinkedBlockingQueue<String>();
        // The older OCICListener interface in byte format: messages must reach its ByteBuffer
        // recvMessage, and a disconnect must reach handleOCICDisconnect.
        mgr.registerOCICListener(new OCICListener() {
            public MessageFormats getSupportedFormat()
            {
                return MessageFormats.BYTEFORMAT;
            }

            public void recvMessage(String message, Object replyHandle)
            {
                legacy.add("as text");
            }

            public void recvMessage(ByteBuffer message, Object replyHandle)
            {
                legacy.add(StandardCharsets.UTF_8.decode(message).toString());
            }

            public void handleOCICDisconnect(Object disconnectHandle)
            {
                legacy.add("disconnected");
            }
        });
        as.sendOcic(event);
        assertEquals(event, legacy.poll(5, TimeUnit.SECONDS));

        // With the server stopped, the next send returns null and the listener sees a disconnect;
        // the half-second pause gives the connection time to drop.
        as.stop();
        Thread.sleep(500);
        assertNull("the AS went away", mgr.sendOCICMessage(alice, OCIC_REQUEST));
        assertEquals("disconnected", legacy.poll(5, TimeUnit.SECONDS));
        as = new ApplicationServerStandIn("127.0.0.1", ocipPort, ocicPort);
        // A new server on the same ports restores the shared setup for the tests that run after
        // this one.
        as.start();
        mgr.removeOCICListener();
    }

    @Test
    public void trustedHostsFromTheConfiguration()
    {
        assertTrue(mgr.isTrustedHost("127.0.0.1"));
        assertFalse(mgr.isTrustedHost("192.0.2.1"));
    }

    @Test
    public void secondaryAddressAndReconnectTimer() throws Exception
    {
        // The primary address is one the server is not bound to and the secondary is the running
        // server, so authentication must succeed through the secondary.
        BwCommunicationMgr failover = manager("127.0.0.2", "127.0.0.1");
        failover.initialize();
        assertNotNull("the secondary answers", failover.authenticateUser("alice@example.com", "alicepw"));
        failover.shutdown();

        // ocipPort is swapped for a fresh free port so that manager configures a port with no
        // server yet; it is restored before lateAs starts.
        int port = ocipPort;
        ocipPort = freePort();
        BwCommunicationMgr late = manager("127.0.0.1", null);
        // The timer is set after manager builds the configuration; the 2.1-second sleep below
        // treats the value as seconds.
        late.setConfiguration(Configuration.CONFIG_PARAM_SERVER_RECONNECT_TIMER, "2");
        late.initialize();
        assertNull("no AS there", late.authenticateUser("alice@example.com", "alicepw"));
        ApplicationServerStandIn lateAs = new ApplicationServerStandIn("127.0.0.1", ocipPort, freePort());
        ocipPort = port;
        lateAs.start();
        // The server now listens, but the failure less than two seconds ago still blocks a new
        // attempt.
        assertNull("too soon after the failure", late.authenticateUser("alice@example.com", "alicepw"));
        Thread.sleep(2100);
        // Once the timer has run out, the manager connects again and authentication succeeds.
        assertNotNull("the timer has run out", late.authenticateUser("alice@example.com", "alicepw"));
        lateAs.stop();
        late.shutdown();
    }
}

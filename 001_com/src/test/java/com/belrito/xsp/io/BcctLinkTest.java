/*
 * Builds a BcctServer and a client BcctConnection on a loopback port for each test. The server
 * attaches its connection listener to every connection as it connects. That listener admits only
 * the OCI protocol and replies to each packet with its payload in capitals. The client listener
 * queues the packets it receives. The tests cover registration, a waited request, an unwaited one
 * whose reply reaches that queue, and a header whose payload length is too large.
 */
package com.belrito.xsp.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The BCCT link on loopback: a BcctServer whose connections answer each message with its text in
 * capitals, and refuse the registration of any protocol but OCI-P.
 */
public class BcctLinkTest
{
    private BcctServer server;
    private BcctConnection client;
    /**
     * The client listener fills this queue as packets arrive, and the test polls it with a
     * timeout.
     */
    private final BlockingQueue<BcctPacket> clientReceived = new LinkedBlockingQueue<BcctPacket>();

    @Before
    public void setUp() throws Exception
    {
        int port;
        // Binding port 0 finds a free port, which is released before the server binds it, so
        // another process could take it in between.
        try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
        {
            port = probe.getLocalPort();
        }
        InetSocketAddress endpoint = new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
        server = new BcctServer(endpoint, new BcctDefaultServerListener()
        {
            @Override
            public void connected(BcctConnection connection)
            {
                connection.setListener(new BcctDefaultConnectionListener()
                {
                    @Override
                    public byte allows(BcctConnection connection, short protocol)
                    {
                        // ERROR_CODE_NONE accepts the registration; any other protocol gets
                        // PROTOCOL_NOT_AUTHORIZED, which registrationRefusedByThePeer relies on.
                        return protocol == BcctConstants.APP_PROTOCOL_AS_OCI
                            ? BcctConstants.ERROR_CODE_NONE : BcctConstants.ERROR_CODE_PROTOCOL_NOT_AUTHORIZED;
                    }

                    @Override
                    public void packetReceived(BcctConnection connection, BcctPacket packet)
                    {
                        // reply ties the answer to the received packet, which is how the client
                        // matches it by getRepliesToId.
                        connection.reply(packet, bytes(text(packet.getPayload()).toUpperCase()));
                    }
                });
            }
        });
        server.enable();

        client = new BcctConnection(endpoint);
        client.setListener(new BcctDefaultConnectionListener()
        {
            @Override
            public void packetReceived(BcctConnection connection, BcctPacket packet)
            {
                clientReceived.add(packet);
            }
        });
        // Every test needs an open link, so setup fails unless open succeeds within 5000.
        assertTrue(client.open(5000));
    }

    @After
    public void tearDown()
    {
        // The client closes before the server shuts down.
        client.close();
        server.shutdown();
    }

    @Test
    public void registersAndExchangesMessagesBothWays() throws Exception
    {
        assertTrue(client.registerProtocol(BcctConstants.APP_PROTOCOL_AS_OCI, 5000));

        ByteBuffer answer = client.sendAndWait(BcctConstants.APP_PROTOCOL_AS_OCI, bytes("ping"), 5000);
        assertNotNull(answer);
        assertEquals("PING", text(answer));

        // The id returned here is the one the reply's getRepliesToId must carry.
        Long messageId = client.send(BcctConstants.APP_PROTOCOL_AS_OCI, bytes("no wait"), true);
        assertNotNull(messageId);
        BcctPacket reply = clientReceived.poll(5, TimeUnit.SECONDS);
        assertNotNull("the reply reaches the listener", reply);
        assertEquals(messageId.longValue(), reply.getRepliesToId());
        assertEquals("NO WAIT", text(reply.getPayload()));
    }

    @Test
    public void registrationRefusedByThePeer()
    {
        // After a refusal, the same connection can still register the allowed protocol.
        assertFalse(client.registerProtocol(BcctConstants.APP_PROTOCOL_ID_SNMP_SMAP, 5000));
        assertTrue(client.registerProtocol(BcctConstants.APP_PROTOCOL_AS_OCI, 5000));
    }

    @Test
    public void headerAnnouncingAnOversizedPayloadIsRefused()
    {
        // The first buffer from serialize is the header. The int at byte offset 32 is overwritten
        // with Integer.MAX_VALUE - 8 as the announced payload length, and deSerialize must answer
        // null for it.
        ByteBuffer header = new BcctPacket(BcctConstants.APP_PROTOCOL_AS_OCI, BcctPacket.TYPE_MESSAGE).serialize()[0];
        header.putInt(32, Integer.MAX_VALUE - 8);
        assertNull(BcctPacket.deSerialize(header));
    }

    private static ByteBuffer bytes(String text)
    {
        return ByteBuffer.wrap(text.getBytes(StandardCharsets.UTF_8));
    }

    private static String text(ByteBuffer buffer)
    {
        // A received payload is read whole from its array, as the link's users read it.
        return new String(buffer.array(), StandardCharsets.UTF_8);
    }
}

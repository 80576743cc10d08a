/*
 * Stand-in: the server side of the BCCT link, as the platform's peers (application server,
 * management agent) run it. The wire format is the platform's own (a 36-byte header, then the
 * payload); each connection is read on its own thread.
 */
package stubs;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ServerSocketFactory;

/**
 * A BCCT server: accepts connections, answers protocol registrations and keepalives, and hands
 * each message to its handler.
 */
public class BcctStandInServer
{
    public static final byte TYPE_PROT_REG_REQUEST = 0;
    public static final byte TYPE_PROT_REG_RESPONSE = 1;
    public static final byte TYPE_MESSAGE = 2;
    public static final byte TYPE_RESPONSE = 3;
    public static final byte TYPE_KEEP_ALIVE = 4;
    private static final byte ERROR_PROTOCOL_NOT_AUTHORIZED = 2;
    private static final long NO_REPLY = -1L;

    /**
     * What a BCCT stand-in does with the messages it receives.
     */
    public interface Handler
    {
        /**
         * Called for each message (or response) received on a registered protocol.
         */
        void received(Link link, Packet packet) throws IOException;
    }

    /**
     * A received packet.
     */
    public static class Packet
    {
        public long msgId;
        public byte type;
        public boolean replyExpected;
        public short protocol;
        public long repliesTo;
        public byte[] payload;

        public String text()
        {
            return new String(payload, StandardCharsets.UTF_8);
        }
    }

    private final Set<Short> protocols;
    private final Handler handler;
    private final ServerSocket serverSocket;
    private final List<Link> links = new CopyOnWriteArrayList<Link>();
    private final AtomicLong nextMsgId = new AtomicLong(1);

    /**
     * Binds the server; start() begins accepting.
     *
     * @param endpoint the address to listen on
     * @param protocols the protocols whose registration is accepted; others are refused
     * @param handler what is done with each message
     */
    public BcctStandInServer(InetSocketAddress endpoint, Set<Short> protocols, Handler handler) throws IOException
    {
        this(endpoint, protocols, handler, ServerSocketFactory.getDefault());
    }

    /**
     * Binds the server with the given socket factory (a TLS one for the secure ports).
     */
    public BcctStandInServer(InetSocketAddress endpoint, Set<Short> protocols, Handler handler,
        ServerSocketFactory sockets) throws IOException
    {
        this.protocols = protocols;
        this.handler = handler;
        serverSocket = sockets.createServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(endpoint);
    }

    public void start()
    {
        Thread acceptor = new Thread(this::acceptLoop, "bcct-accept-" + serverSocket.getLocalPort());
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public void stop() throws IOException
    {
        serverSocket.close();
        for (Link link : links)
            link.close();
    }

    /**
     * @return the connections up now
     */
    public List<Link> links()
    {
        return links;
    }

    private void acceptLoop()
    {
        while (!serverSocket.isClosed())
        {
            try
            {
                Link link = new Link(serverSocket.accept());
                links.add(link);
                Thread reader = new Thread(link::readLoop, "bcct-link-" + link.socket.getPort());
                reader.setDaemon(true);
                reader.start();
            }
            catch (IOException e)
            {
                // closed, or a failed accept: the loop tests the socket again
            }
        }
    }

    /**
     * One BCCT connection.
     */
    public class Link
    {
        private final Socket socket;
        private final DataInputStream in;
        private final OutputStream out;

        Link(Socket socket) throws IOException
        {
            this.socket = socket;
            socket.setTcpNoDelay(true);
            in = new DataInputStream(socket.getInputStream());
            out = socket.getOutputStream();
        }

        /**
         * Sends a message that expects no reply.
         */
        public void send(short protocol, String text) throws IOException
        {
            write(TYPE_MESSAGE, false, (byte) 0, protocol, NO_REPLY, text.getBytes(StandardCharsets.UTF_8));
        }

        /**
         * Sends a message that expects a reply, which reaches the handler as a response.
         */
        public void request(short protocol, String text) throws IOException
        {
            write(TYPE_MESSAGE, true, (byte) 0, protocol, NO_REPLY, text.getBytes(StandardCharsets.UTF_8));
        }

        /**
         * Answers a received message.
         */
        public void reply(Packet request, String text) throws IOException
        {
            write(TYPE_RESPONSE, false, (byte) 0, request.protocol, request.msgId, text.getBytes(StandardCharsets.UTF_8));
        }

        public void close()
        {
            links.remove(this);
            try
            {
                socket.close();
            }
            catch (IOException e)
            {
                // already closed
            }
        }

        private synchronized void write(byte type, boolean replyExpected, byte errorCode, short protocol, long repliesTo,
            byte[] payload) throws IOException
        {
            ByteBuffer buffer = ByteBuffer.allocate(36 + payload.length);
            buffer.put("BCCT".getBytes(StandardCharsets.US_ASCII));
            buffer.putShort((short) 1).putShort((short) 1);
            buffer.putLong(nextMsgId.getAndIncrement());
            buffer.put(type).put((byte) (replyExpected ? 1 : 0));
            buffer.put((byte) (errorCode == 0 ? 0 : 1)).put(errorCode);
            buffer.putShort(protocol).putShort((short) 30);
            buffer.putLong(repliesTo).putInt(payload.length);
            buffer.put(payload);
            out.write(buffer.array());
            out.flush();
        }

        private void readLoop()
        {
            try
            {
                while (true)
                {
                    Packet packet = read();
                    if (packet.type == TYPE_KEEP_ALIVE)
                    {
                        if (packet.replyExpected)
                            write(TYPE_KEEP_ALIVE, false, (byte) 0, packet.protocol, packet.msgId, new byte[0]);
                    }
                    else if (packet.type == TYPE_PROT_REG_REQUEST)
                    {
                        byte error = protocols.contains(packet.protocol) ? 0 : ERROR_PROTOCOL_NOT_AUTHORIZED;
                        write(TYPE_PROT_REG_RESPONSE, false, error, packet.protocol, packet.msgId, new byte[0]);
                    }
                    else if (protocols.contains(packet.protocol))
                    {
                        handler.received(this, packet);
                    }
                }
            }
            catch (IOException e)
            {
                close();
            }
        }

        private Packet read() throws IOException
        {
            byte[] delimiter = new byte[4];
            in.readFully(delimiter);
            if (!"BCCT".equals(new String(delimiter, StandardCharsets.US_ASCII)))
                throw new IOException("not a BCCT header");
            in.readShort();
            in.readShort();
            Packet packet = new Packet();
            packet.msgId = in.readLong();
            packet.type = in.readByte();
            packet.replyExpected = in.readByte() != 0;
            in.readByte();
            in.readByte();
            packet.protocol = in.readShort();
            in.readShort();
            packet.repliesTo = in.readLong();
            packet.payload = new byte[in.readInt()];
            in.readFully(packet.payload);
            return packet;
        }
    }
}

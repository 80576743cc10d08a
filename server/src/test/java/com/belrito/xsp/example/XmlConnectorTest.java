/*
 * Drives the example web application through its XML connector with a raw socket client, Link,
 * which writes request documents and gathers the documents the server sends back. Link's reader
 * thread splits incoming text at each closing xsp root tag. It answers keepalives itself while
 * answering is set and queues everything else for next() to parse. Tests build requests with
 * document() and read single elements with field(). The class setup sets the connector's timing
 * properties before the container starts. Each test opens its own links, so the server's session
 * and link state is all that tests share.
 */
package com.belrito.xsp.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;

import com.belrito.util.Base64;
import com.belrito.xsp.io.xml.XmlConnection;
import com.belrito.xsp.io.xml.XmlPacket;
import com.belrito.xsp.io.xml.XmlServer;


/**
 * The example's servlets reached through the XML connector of server.xml, by a small client that
 * speaks its documents.
 */
public class XmlConnectorTest
{
    /**
     * Matches the closing tag of each root element the connector exchanges; the reader treats
     * every match as the end of one document, whatever came before it.
     */
    private static final Pattern DOCUMENT_END = Pattern.compile("</xsp:(request|response|event|eventResponse|keepalive|keepaliveResponse)>");

    @BeforeClass
    public static void start() throws Exception
    {
        // Set before the container starts. The session test relies on a session timeout of one
        // minute plus a cleanup pass (it sleeps 75 seconds), and the quiet-link test waits at most
        // 20 seconds for an unanswered keepalive to get its link dropped.
        System.setProperty("xml.keepAlivePeriod", "5");
        System.setProperty("xml.linkTimeout", "2");
        System.setProperty("xml.sessionTimeout", "1");
        System.setProperty("xml.sessionCleanupPeriod", "2");
        ExampleWebAppTest.startWithStandIns(true);
    }

    @AfterClass
    public static void stop() throws Exception
    {
        ExampleWebAppTest.stopWithStandIns();
    }

    /**
     * A link to the connector: documents in, split as they come; keepalives answered while it
     * answers them.
     */
    static class Link implements AutoCloseable
    {
        final Socket socket;
        final OutputStream out;
        /**
         * Every document from the server except keepalives, in arrival order; next() takes from
         * the head.
         */
        final BlockingQueue<String> documents = new LinkedBlockingQueue<String>();
        /**
         * Cleared by a test to let keepalives go unanswered; volatile because the reader thread
         * reads it.
         */
        volatile boolean answering = true;
        /**
         * Set by the reader thread once the socket's input ends or fails, including after close()
         * from this side; tests poll it.
         */
        volatile boolean closedByPeer = false;

        Link() throws IOException
        {
            // The connector's port comes from the xml.port system property; if it is unset,
            // unboxing the null throws.
            this(new Socket("127.0.0.1", Integer.getInteger("xml.port")));
        }

        Link(Socket socket) throws IOException
        {
            this.socket = socket;
            out = socket.getOutputStream();
            // One reader per link; as a daemon it cannot keep the JVM alive if a test ends without
            // closing the link.
            Thread reader = new Thread(this::read, "xml-link-reader");
            reader.setDaemon(true);
            reader.start();
        }

        private void read()
        {
            // pending holds text received but not yet ended by a closing root tag, so a document
            // split across reads is completed by later reads.
            StringBuilder pending = new StringBuilder();
            byte[] buffer = new byte[8192];
            try (InputStream in = socket.getInputStream())
            {
                for (int read = in.read(buffer); read >= 0; read = in.read(buffer))
                {
                    pending.append(new String(buffer, 0, read, StandardCharsets.UTF_8));
                    Matcher end = DOCUMENT_END.matcher(pending);
                    while (end.find())
                    {
                        // Everything up to the end of the match is one document, including any XML
                        // declaration before its root; surrounding whitespace is trimmed.
                        String document = pending.substring(0, end.end()).trim();
                        pending.delete(0, end.end());
                        // The matcher is rebuilt after the delete because its positions refer to
                        // the text before the cut; the loop then finds any further document that
                        // arrived in the same read.
                        end = DOCUMENT_END.matcher(pending);
                        // The trailing space keeps keepaliveResponse documents out of this test,
                        // so they are queued like answers. A keepalive is answered by dropping its
                        // period element and renaming both root tags, keeping its requestId; with
                        // answering cleared it is silently discarded.
                        if (document.contains("<xsp:keepalive ") && answering)
                            send(document.replaceAll("(?s)<period>.*</period>", "").replace("xsp:keepalive", "xsp:keepaliveResponse"));
                        else if (!document.contains("<xsp:keepalive "))
                            documents.add(document);
                    }
                }
            }
            catch (IOException e)
            {
                // closed
            }
            // Reached on end of stream or on an IOException alike.
            closedByPeer = true;
        }

        /**
         * Encodes as UTF-8 whatever encoding the document declares; callers needing other bytes
         * use send(byte[]).
         */
        void send(String document) throws IOException
        {
            send(document.getBytes(StandardCharsets.UTF_8));
        }

        /**
         * Synchronized on the Link so the reader's keepalive answers never interleave with a
         * test's write; a test holding the Link's monitor holds those answers off entirely.
         */
        synchronized void send(byte[] bytes) throws IOException
        {
            out.write(bytes);
            out.flush();
        }

        /**
         * Sends a request document; params are name, value pairs.
         */
        void request(String requestId, String sessionId, String credentials, String uri, String payload, String... params)
            throws IOException
        {
            // Always sends a UTF-8 document; params must come in pairs.
            send(document("UTF-8", requestId, sessionId, credentials, uri, payload, params));
        }


        Document next() throws Exception
        {
            // Waits up to ten seconds; a null from the timeout fails the test with the message
            // instead of a parse error.
            String document = documents.poll(10, TimeUnit.SECONDS);
            assertNotNull("no document came", document);
            // The factory is not namespace-aware by default, so element names keep their xsp:
            // prefix, which is why field() is called with names such as xsp:payload.
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            return factory.newDocumentBuilder().parse(new ByteArrayInputStream(document.getBytes(StandardCharsets.UTF_8)));
        }

        public void close() throws IOException
        {
            // Closing the socket ends the reader's blocking read with an exception, which sets
            // closedByPeer.
            socket.close();
        }
    }

    /**
     * Builds a GET request document. params alternate name and value and become children of
     * params, e.g. ("page", "index.html") gives <page>index.html</page>; an odd count throws
     * ArrayIndexOutOfBoundsException. No value is escaped, and encoding only fills the XML
     * declaration, so the caller must encode the string in that charset.
     */
    static String document(String encoding, String requestId, String sessionId, String credentials, String uri,
        String payload, String... params)
    {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < params.length; i += 2)
            names.append('<').append(params[i]).append('>').append(params[i + 1]).append("</").append(params[i]).append('>');
        return "<?xml version=\"1.0\" encoding=\"" + encoding + "\"?><xsp:request xmlns:xsp=\"http://schema.belrito.com/XspXMLInterface\""
            + " version=\"17.0\"><requestId>" + requestId + "</requestId><sessionId>" + sessionId + "</sessionId>"
            + "<credentials>" + credentials + "</credentials><httpRequest><uri>" + uri + "</uri><method>GET</method>"
            + "<version>HTTP/1.1</version><params>" + names + "</params><xsp:payload>" + payload + "</xsp:payload>"
            + "</httpRequest></xsp:request>";
    }

    static String field(Document document, String name)
    {
        // Text of the first element with this exact tag name anywhere in the document; a missing
        // element makes item(0) null and the call throws NullPointerException.
        return document.getElementsByTagName(name).item(0).getTextContent();
    }

    static String alice()
    {
        // Credentials for the realm's test user: the Base64 of user:password.
        return Base64.encodeString("alice@example.com:alicepw");
    }

    @Test
    public void requestsReachTheServletsUnderTheRealm() throws Exception
    {
        try (Link link = new Link())
        {
            // No credentials and an empty session id: the secure area refuses with 401, echoing
            // the requestId.
            link.request("1", "", "", "/example/secure/", "");
            Document refused = link.next();
            assertEquals("1", field(refused, "requestId"));
            assertEquals("401", field(refused, "statusCode"));

            // The uri carries %page% and the params carry a page value; with credentials the test
            // expects 200 OK and a payload mentioning secure.
            link.request("2", "", alice(), "/example/secure/%page%", "", "page", "index.html");
            Document secure = link.next();
            assertEquals("200", field(secure, "statusCode"));
            assertEquals("OK", field(secure, "reason"));
            assertTrue(field(secure, "xsp:payload").contains("secure"));

            link.request("3", "", "", "/example/public/chars.xml", "");
            Document chars = link.next();
            // The parser undoes the escaping, so the characters the servlet wrote come back as
            // plain text, both in the element and in its attribute.
            assertEquals("the answer arrives as the servlet wrote it", "a < b & \"c\"", field(chars, "note"));
            assertEquals("\"quoted\"", ((org.w3c.dom.Element) chars.getElementsByTagName("note").item(0)).getAttribute("title"));
        }
    }

    @Test
    public void documentsFramedAsTheyCome() throws Exception
    {
        try (Link link = new Link())
        {
            String one = document("UTF-8", "1", "", "", "/example/public/chars.xml", "");
            // Holding the Link's monitor blocks the reader thread's keepalive reply, which would
            // otherwise land between the halves and corrupt the document.
            synchronized (link) // no keepalive answer between the two halves
            {
                // The first 60 characters end inside the request; the pause makes the server
                // likely to read them separately.
                link.send(one.substring(0, 60));
                Thread.sleep(300);
                link.send(one.substring(60));
            }
            assertEquals("split across reads", "1", field(link.next(), "requestId"));

            // Two documents in one write; the replace changes only the requestId, the one place
            // >1< occurs, and the ids 2 and 3 add up to 5 whichever answer comes first.
            link.send(one.replace(">1<", ">2<") + one.replace(">1<", ">3<"));
            // the two are served by two workers: their answers come in either order
            assertEquals("two in one read", 5, Integer.parseInt(field(link.next(), "requestId")) + Integer.parseInt(field(link.next(), "requestId")));

            // In ISO-8859-1 the é of the session id is a single byte that is not valid UTF-8, so
            // an answer shows the server decoded by the declared encoding.
            link.send(document("ISO-8859-1", "4", "caf\u00e9", "", "/example/public/chars.xml", "").getBytes(StandardCharsets.ISO_8859_1));
            assertEquals("read in the declared encoding", "4", field(link.next(), "requestId"));

            byte[] eight = document("UTF-8", "8", "caf\u00e9", "", "/example/public/chars.xml", "").getBytes(StandardCharsets.UTF_8);
            // Decoding as ISO-8859-1 maps each byte to one character, so the index of U+00C3 is
            // the byte index of é's first UTF-8 byte (0xC3, followed by 0xA9); adding 1 cuts
            // between the two.
            int cut = new String(eight, StandardCharsets.ISO_8859_1).indexOf('\u00c3') + 1; // between the two bytes of the accent
            synchronized (link)
            {
                link.send(Arrays.copyOfRange(eight, 0, cut));
                Thread.sleep(300);
                link.send(Arrays.copyOfRange(eight, cut, eight.length));
            }
            assertEquals("a character split across reads", "8", field(link.next(), "requestId"));

            // The requestId element is closed by a mismatched tag, so this document is not
            // well-formed; nothing for it is queued, since the next document is the answer to
            // request 6.
            link.send("<?xml version=\"1.0\" encoding=\"UTF-8\"?><xsp:request xmlns:xsp=\"http://schema.belrito.com/XspXMLInterface\">"
                + "<requestId>5</oops></xsp:request>");
            link.request("6", "", "", "/example/public/chars.xml", "");
            assertEquals("a malformed document is passed over", "6", field(link.next(), "requestId"));

            // Removing the uri element leaves a well-formed request that the server answers with
            // status 500 under the same requestId.
            link.send(document("UTF-8", "7", "", "", "/example/public/chars.xml", "").replace("<uri>/example/public/chars.xml</uri>", ""));
            Document failed = link.next();
            assertEquals("a request the processor fails on", "7", field(failed, "requestId"));
            assertEquals("500", field(failed, "statusCode"));
        }
    }

    @Test
    public void sessionsKeepTheServletSessionCookie() throws Exception
    {
        try (Link link = new Link())
        {
            // The first request logs in with credentials, and the answer carries the session id
            // the connector assigned.
            link.request("1", "", alice(), "/example/secure/", "");
            String session = field(link.next(), "sessionId");
            // Same session, no credentials: a 200 shows the servlet session kept the login.
            link.request("2", session, "", "/example/secure/", "");
            Document again = link.next();
            assertEquals(session, field(again, "sessionId"));
            assertEquals("the servlet session holds the principal", "200", field(again, "statusCode"));

            // An id the connector does not know gets a fresh one, with no login behind it.
            link.request("3", "unknown", "", "/example/secure/", "");
            Document fresh = link.next();
            assertNotEquals("unknown", field(fresh, "sessionId"));
            assertEquals("401", field(fresh, "statusCode"));

            Thread.sleep(75000); // the session timeout (1 minute) and a cleanup pass
            link.request("4", session, "", "/example/secure/", "");
            // The old id is replaced because its session was removed.
            assertNotEquals("expired", session, field(link.next(), "sessionId"));
        }
    }

    @Test
    public void keepalivesAndAQuietLinkDropped() throws Exception
    {
        // Two links: one keeps answering keepalives, the other is made to stop.
        try (Link link = new Link(); Link quiet = new Link())
        {
            // The server answers a client's keepalive; the reader queues the keepaliveResponse,
            // since only documents opened with xsp:keepalive and a space are intercepted.
            link.send("<?xml version=\"1.0\" encoding=\"UTF-8\"?><xsp:keepalive xmlns:xsp=\"http://schema.belrito.com/XspXMLInterface\""
                + " version=\"17.0\"><requestId>k1</requestId><period>5</period></xsp:keepalive>");
            Document answer = link.next();
            assertEquals("xsp:keepaliveResponse", answer.getDocumentElement().getNodeName());
            assertEquals("k1", field(answer, "requestId"));

            quiet.answering = false;
            // Polls every 100 ms for at most 200 rounds, 20 seconds in all, for the server to
            // close the silent link.
            for (int i = 0; i < 200 && !quiet.closedByPeer; i++)
                Thread.sleep(100);
            assertTrue("a link that doesn't answer keepalives is dropped", quiet.closedByPeer);
            // The answering link must still be served after the other one is dropped.
            link.request("1", "", "", "/example/public/chars.xml", "");
            assertEquals("200", field(link.next(), "statusCode"));
        }
    }

    @Test
    public void cometFlushesComeAsEvents() throws Exception
    {
        try (Link link = new Link())
        {
            // A comet request: the first answer is an ordinary xsp:response greeting the logged-in
            // user.
            link.request("7", "", alice(), "/example/secure/comet?echo=1", "");
            Document greeting = link.next();
            assertEquals("xsp:response", greeting.getDocumentElement().getNodeName());
            assertEquals("comet hello alice@example.com", field(greeting, "greeting"));

            // Each event answer carries requestId 7:n, the request's id plus a sequence number;
            // its escaped text is echoed back as an xsp:event.
            link.send("<?xml version=\"1.0\" encoding=\"UTF-8\"?><xsp:eventResponse xmlns:xsp=\"http://schema.belrito.com/XspXMLInterface\""
                + " version=\"17.0\"><requestId>7:1</requestId><xsp:payload><text>a &lt; b &amp; &quot;c&quot;</text></xsp:payload></xsp:eventResponse>");
            Document echo = link.next();
            assertEquals("xsp:event", echo.getDocumentElement().getNodeName());
            assertEquals("a < b & \"c\"", field(echo, "text"));

            link.send("<?xml version=\"1.0\" encoding=\"UTF-8\"?><xsp:eventResponse xmlns:xsp=\"http://schema.belrito.com/XspXMLInterface\""
                + " version=\"17.0\"><requestId>7:2</requestId><xsp:payload><bye/></xsp:payload></xsp:eventResponse>");
            Document last = link.next();
            assertEquals(1, last.getElementsByTagName("bye").getLength());
            // The bye answer ends the exchange: one bye element arrives and no further document
            // follows within a second.
            assertNull("the exchange has ended", link.documents.poll(1, TimeUnit.SECONDS));
        }
    }

    @Test
    public void replyCarriesItsPayload() throws Exception
    {
        int port;
        // Binding port 0 on loopback lets the OS pick a free port; the probe is closed at once so
        // the server below can bind it.
        try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
        {
            port = probe.getLocalPort();
        }
        // A bare XmlServer outside the container: every connection gets a listener that replies to
        // each packet with a fixed UTF-8 payload.
        XmlServer server = new XmlServer(new InetSocketAddress("127.0.0.1", port), new XmlServer.Listener()
        {
            public byte allows(InetAddress src, InetAddress dest)
            {
                return 0;
            }

            public void connected(XmlConnection connection)
            {
                connection.setListener(new XmlConnection.Listener()
                {
                    public void packetReceived(XmlConnection conn, XmlPacket packet)
                    {
                        // The reply holds only the payload bytes; the test expects them wrapped in
                        // a document carrying the packet's requestId, with é intact.
                        conn.reply(packet, ByteBuffer.wrap("<echo>caf\u00e9</echo>".getBytes(StandardCharsets.UTF_8)));
                    }

                    public void disconnected(XmlConnection conn)
                    {
                    }
                });
            }
        });
        server.enable();
        try (Link link = new Link(new Socket("127.0.0.1", port)))
        {
            link.request("7", "", "", "/any", "");
            Document reply = link.next();
            assertEquals("7", field(reply, "requestId"));
            assertEquals("caf\u00e9", field(reply, "echo"));
        }
        finally
        {
            // Shut down in finally so a failed assertion does not leave the port bound.
            server.shutdown();
        }
    }

    @Test
    public void statisticsServedToTheAgent() throws Exception
    {
        try (Link link = new Link())
        {
            // One processed request makes the message counter nonzero before the statistics are
            // queried.
            link.request("1", "", "", "/example/public/chars.xml", "");
            link.next();
        }
        assertEquals(1, ExampleWebAppTest.agent.request("firstIndexQuery bwXmlInterfaceInputMessagesProcessed"));
        String first = ExampleWebAppTest.agent.awaitMessage("StatResponse", 5000);
        // The first value in the index reply is the counter's first index, which the table query
        // then asks for.
        Matcher index = Pattern.compile("<value>(\\d+)</value>").matcher(first);
        assertTrue(first, index.find());
        ExampleWebAppTest.agent.request("tableQuery bwXmlInterfaceInputMessagesProcessed " + index.group(1));
        String row = ExampleWebAppTest.agent.awaitMessage("StatResponse", 5000);
        // A value of 1 or more shows the request above was counted.
        assertTrue(row, Pattern.compile("<value>[1-9]\\d*</value>").matcher(row).find());
        // The active-requests statistic must be registered under its name.
        ExampleWebAppTest.agent.request("registerQuery bwXmlInterfaceRequestsActive");
        assertTrue(ExampleWebAppTest.agent.awaitMessage("StatResponse", 5000).contains("<name>bwXmlInterfaceRequestsActive</name>"));
    }
}

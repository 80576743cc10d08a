package com.belrito.xsp.io.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.belrito.xsp.BwLogger;
import com.belrito.xsp.platform.DefaultBwLogger;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * XSPHTTPConnection as an HTTP client of a small server on 127.0.0.1.
 */
public class XSPHTTPConnectionTest
{
    static
    {
        // read when InetAddress first resolves a name, which nothing in this JVM has done yet
        System.setProperty("jdk.net.hosts.file", "src/test/resources/hosts");
    }

    /**
     * The bytes include 0 and 0xff, so a download that passed the bytes through text decoding
     * would not compare equal.
     */
    private static final byte[] BINARY = { 0, 1, 2, (byte) 0xff };
    private static final BwLogger logger = new DefaultBwLogger(BwLogger.Severity.ERROR);
    private static HttpServer server;
    private static int port;

    @BeforeClass
    public static void start() throws Exception
    {
        // Port 0 lets the system choose, and the real port is read after start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/echo", exchange -> {
            exchange.getResponseHeaders().add("Set-Cookie", "session=s1; Path=/");
            // A request without a Cookie header prints null here, which the GET check expects.
            answer(exchange, "text/plain", (exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Cookie")
                + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/moved", exchange -> {
            exchange.getResponseHeaders().add("Location", "/echo");
            // A length of -1 sends no body, so only the status and Location go back.
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        server.createContext("/data.bin", exchange -> answer(exchange, "application/binary", BINARY));
        server.start();
        port = server.getAddress().getPort();
    }

    private static void answer(HttpExchange exchange, String type, byte[] body) throws java.io.IOException
    {
        exchange.getResponseHeaders().add("Content-Type", type);
        // The declared length equals the body length, and closing the stream in try-with-resources
        // ends the exchange.
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(body);
        }
    }

    @AfterClass
    public static void stop()
    {
        server.stop(0);
    }

    private static URL url(String path) throws Exception
    {
        return new URL("http://127.0.0.1:" + port + path);
    }

    @Test
    public void getAndPostWithCookies() throws Exception
    {
        XSPHTTPConnection get = new XSPHTTPConnection(url("/echo"), logger);
        get.createConnection();
        assertEquals(200, get.getResponseCode());
        // getContent ends lines with the platform separator. Normalising to \n gives the same
        // expected text on every system, here the method, a null cookie and an empty body.
        assertEquals("GET null \n", get.getContent().replace(System.lineSeparator(), "\n"));
        HashMap<String, String> cookies = get.getCookies();
        assertEquals("s1", cookies.get("session"));

        XSPHTTPConnection post = new XSPHTTPConnection(url("/echo"), logger);
        // Setting content turns the request into a POST, as the echoed method shows. The cookie
        // map from the GET comes back as session=s1.
        post.setCookies(cookies);
        post.setContentType("text/plain");
        post.setContent("a=1".getBytes(StandardCharsets.UTF_8));
        post.createConnection();
        assertEquals("POST session=s1; a=1\n", post.getContent().replace(System.lineSeparator(), "\n"));
    }

    @Test
    public void redirectFollowedOnlyWhenAsked() throws Exception
    {
        // The boolean decides whether redirects are followed: true reaches /echo and 200, while
        // false keeps the 302.
        XSPHTTPConnection followed = new XSPHTTPConnection(url("/moved"), true, logger);
        followed.createConnection();
        assertEquals(200, followed.getResponseCode());
        XSPHTTPConnection kept = new XSPHTTPConnection(url("/moved"), false, logger);
        kept.createConnection();
        assertEquals(302, kept.getResponseCode());
    }

    @Test
    public void binaryDownloadedToTheFile() throws Exception
    {
        File file = new File(Files.createTempDirectory("download").toFile(), "data.bin");
        XSPHTTPConnection download = new XSPHTTPConnection(url("/data.bin"), logger);
        // With a download path set, the body is written to that file and must match BINARY byte
        // for byte.
        download.setDownloadPath(file.getPath());
        download.createConnection();
        assertArrayEquals(BINARY, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void eachAddressOfTheNameTriedInTurn() throws Exception
    {
        XSPHTTPConnection connection = new XSPHTTPConnection(new URL("http://two.test:" + port + "/echo"), logger)
            .tryConnection(2000);
        assertEquals("127.0.0.1", connection.getHTTPConnectionAddress());
        assertEquals(2, connection.getNumAttemptsForSuccessfulConnect());
        assertEquals(200, connection.getResponseCode());
    }
}

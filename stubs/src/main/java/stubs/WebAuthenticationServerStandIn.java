/*
 * Stand-in: the web authentication server (WAS), over HTTP and optionally HTTPS on loopback. It
 * answers the two operations of the platform's auth classes on the path /was: "authenticate"
 * gives a fresh nonce for a user of the users data file (stubs/users.properties), and "login"
 * checks the hashed password the platform computes from it, md5(nonce ":" sha1(password)) in
 * lower-case hex, against the user's password.
 */
package stubs;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class WebAuthenticationServerStandIn
{
    public static final String PATH = "/was";
    private static final int SUCCESS = 0;
    private static final int USER_NOT_FOUND = 1;
    private static final int INVALID_PASSWORD = 2;
    private static final int PROCESSING_ERROR = 3;

    private final Properties users;
    private final Map<String, String> nonces = new ConcurrentHashMap<String, String>();
    private final BlockingQueue<String> operations = new LinkedBlockingQueue<String>();
    private final HttpServer http;
    private HttpsServer https;

    /**
     * Binds HTTP on the given address and port; start() begins serving.
     */
    public WebAuthenticationServerStandIn(String host, int port) throws IOException
    {
        users = ApplicationServerStandIn.users();
        http = HttpServer.create(new InetSocketAddress(host, port), 0);
        http.createContext(PATH, this::handle);
    }

    /**
     * Also serves HTTPS on the given port, with the key of the given JKS keystore.
     */
    public void listenSecure(int port, String keystore, char[] password) throws Exception
    {
        https = HttpsServer.create(new InetSocketAddress(http.getAddress().getAddress(), port), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ApplicationServerStandIn.serverContext(keystore, password)));
        https.createContext(PATH, this::handle);
    }

    public void start()
    {
        http.start();
        if (https != null)
            https.start();
        System.out.println("web authentication server: HTTP on " + http.getAddress()
            + ((https != null) ? ", HTTPS on " + https.getAddress() : ""));
    }

    public void stop()
    {
        http.stop(0);
        if (https != null)
            https.stop(0);
    }

    /**
     * Waits for the next operation answered, "operation userId errorCode".
     *
     * @return the operation, or null if none came in time
     */
    public String awaitOperation(long millis) throws InterruptedException
    {
        return operations.poll(millis, TimeUnit.MILLISECONDS);
    }

    private void handle(HttpExchange exchange) throws IOException
    {
        Map<String, String> query = NetworkServerStandIn.query(exchange);
        String operation = String.valueOf(query.get("operation"));
        String userId = query.get("userId");
        String[] user = ApplicationServerStandIn.user(users, userId);
        String body;
        int code;
        if (!PATH.equals(exchange.getRequestURI().getPath()))
        {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        else if ("authenticate".equals(operation))
        {
            code = (user == null) ? USER_NOT_FOUND : SUCCESS;
            String nonce = UUID.randomUUID().toString();
            if (user != null)
                nonces.put(userId, nonce);
            body = "<com.belrito.protocols.extauth.AuthenticationResponse errorCode=\"" + code + "\""
                + ((user != null) ? " nonce=\"" + nonce + "\"" : "") + "/>";
        }
        else if ("login".equals(operation))
        {
            String nonce = (userId == null) ? null : nonces.remove(userId);
            code = (user == null) ? USER_NOT_FOUND : (nonce == null) ? PROCESSING_ERROR
                : hex("MD5", nonce + ":" + hex("SHA-1", user[0])).equals(query.get("hashedPwd")) ? SUCCESS : INVALID_PASSWORD;
            body = "<com.belrito.protocols.extauth.LoginResponse errorCode=\"" + code + "\"/>";
        }
        else
        {
            code = PROCESSING_ERROR;
            body = "<com.belrito.protocols.extauth.AuthenticationResponse errorCode=\"" + code + "\"/>";
        }
        operations.add(operation + " " + userId + " " + code);
        System.out.println("web authentication server: " + operation + " " + userId + " -> " + code);
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(bytes);
        }
    }

    private static String hex(String algorithm, String text)
    {
        try
        {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8)))
                hex.append(String.format("%02x", b));
            return hex.toString();
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new IllegalStateException(e);
        }
    }
}

/*
 * Stand-in: the application server's OCI-P interface (BCCT protocol 6), answering the commands
 * the platform sends for the users it serves in the users data file (stubs/users.properties): authentication by
 * password or by a token stored before, a user's login information, and the storing of a single
 * sign-on token. Any other command gets an ErrorResponse.
 * Its OCI-C interface (BCCT protocol 15) registers each connection's application, answers each
 * request with the response of the same name carrying the request's fields, and sends messages of
 * its own to the registered applications. The secure ports serve the same over TLS.
 */
package stubs;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ApplicationServerStandIn
{
    public static final short PROTOCOL_OCIP = 6;
    public static final short PROTOCOL_OCIC = 15;
    private static final String OCIC_NAMESPACE = "http://schema.belrito.com/oci-c";

    private final Properties users = new Properties();
    private final Map<String, String> tokens = new ConcurrentHashMap<String, String>();
    private final String host;
    private final List<BcctStandInServer> servers = new ArrayList<BcctStandInServer>();
    private final List<BcctStandInServer.Link> ocicApplications = new CopyOnWriteArrayList<BcctStandInServer.Link>();
    private final BlockingQueue<String> ocicEvents = new LinkedBlockingQueue<String>();

    /**
     * Binds OCI-P and OCI-C on the given address and ports; start() begins serving.
     */
    public ApplicationServerStandIn(String host, int ocipPort, int ocicPort) throws IOException
    {
        users.putAll(users());
        this.host = host;
        listen(ocipPort, ocicPort, null);
    }

    /**
     * Also serves OCI-P and OCI-C over TLS on the secure ports, with the key of the given keystore.
     */
    public void listenSecure(int ocipSecurePort, int ocicSecurePort, String keystore, char[] password) throws Exception
    {
        listen(ocipSecurePort, ocicSecurePort, serverContext(keystore, password));
    }

    /**
     * A TLS context that serves the key of the given JKS keystore.
     */
    static SSLContext serverContext(String keystore, char[] password) throws Exception
    {
        KeyStore store = KeyStore.getInstance("JKS");
        try (InputStream in = new java.io.FileInputStream(keystore))
        {
            store.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        return tls;
    }

    private void listen(int ocipPort, int ocicPort, SSLContext tls) throws IOException
    {
        javax.net.ServerSocketFactory sockets = (tls == null) ? javax.net.ServerSocketFactory.getDefault()
            : tls.getServerSocketFactory();
        servers.add(new BcctStandInServer(new InetSocketAddress(host, ocipPort), Collections.singleton(PROTOCOL_OCIP),
            (link, packet) -> link.reply(packet, answer(packet.text())), sockets));
        servers.add(new BcctStandInServer(new InetSocketAddress(host, ocicPort), Collections.singleton(PROTOCOL_OCIC),
            this::ocic, sockets));
    }

    public void start()
    {
        for (BcctStandInServer server : servers)
            server.start();
        System.out.println("application server on " + host + ": OCI-P on BCCT protocol " + PROTOCOL_OCIP
            + ", OCI-C on BCCT protocol " + PROTOCOL_OCIC);
    }

    public void stop() throws IOException
    {
        for (BcctStandInServer server : servers)
            server.stop();
        ocicApplications.clear();
    }

    /**
     * Sends an OCI-C message of the application server's own, expecting a reply, to each
     * registered application. An application whose link is closed has left: it is dropped.
     *
     * @return the number of applications it was sent to
     */
    public int sendOcic(String document)
    {
        int sent = 0;
        for (BcctStandInServer.Link link : ocicApplications)
        {
            try
            {
                link.request(PROTOCOL_OCIC, document);
                sent++;
            }
            catch (IOException e)
            {
                ocicApplications.remove(link);
                link.close();
            }
        }
        return sent;
    }

    /**
     * Waits for the next OCI-C event: "registered &lt;application&gt;" or "reply &lt;document&gt;".
     *
     * @return the event, or null if none came in time
     */
    public String awaitOcic(long millis) throws InterruptedException
    {
        return ocicEvents.poll(millis, TimeUnit.MILLISECONDS);
    }

    private void ocic(BcctStandInServer.Link link, BcctStandInServer.Packet packet) throws IOException
    {
        String text = packet.text();
        if (packet.type == BcctStandInServer.TYPE_RESPONSE)
        {
            System.out.println("application server: OCI-C reply " + text);
            ocicEvents.add("reply " + text);
            return;
        }
        Element message = parse(text).getDocumentElement();
        String type = message.getAttribute("xsi:type").replaceFirst("^.*:", "");
        System.out.println("application server: OCI-C " + type);
        if ("ConnectionRegistrationRequest".equals(type))
        {
            String application = field(message, "applicationId");
            boolean valid = application != null && !application.isEmpty();
            if (valid)
            {
                ocicApplications.add(link);
                ocicEvents.add("registered " + application);
            }
            link.reply(packet, ocicDocument(valid ? "SuccessResponse" : "ErrorResponse", ""));
        }
        else if (packet.replyExpected)
        {
            // the response of the request's name, carrying the request's fields
            int start = text.indexOf('>', text.indexOf("OCICMessage")) + 1;
            int end = text.lastIndexOf("</");
            boolean request = type.endsWith("Request") && end > start;
            link.reply(packet, request ? ocicDocument(type.replace("Request", "Response"), text.substring(start, end))
                : ocicDocument("ErrorResponse", "<summary>Not a request: " + escape(type) + "</summary>"));
        }
    }

    private static String ocicDocument(String type, String content)
    {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><oci:OCICMessage xmlns:oci=\"" + OCIC_NAMESPACE
            + "\" xmlns=\"" + OCIC_NAMESPACE + "\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
            + " xsi:type=\"oci:" + type + "\">" + content + "</oci:OCICMessage>";
    }

    private static Document parse(String text) throws IOException
    {
        try
        {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setExpandEntityReferences(false);
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            return factory.newDocumentBuilder().parse(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
        }
        catch (Exception e)
        {
            throw new IOException("Invalid document: " + e, e);
        }
    }

    /**
     * The users data file.
     */
    static Properties users() throws IOException
    {
        Properties users = new Properties();
        try (InputStream in = ApplicationServerStandIn.class.getResourceAsStream("users.properties"))
        {
            users.load(in);
        }
        return users;
    }

    /**
     * The user's fields: password, loginType, phone number, AS address, allowed XSP addresses;
     * null for an unknown user.
     */
    static String[] user(Properties users, String userId)
    {
        String entry = (userId == null) ? null : users.getProperty(userId);
        return (entry == null) ? null : entry.split("\\s*,\\s*");
    }

    /**
     * The user with this phone number, or null.
     */
    static String userByPhone(Properties users, String phoneNumber)
    {
        for (String candidate : users.stringPropertyNames())
        {
            if (user(users, candidate)[2].equals(phoneNumber))
                return candidate;
        }
        return null;
    }

    /**
     * The fields of a user this application server serves, else null.
     */
    String[] user(String userId)
    {
        String[] user = user(users, userId);
        return (user != null && user[3].equals(host)) ? user : null;
    }

    /**
     * Answers one OCI-P request document.
     */
    String answer(String request)
    {
        try
        {
            Document document = parse(request);
            Element command = (Element) document.getElementsByTagName("command").item(0);
            String type = command.getAttribute("xsi:type");
            // the user named in the command, else the one the document is sent for
            String userId = field(command, "userId");
            Node sender = document.getElementsByTagName("userId").item(0);
            userId = (userId == null && sender != null) ? sender.getTextContent() : userId;
            String phoneNumber = field(command, "phoneNumber");
            userId = (phoneNumber != null) ? userByPhone(users, phoneNumber) : userId;
            System.out.println("application server: " + type + " for " + userId);
            switch (type)
            {
                case "AuthenticationVerifyRequest14sp8":
                {
                    String token = field(command, "loginToken");
                    String[] user = user(userId);
                    String password = (phoneNumber != null) ? field(command, "passcode") : field(command, "password");
                    boolean valid = (token != null) ? token.equals(tokens.get(userId))
                        : (user != null && user[0].equals(password));
                    return valid ? userResponse(type.replace("Request", "Response"), userId) : error(userId, "Authentication failed");
                }
                case "UserGetLoginInfoRequest":
                    return (user(userId) != null) ? userResponse("UserGetLoginInfoResponse", userId) : error(userId, "Unknown user");
                case "ExternalAuthenticationAuthorizeTokenRequest":
                    if (user(userId) == null)
                        return error(userId, "Unknown user");
                    tokens.put(userId, field(command, "loginToken"));
                    return document(userId, "<command xsi:type=\"SuccessResponse\"/>");
                default:
                    return error(userId, "Unsupported command " + type);
            }
        }
        catch (Exception e)
        {
            return error("", "Invalid request: " + e);
        }
    }

    private static String field(Element command, String tag)
    {
        for (Node child = command.getFirstChild(); child != null; child = child.getNextSibling())
        {
            if (tag.equals(child.getNodeName()))
                return child.getTextContent();
        }
        return null;
    }

    private String userResponse(String type, String userId)
    {
        String[] user = user(userId);
        return document(userId, "<command xsi:type=\"" + type + "\"><userId>" + escape(userId) + "</userId><loginType>"
            + user[1] + "</loginType><phoneNumber>" + user[2] + "</phoneNumber></command>");
    }

    private static String error(String userId, String summary)
    {
        return document(userId, "<command xsi:type=\"ErrorResponse\" type=\"Error\"><errorCode>1</errorCode><summary/><summaryEnglish>"
            + escape(summary) + "</summaryEnglish></command>");
    }

    private static String document(String userId, String command)
    {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><BelritoDocument protocol=\"OCI\" xmlns=\"C\""
            + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"><userId xmlns=\"\">" + escape(String.valueOf(userId))
            + "</userId>" + command.replace("<command ", "<command xmlns=\"\" ") + "</BelritoDocument>";
    }

    private static String escape(String text)
    {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}

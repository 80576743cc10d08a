/*
 * Stand-in: the application server's OCI-P interface (BCCT protocol 6), answering the commands
 * the platform sends from the users data file (stubs/users.properties): authentication by
 * password or by a token stored before, a user's login information, and the storing of a single
 * sign-on token. Any other command gets an ErrorResponse.
 */
package stubs;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ApplicationServerStandIn
{
    public static final short PROTOCOL_OCIP = 6;

    private final Properties users = new Properties();
    private final Map<String, String> tokens = new ConcurrentHashMap<String, String>();
    private final BcctStandInServer ocip;

    public ApplicationServerStandIn(InetSocketAddress ocipEndpoint) throws IOException
    {
        try (InputStream in = ApplicationServerStandIn.class.getResourceAsStream("users.properties"))
        {
            users.load(in);
        }
        ocip = new BcctStandInServer(ocipEndpoint, Collections.singleton(PROTOCOL_OCIP),
            (link, packet) -> link.reply(packet, answer(packet.text())));
    }

    public void start()
    {
        ocip.start();
        System.out.println("application server: OCI-P on BCCT protocol " + PROTOCOL_OCIP);
    }

    public void stop() throws IOException
    {
        ocip.stop();
    }

    /**
     * The user's fields: password, loginType, phone number; null for an unknown user.
     */
    String[] user(String userId)
    {
        String entry = (userId == null) ? null : users.getProperty(userId);
        return (entry == null) ? null : entry.split("\\s*,\\s*");
    }

    /**
     * Answers one OCI-P request document.
     */
    String answer(String request)
    {
        try
        {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setExpandEntityReferences(false);
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Document document = factory.newDocumentBuilder()
                .parse(new ByteArrayInputStream(request.getBytes(StandardCharsets.UTF_8)));
            Element command = (Element) document.getElementsByTagName("command").item(0);
            String type = command.getAttribute("xsi:type");
            // the user named in the command, else the one the document is sent for
            String userId = field(command, "userId");
            Node sender = document.getElementsByTagName("userId").item(0);
            userId = (userId == null && sender != null) ? sender.getTextContent() : userId;
            System.out.println("application server: " + type + " for " + userId);
            switch (type)
            {
                case "AuthenticationVerifyRequest14sp8":
                {
                    String token = field(command, "loginToken");
                    String[] user = user(userId);
                    boolean valid = (token != null) ? token.equals(tokens.get(userId))
                        : (user != null && user[0].equals(field(command, "password")));
                    return valid ? userResponse(type.replace("Request", "Response"), userId) : error(userId, "Authentication failed");
                }
                case "UserGetLoginInfoRequest":
                {
                    String phoneNumber = field(command, "phoneNumber");
                    if (phoneNumber != null)
                    {
                        userId = null;
                        for (String candidate : users.stringPropertyNames())
                            userId = phoneNumber.equals(user(candidate)[2]) ? candidate : userId;
                    }
                    return (user(userId) != null) ? userResponse("UserGetLoginInfoResponse", userId) : error(userId, "Unknown user");
                }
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

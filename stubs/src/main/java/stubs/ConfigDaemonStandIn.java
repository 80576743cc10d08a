/*
 * Stand-in: the config daemon, a BCCT server (config access protocol, 0x20) on loopback. It keeps
 * the values written to it by xpath (the server's and the web container's admin states start
 * Unlocked), answers retrieve and modify, and sends a modifiedEvent to each connection that
 * registered an interest in a path the modified one lies under.
 */
package stubs;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ConfigDaemonStandIn
{
    public static final short PROTOCOL_CONFIG_ACCESS = 0x20;
    public static final String STATE = "/cfg:broadworks/cfg:runtime/cfg:system/cfg:state";
    public static final String SERVER_ADMIN_STATE = STATE + "/cfg:server/cfg:adminState";
    public static final String WEB_CONTAINER_ADMIN_STATE = STATE + "/cfg:applications/cfg:entry[cfg:name='WebContainer']/cfg:adminState";
    private static final String NS = "http://schema.belrito.com/configAccess";

    private final Map<String, String> values = new ConcurrentHashMap<String, String>();
    private final List<Object[]> interests = new CopyOnWriteArrayList<Object[]>();
    private final BlockingQueue<String> changes = new LinkedBlockingQueue<String>();
    private final BcctStandInServer server;

    public ConfigDaemonStandIn(String host, int port) throws IOException
    {
        values.put(SERVER_ADMIN_STATE, "Unlocked");
        values.put(WEB_CONTAINER_ADMIN_STATE, "Unlocked");
        server = new BcctStandInServer(new InetSocketAddress(host, port), Collections.singleton(PROTOCOL_CONFIG_ACCESS),
            this::received);
    }

    public void start()
    {
        server.start();
        System.out.println("config daemon: BCCT protocol " + PROTOCOL_CONFIG_ACCESS);
    }

    public void stop() throws IOException
    {
        server.stop();
    }

    /**
     * @return the value kept for an xpath, or null
     */
    public String value(String xpath)
    {
        return values.get(xpath);
    }

    /**
     * Waits for the next value written, "xpath = value".
     *
     * @return the change, or null if none came in time
     */
    public String awaitChange(long millis) throws InterruptedException
    {
        return changes.poll(millis, TimeUnit.MILLISECONDS);
    }

    /**
     * Writes a value, as the daemon's own tools would, and tells the registered interests.
     */
    public void modify(String xpath, String value) throws IOException
    {
        values.put(xpath, value);
        changes.add(xpath + " = " + value);
        System.out.println("config daemon: " + xpath + " = " + value);
        for (Object[] interest : interests)
        {
            if (xpath.startsWith((String) interest[1]))
                ((BcctStandInServer.Link) interest[0]).send(PROTOCOL_CONFIG_ACCESS,
                    document("<modifiedEvent><xpath>" + escape(xpath) + "</xpath></modifiedEvent>"));
        }
    }

    private void received(BcctStandInServer.Link link, BcctStandInServer.Packet packet) throws IOException
    {
        if (!packet.replyExpected)
            return;
        Element request;
        try
        {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Document document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(packet.payload));
            request = (Element) document.getDocumentElement().getElementsByTagNameNS(NS, "*").item(0);
        }
        catch (Exception e)
        {
            link.reply(packet, document("<error>" + escape(String.valueOf(e.getMessage())) + "</error>"));
            return;
        }
        String xpath = text(request, "xpath");
        switch (request.getLocalName())
        {
            case "retrieve":
                String value = values.get(xpath.replaceFirst("/text\\(\\)$", ""));
                link.reply(packet, document("<retrieveResponse><fragment>" + (value == null ? "" : "<content>" + escape(value)
                    + "</content>") + "</fragment></retrieveResponse>"));
                break;
            case "modify":
                link.reply(packet, document("<modifyResponse/>"));
                modify(xpath, text(request, "content"));
                break;
            case "register":
                interests.add(new Object[] { link, xpath });
                link.reply(packet, document("<registerResponse/>"));
                break;
            default:
                link.reply(packet, document("<error>unknown request " + escape(request.getLocalName()) + "</error>"));
        }
    }

    private static String text(Element parent, String name)
    {
        org.w3c.dom.Node node = parent.getElementsByTagNameNS(NS, name).item(0);
        return (node == null) ? null : node.getTextContent().trim();
    }

    private static String document(String body)
    {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><broadworks xmlns=\"" + NS + "\">" + body + "</broadworks>";
    }

    private static String escape(String text)
    {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}

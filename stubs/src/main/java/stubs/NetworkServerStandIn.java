/*
 * Stand-in: the network server's location API, HTTP on port 80 (fixed in the platform's code) of a
 * loopback address of its own. It answers the /servlet/ requests of the platform's locapi classes
 * from the users data file (stubs/users.properties): the application server serving a user
 * (by user id or by phone number) with the XSP addresses allowed in front of it, the addresses of
 * every hosting node, and the version reports of the platform's servers, which it keeps.
 */
package stubs;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class NetworkServerStandIn
{
    public static final int PORT = 80;
    private static final String NSPORTAL = "com.belrito.protocols.nsportal.";

    private final Properties users;
    private final HttpServer http;
    private final BlockingQueue<String> versions = new LinkedBlockingQueue<String>();

    public NetworkServerStandIn(String host) throws IOException
    {
        users = ApplicationServerStandIn.users();
        http = HttpServer.create(new InetSocketAddress(host, PORT), 0);
        http.createContext("/servlet/", this::handle);
    }

    public void start()
    {
        http.start();
        System.out.println("network server: location API on " + http.getAddress());
    }

    public void stop()
    {
        http.stop(0);
    }

    /**
     * The addresses of every application server the users data file names.
     */
    public Set<String> applicationServers()
    {
        Set<String> addresses = new TreeSet<String>();
        for (String userId : users.stringPropertyNames())
            addresses.add(ApplicationServerStandIn.user(users, userId)[3]);
        return addresses;
    }

    /**
     * Waits for the next version report, "address version".
     *
     * @return the report, or null if none came in time
     */
    public String awaitVersion(long millis) throws InterruptedException
    {
        return versions.poll(millis, TimeUnit.MILLISECONDS);
    }

    /**
     * The decoded parameters of a request's query.
     */
    static Map<String, String> query(HttpExchange exchange) throws IOException
    {
        Map<String, String> query = new HashMap<String, String>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : (raw == null) ? new String[0] : raw.split("&"))
        {
            String[] parts = pair.split("=", 2);
            query.put(parts[0], URLDecoder.decode(parts.length > 1 ? parts[1] : "", "UTF-8"));
        }
        return query;
    }

    private void handle(HttpExchange exchange) throws IOException
    {
        Map<String, String> query = query(exchange);
        String operation = exchange.getRequestURI().getPath().substring("/servlet/".length());
        System.out.println("network server: " + operation + " " + query);
        String body;
        switch (operation)
        {
            case "LocateUser":
                body = locateUser(query.get("url"), Boolean.parseBoolean(query.get("returnCompatibleXSP")));
                break;
            case "GetServingAS":
                body = servingAS(ApplicationServerStandIn.userByPhone(users, query.get("dn")));
                break;
            case "GetAllHostingNeNodeAddresses":
                body = "<hostingNeNodes>" + addressArray("addressArray", applicationServers().toArray(new String[0]))
                    + "</hostingNeNodes>";
                break;
            case "UpdateServerVersion":
                versions.add(query.get("address") + " " + query.get("version"));
                body = "";
                break;
            default:
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(bytes);
        }
    }

    private String locateUser(String userId, boolean returnCompatibleXSP)
    {
        String[] user = ApplicationServerStandIn.user(users, userId);
        if (user == null)
            return error("Unknown user " + userId);
        StringBuilder xml = new StringBuilder("<" + NSPORTAL + "HostingNEInfoRequest hostingNe=\"as-" + user[3] + "\">");
        xml.append("<" + NSPORTAL + "ApplicationServerData address=\"" + user[3] + "\" type=\"primary\"/>");
        for (String xsp : returnCompatibleXSP ? user[4].split("\\s+") : new String[0])
            xml.append("<" + NSPORTAL + "XSPServerData address=\"" + xsp + "\"/>");
        return xml.append("</" + NSPORTAL + "HostingNEInfoRequest>").toString();
    }

    private String servingAS(String userId)
    {
        String[] user = ApplicationServerStandIn.user(users, userId);
        if (user == null)
            return error("Unknown phone number");
        return "<servingAS>" + addressArray("addressArray", user[3]) + addressArray("xspAddressArray", user[4].split("\\s+"))
            + "</servingAS>";
    }

    private static String addressArray(String name, String... addresses)
    {
        StringBuilder xml = new StringBuilder("<" + name + ">");
        for (String address : addresses)
            xml.append("<string value=\"" + address + "\"/>");
        return xml.append("</" + name + ">").toString();
    }

    private static String error(String detail)
    {
        return "<" + NSPORTAL + "Error detail=\"" + detail.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;")
            + "\"/>";
    }
}

/*
 * Stand-in: the management agent that the platform's SmapClient reaches over BCCT (protocol 19)
 * on 127.0.0.1:3456. It takes registrations and keepalives, prints every SMAP message it receives
 * (identification, notifications, alarms, statistic responses), and sends the statistic requests
 * it is given.
 */
package stubs;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The management agent. A request is a line of words:
 * <pre>
 * registerQuery NAME [NAME ...]
 * tableQuery NAME INDEX
 * firstIndexQuery NAME
 * nextIndexQuery NAME INDEX
 * updateRegister NAME INDEX VALUE
 * </pre>
 */
public class AgentStandIn
{
    public static final int PORT = 3456;
    public static final short PROTOCOL_SMAP = 19;

    private final BcctStandInServer server;
    private final BlockingQueue<String> received = new LinkedBlockingQueue<String>();

    public AgentStandIn(InetSocketAddress endpoint) throws IOException
    {
        server = new BcctStandInServer(endpoint, Collections.singleton(PROTOCOL_SMAP), (link, packet) -> {
            String message = packet.text();
            System.out.println("agent: received\n" + message);
            received.add(message);
        });
    }

    public void start()
    {
        server.start();
        System.out.println("agent: listening on BCCT protocol " + PROTOCOL_SMAP);
    }

    public void stop() throws IOException
    {
        server.stop();
    }

    /**
     * Sends a statistic request to every connected client.
     *
     * @param line the request's words
     * @return the number of clients it was sent to
     */
    public int request(String line) throws IOException
    {
        String message = statRequest(line.trim().split("\\s+"));
        System.out.println("agent: sending\n" + message);
        int sent = 0;
        for (BcctStandInServer.Link link : server.links())
        {
            link.send(PROTOCOL_SMAP, message);
            sent++;
        }
        return sent;
    }

    /**
     * Takes the next received message whose messageName is the one given, dropping the others.
     *
     * @return the message document, or null when none came in time
     */
    public String awaitMessage(String messageName, long timeoutMillis) throws InterruptedException
    {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        String tag = "<messageName>" + messageName + "</messageName>";
        for (long left = timeoutMillis; left > 0; left = deadline - System.currentTimeMillis())
        {
            String message = received.poll(left, TimeUnit.MILLISECONDS);
            if (message != null && message.contains(tag))
                return message;
        }
        return null;
    }

    /**
     * Writes a StatRequest document, in the SMAP form the platform reads.
     */
    static String statRequest(String[] words)
    {
        StringBuilder params = new StringBuilder();
        param(params, "replyToHost", "127.0.0.1");
        param(params, "replyToPort", Integer.toString(PORT));
        String type = words[0];
        param(params, "requestType", type);
        switch (type)
        {
            case "registerQuery":
                for (int i = 1; i < words.length; i++)
                    param(params, "statisticName", words[i]);
                break;
            case "firstIndexQuery":
                param(params, "statisticName", words[1]);
                break;
            case "tableQuery":
            case "nextIndexQuery":
                param(params, "statisticName", words[1]);
                param(params, "intIndexValue", words[2]);
                break;
            case "updateRegister":
                param(params, "statisticName", words[1]);
                param(params, "intIndexValue", words[2]);
                param(params, "updateValue", words[3]);
                break;
            default:
                throw new IllegalArgumentException("unknown request type: " + type);
        }
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<smapMessage>\n\t<messageName>StatRequest</messageName>\n\t<params>"
            + params + "\n\t</params>\n</smapMessage>\n";
    }

    private static void param(StringBuilder params, String name, String value)
    {
        params.append("\n\t\t<").append(name).append('>').append(value).append("</").append(name).append('>');
    }
}

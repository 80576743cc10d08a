/*
 * Stand-ins: starts every stand-in of the platform's outside peers on loopback (the network server
 * on -Dns.address, an application server on each address the users data file names, the web
 * authentication server on -Dwas.port, with HTTPS when given -Dwas.keystore, the config daemon on
 * -Dconfig.port), then reads from standard input, a line each, statistic requests for the
 * management agent, "ocic <document>" for an OCI-C message the application servers send to the
 * registered applications, or "config <xpath> <value>" for a value written to the config daemon.
 * With -Das.keystore and -Das.keystore.password the application server also serves its secure ports.
 */
package stubs;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class StandIns
{
    public static void main(String[] args) throws Exception
    {
        AgentStandIn agent = new AgentStandIn(new InetSocketAddress("127.0.0.1", AgentStandIn.PORT));
        agent.start();
        ConfigDaemonStandIn config = new ConfigDaemonStandIn("127.0.0.1", Integer.getInteger("config.port", 3457));
        config.start();
        WebAuthenticationServerStandIn was = new WebAuthenticationServerStandIn("127.0.0.1", Integer.getInteger("was.port", 2280));
        if (System.getProperty("was.keystore") != null)
            was.listenSecure(Integer.getInteger("was.securePort", 2281), System.getProperty("was.keystore"),
                System.getProperty("was.keystore.password", "").toCharArray());
        was.start();
        NetworkServerStandIn ns = new NetworkServerStandIn(System.getProperty("ns.address", "127.0.0.9"));
        ns.start();
        List<ApplicationServerStandIn> servers = new ArrayList<ApplicationServerStandIn>();
        for (String address : ns.applicationServers())
        {
            ApplicationServerStandIn as = new ApplicationServerStandIn(address,
                Integer.getInteger("as.ocip.port", 2220), Integer.getInteger("as.ocic.port", 2221));
            if (System.getProperty("as.keystore") != null)
                as.listenSecure(Integer.getInteger("as.ocip.securePort", 2320), Integer.getInteger("as.ocic.securePort", 2321),
                    System.getProperty("as.keystore"), System.getProperty("as.keystore.password", "").toCharArray());
            as.start();
            servers.add(as);
        }

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine())
        {
            if (line.isBlank())
                continue;
            try
            {
                if (line.startsWith("config "))
                {
                    String[] words = line.split("\\s+", 3);
                    config.modify(words[1], words[2]);
                }
                else if (line.startsWith("ocic "))
                {
                    for (ApplicationServerStandIn as : servers)
                        System.out.println("application server: sent to " + as.sendOcic(line.substring(5)) + " application(s)");
                }
                else
                    System.out.println("agent: request sent to " + agent.request(line) + " client(s)");
            }
            catch (RuntimeException | java.io.IOException e)
            {
                System.out.println("agent: " + e);
            }
        }
        // Standard input closed: the stand-ins stay up until the process is stopped.
        Thread.currentThread().join();
    }
}

/*
 * Stand-ins: starts every stand-in of the platform's outside peers on loopback, then reads from
 * standard input, a line each, statistic requests for the management agent, or "ocic <document>"
 * for an OCI-C message the application server sends to the registered applications.
 * With -Das.keystore and -Das.keystore.password the application server also serves its secure ports.
 */
package stubs;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class StandIns
{
    public static void main(String[] args) throws Exception
    {
        AgentStandIn agent = new AgentStandIn(new InetSocketAddress("127.0.0.1", AgentStandIn.PORT));
        agent.start();
        ApplicationServerStandIn as = new ApplicationServerStandIn("127.0.0.1",
            Integer.getInteger("as.ocip.port", 2220), Integer.getInteger("as.ocic.port", 2221));
        if (System.getProperty("as.keystore") != null)
            as.listenSecure(Integer.getInteger("as.ocip.securePort", 2320), Integer.getInteger("as.ocic.securePort", 2321),
                System.getProperty("as.keystore"), System.getProperty("as.keystore.password", "").toCharArray());
        as.start();

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine())
        {
            if (line.isBlank())
                continue;
            try
            {
                if (line.startsWith("ocic "))
                    System.out.println("application server: sent to " + as.sendOcic(line.substring(5)) + " application(s)");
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

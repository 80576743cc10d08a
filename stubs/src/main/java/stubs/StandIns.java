/*
 * Stand-ins: starts every stand-in of the platform's outside peers on loopback, then reads
 * statistic requests for the management agent from standard input, a line each.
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
        ApplicationServerStandIn as = new ApplicationServerStandIn(
            new InetSocketAddress("127.0.0.1", Integer.getInteger("as.ocip.port", 2220)));
        as.start();

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine())
        {
            if (line.isBlank())
                continue;
            try
            {
                System.out.println("agent: request sent to " + agent.request(line) + " client(s)");
            }
            catch (RuntimeException e)
            {
                System.out.println("agent: " + e);
            }
        }
        // Standard input closed: the stand-ins stay up until the process is stopped.
        Thread.currentThread().join();
    }
}

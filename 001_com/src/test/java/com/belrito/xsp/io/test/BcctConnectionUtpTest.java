package com.belrito.xsp.io.test;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

import stubs.ApplicationServerStandIn;

/**
 * The BCCT self-test program against the application server stand-in: its server name resolved
 * through the JDK's hosts-file setting, its unreachable address pointed at this machine.
 */
public class BcctConnectionUtpTest
{
    static
    {
        // read when InetAddress first resolves a name, which nothing in this JVM has done yet
        System.setProperty("jdk.net.hosts.file", "src/test/resources/hosts");
    }

    @Test
    public void suitesPass() throws Exception
    {
        System.setProperty("bcct.utp.unreachableAddress", "127.0.0.3");
        ApplicationServerStandIn as = new ApplicationServerStandIn("127.0.0.1", 2220, 0);
        as.start();
        PrintStream console = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try
        {
            BcctConnectionUTP.main(new String[0]);
        }
        finally
        {
            System.setOut(console);
            as.stop();
        }
        String output = printed.toString();
        console.println(output);
        // each suite prints "Executing <suite>...", what it sends and receives, then passed or FAILED
        assertTrue(output, output.matches("(?s)Executing BasicUTSuite\\.\\.\\..*passed\\s+Executing ConnectionSetupUTSuite\\.\\.\\..*passed.*"));
        assertTrue(output, !output.contains("FAILED"));
    }
}

package com.belrito.xsp.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The web container's HTTP statistics, read from the status page of the front web server (Apache
 * httpd with conf/httpd.conf on 127.0.0.1:80) in front of the example's Tomcat.
 */
public class FrontWebServerTest
{
    private static Process httpd;

    @BeforeClass
    public static void start() throws Exception
    {
        ExampleWebAppTest.startWithStandIns(true);
        new File("logs").mkdirs();
        ProcessBuilder builder = new ProcessBuilder("apache2", "-d", new File("").getAbsolutePath(), "-f",
            "conf/httpd.conf", "-DFOREGROUND").inheritIO();
        // The http.port system property is handed to httpd as the HTTP_PORT environment variable.
        builder.environment().put("HTTP_PORT", System.getProperty("http.port"));
        httpd = builder.start();
        // Polls up to 50 times at 100 ms, about five seconds in all. If httpd never answers, the
        // loop simply ends and the test's own asserts fail.
        for (int i = 0; i < 50 && status("/server-status?auto") != 200; i++)
            Thread.sleep(100);
    }

    @AfterClass
    public static void stop() throws Exception
    {
        httpd.destroy();
        httpd.waitFor();
        ExampleWebAppTest.stopWithStandIns();
    }

    private static int status(String path)
    {
        try
        {
            // The URL has no port, so the default port 80 is used. Any IOException, such as a
            // refused connection while httpd is still starting, becomes -1, which keeps the
            // start-up loop polling.
            return ((HttpURLConnection) new URL("http://127.0.0.1" + path).openConnection()).getResponseCode();
        }
        catch (java.io.IOException e)
        {
            return -1;
        }
    }

    @Test
    public void requestsThroughTheFrontWebServerAreCounted() throws Exception
    {
        for (int i = 0; i < 5; i++)
            assertEquals("Tomcat's answer, through the proxy", 401, status("/example/secure/"));
        assertEquals(1, ExampleWebAppTest.agent.request("registerQuery bwHttpAccesses bwHttpKBytesServed"));
        String answer = ExampleWebAppTest.agent.awaitMessage("StatResponse", 10000);
        assertNotNull(answer);
        for (String name : new String[] { "bwHttpAccesses", "bwHttpKBytesServed" })
        {
            Matcher value = Pattern.compile("<name>" + name + "</name>\\s*<value>(\\d+)</value>").matcher(answer);
            assertTrue(answer, value.find());
            // bwHttpAccesses must be at least 5, one for each request sent above, and
            // bwHttpKBytesServed must be at least 1.
            assertTrue(name + " counts the requests", Long.parseLong(value.group(1)) >= (name.endsWith("Accesses") ? 5 : 1));
        }
    }
}

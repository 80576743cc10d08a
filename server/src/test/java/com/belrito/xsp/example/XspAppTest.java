/*
 * Tests the xspapp web application in the embedded Tomcat: its configuration and startup log,
 * stopping and restarting its context, file serving by suffix, the request-rate limit and the
 * security rules. Tests reach the app either through its ServletContext or over HTTP with
 * request(), which sends Basic credentials when a user is given. The container is started once for
 * the class and shared by all tests, so the test that stops the context starts it again before
 * ending.
 */
package com.belrito.xsp.example;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.servlet.ServletContext;

import org.apache.catalina.Context;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.belrito.util.Base64;
import com.belrito.xsp.BwCommunicationMgr;
import com.belrito.xsp.app.base.IXSPAppConfiguration;
import com.belrito.xsp.app.logging.XSPAppLogger;


/**
 * The example's application built on the application framework (webapps/xspapp) in Tomcat.
 */
public class XspAppTest
{
    private static final File LOG = new File("logs/xspapp/xspapp0.txt");

    @BeforeClass
    public static void start() throws Exception
    {
        ExampleWebAppTest.startWithStandIns(false);
    }

    @AfterClass
    public static void stop() throws Exception
    {
        ExampleWebAppTest.stopWithStandIns();
    }

    private static Context xspapp()
    {
        // Walks the container tree: service Catalina, its engine, host localhost, then the /xspapp
        // context.
        return (Context) ExampleWebAppTest.catalina.getServer().findService("Catalina").getContainer()
            .findChild("localhost").findChild("/xspapp");
    }

    private static HttpURLConnection request(String method, String path, String user, String password) throws Exception
    {
        HttpURLConnection http = (HttpURLConnection) new URL("http://127.0.0.1:" + System.getProperty("http.port") + "/xspapp" + path)
            .openConnection();
        http.setRequestMethod(method);
        if (user != null)
            http.setRequestProperty("Authorization", "Basic " + Base64.encodeString(user + ":" + password));
        // Asking for the status sends the request and reads the response head before the
        // connection is returned.
        http.getResponseCode();
        return http;
    }

    private static String log() throws Exception
    {
        return new String(Files.readAllBytes(LOG.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void applicationStartsAndStops() throws Exception
    {
        ServletContext context = xspapp().getServletContext();
        IXSPAppConfiguration configuration = (IXSPAppConfiguration) context.getAttribute("XSPAppConfigurtion");
        // One value comes from defaults and one from the configuration file, so both sources are
        // checked.
        assertEquals("a default", "URL!/images", configuration.getConfiguration("app.resource.imagepath"));
        assertEquals("from webAppConfigFile", "/notes/*", configuration.getConfiguration("security.block.write"));
        BwCommunicationMgr mgr = (BwCommunicationMgr) context.getAttribute(BwCommunicationMgr.BW_COMMUNICATION_MGR_KEY);
        assertEquals("the manager has the configuration", "20", mgr.getConfiguration("bwOverload.webapp.globalTransactionLimit"));
        assertNotNull("and the servlet context", mgr.getSignedJarMgr());
        assertEquals("secret", configuration.getConfiguration("provisioning.adapter.admin.password"));
        // A short pause before the log file is read, whose startup lines the next assertions need.
        Thread.sleep(500);
        String log = log();
        assertTrue(log, log.contains("Base Applciation Initialization Done for xspapp"));
        // The plain password is readable through the configuration but must appear masked in the
        // log.
        assertTrue("the logged configuration masks the password", log.contains("provisioning.adapter.admin.password=****"));
        assertFalse(log.contains("provisioning.adapter.admin.password=secret"));

        // The logger is taken before stopping so the instance after the stop can be compared with
        // it.
        XSPAppLogger logger = XSPAppLogger.getInstance();
        ((org.apache.catalina.Lifecycle) xspapp()).stop();
        assertTrue(log().contains("Application finally shutting down forxspapp"));
        // A different instance after the stop shows the log was shut down; the context is then
        // restarted for the other tests.
        assertNotSame("the application log was shut down", logger, XSPAppLogger.getInstance());
        ((org.apache.catalina.Lifecycle) xspapp()).start();
    }

    @Test
    public void filesServedFromTheirFolders() throws Exception
    {
        HttpURLConnection image = request("GET", "/files/logo.png", null, null);
        assertEquals(200, image.getResponseCode());
        assertEquals("image/png", image.getContentType());
        // The body must equal the image file byte for byte, read from the app's images folder.
        assertArrayEquals(Files.readAllBytes(new File("webapps/xspapp/images/logo.png").toPath()), image.getInputStream().readAllBytes());
        HttpURLConnection properties = request("GET", "/files/app.properties", null, null);
        assertTrue(properties.getContentType().startsWith("text/plain"));
        assertTrue(new String(properties.getInputStream().readAllBytes()).contains("properties folder"));
        HttpURLConnection xml = request("GET", "/files/data.xml", null, null);
        assertEquals("application/xml", xml.getContentType());
        assertTrue(new String(xml.getInputStream().readAllBytes()).contains("xsdxml folder"));
        HttpURLConnection pdf = request("GET", "/files/guide.pdf", null, null);
        assertEquals("application/pdf", pdf.getContentType());
        assertTrue(new String(pdf.getInputStream().readAllBytes()).contains("docs folder"));
        HttpURLConnection other = request("GET", "/files/readme.txt", null, null);
        // Each suffix has its own folder, told apart by the marker text in each file; other
        // suffixes are served from the application root.
        assertTrue("another suffix: the application root", new String(other.getInputStream().readAllBytes()).contains("application root"));
        assertEquals(404, request("GET", "/files/missing.png", null, null).getResponseCode());
    }

    @Test
    public void overloadAnswers503PastTheRate() throws Exception
    {
        // Waits past the current rate period so counting starts in a fresh one.
        Thread.sleep(4100); // two periods: the next request opens a new one
        int passed = 0;
        int status = 200;
        for (int i = 0; i < 60 && status != 503; i++)
        {
            status = request("GET", "/files/readme.txt", null, null).getResponseCode();
            passed += (status == 200) ? 1 : 0;
        }
        assertEquals(503, status);
        // At least the limit of 20 must pass; below 40 allows a run that crosses into a second
        // period.
        assertTrue("limit 20 a period: " + passed, passed >= 20 && passed < 40);
        Thread.sleep(4100);
        assertEquals("the window has rolled over", 200, request("GET", "/files/readme.txt", null, null).getResponseCode());
    }

    @Test
    public void securityManagerRules() throws Exception
    {
        assertEquals("a blocked write", 403, request("POST", "/notes/a", "alice@example.com", "alicepw").getResponseCode());
        // A GET of the same path is not blocked and finds nothing, hence 404.
        assertEquals("reads of /notes/* aren't blocked", 404, request("GET", "/notes/a", null, null).getResponseCode());
        assertEquals("a blocked read", 403, request("GET", "/secret/a", "alice@example.com", "alicepw").getResponseCode());
        // Both versioned user paths need a login; with one, the request passes security and finds
        // no resource.
        assertEquals(401, request("GET", "/v1.0/users", null, null).getResponseCode());
        assertEquals(401, request("GET", "/v2.0/users", null, null).getResponseCode());
        assertEquals("logged in", 404, request("GET", "/v1.0/users", "alice@example.com", "alicepw").getResponseCode());
    }
}

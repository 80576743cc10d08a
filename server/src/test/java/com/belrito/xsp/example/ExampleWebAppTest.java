/*
 * Starts Catalina with the working directory as base and home, passing ports from freePort as
 * system properties. Before that it starts ApplicationServerStandIn and
 * WebAuthenticationServerStandIn on fixed local ports, and AgentStandIn when asked. Tests call the
 * /example context over HTTP with Basic, BroadWorksSSO or header credentials and check status
 * codes, WAS operations and the session cookie. Other tests look inside the running context
 * through Catalina's container tree. The package-visible helpers let ContainerStateTest reuse
 * startCatalina and freePort, and lay/removeLaid record files made at fixed paths so that only
 * those are removed.
 */
package com.belrito.xsp.example;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;

import org.apache.catalina.startup.Catalina;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.belrito.util.Base64;
import com.belrito.xsp.BwCommunicationMgr;
import com.belrito.xsp.BwRealm;
import com.belrito.xsp.performance.PerformanceManager;

import stubs.AgentStandIn;
import stubs.ApplicationServerStandIn;
import stubs.WebAuthenticationServerStandIn;

/**
 * The example web application in Tomcat, started by Catalina on server/ as the start does, with
 * the application server stand-in on the port of conf/BwCommunicationUtility.properties.
 */
public class ExampleWebAppTest
{
    /**
     * Set only when startWithStandIns asks for the agent, which is why stopping checks it for
     * null.
     */
    static AgentStandIn agent;
    private static ApplicationServerStandIn as;
    private static WebAuthenticationServerStandIn was;
    static Catalina catalina;
    private static int httpPort;
    private static int cometPort;

    /**
     * Everything lay() created, in creation order with each folder before its contents, so
     * removeLaid can undo it from the end.
     */
    private static final java.util.List<File> laid = new java.util.ArrayList<File>();

    /**
     * Lays a file at a fixed platform path, with the folders it needs, unless one is there.
     *
     * @return false when a file was there already
     */
    static boolean lay(File file, byte[] content) throws Exception
    {
        // An existing file is left untouched and not recorded, so removeLaid never deletes it.
        if (file.exists())
            return false;
        java.util.List<File> missing = new java.util.ArrayList<File>();
        // Climbs to the first existing ancestor, inserting each missing folder at the front so the
        // list runs from outermost to innermost.
        for (File dir = file.getParentFile(); !dir.exists(); dir = dir.getParentFile())
            missing.add(0, dir);
        for (File dir : missing)
            laid.add(dir);
        // For example, laying a/b/f.txt when only the working directory exists records a, then
        // a/b, then f.txt.
        file.getParentFile().mkdirs();
        java.nio.file.Files.write(file.toPath(), content);
        laid.add(file);
        return true;
    }

    /**
     * Removes what lay() laid, the files and then their folders.
     */
    static void removeLaid()
    {
        // Going backwards deletes each file before its folder and inner folders before outer ones,
        // so each folder is empty when it is deleted.
        for (int i = laid.size() - 1; i >= 0; i--)
            laid.remove(i).delete();
    }

    static int freePort() throws Exception
    {
        // Port 0 lets the system choose a port; the socket closes on return so the port can be
        // handed on.
        try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
        {
            return probe.getLocalPort();
        }
    }

    @BeforeClass
    public static void startTomcat() throws Exception
    {
        startWithStandIns(false);
    }

    /**
     * Starts the stand-ins the example's settings name (the management agent too when asked), then
     * Catalina.
     */
    static void startWithStandIns(boolean withAgent) throws Exception
    {
        // The AS and WAS listen on the fixed ports that the example's settings name, unlike
        // Catalina's ports, which are chosen free.
        if (withAgent)
        {
            agent = new AgentStandIn(new java.net.InetSocketAddress("127.0.0.1", AgentStandIn.PORT));
            agent.start();
        }
        as = new ApplicationServerStandIn("127.0.0.1", 2220, 2221);
        as.start();
        was = new WebAuthenticationServerStandIn("127.0.0.1", 2280);
        was.start();
        startCatalina();
    }

    /**
     * Starts Catalina on server/ as the start does, on free ports.
     */
    static void startCatalina() throws Exception
    {
        httpPort = freePort();
        String base = new File("").getAbsolutePath();
        // Base and home both point at the working directory, and every port property is set before
        // the Catalina object is made and started.
        System.setProperty("catalina.base", base);
        System.setProperty("catalina.home", base);
        System.setProperty("http.port", Integer.toString(httpPort));
        cometPort = freePort();
        System.setProperty("comet.port", Integer.toString(cometPort));
        System.setProperty("shutdown.port", Integer.toString(freePort()));
        System.setProperty("xml.port", Integer.toString(freePort()));
        catalina = new Catalina();
        catalina.start();
    }

    @AfterClass
    public static void stopTomcat() throws Exception
    {
        stopWithStandIns();
    }

    static void stopWithStandIns() throws Exception
    {
        catalina.stop();
        as.stop();
        was.stop();
        if (agent != null)
            agent.stop();
    }

    /**
     * A connection to a path of the example on the HTTP connector, not yet sent.
     */
    static HttpURLConnection open(String path) throws Exception
    {
        return (HttpURLConnection) new URL("http://127.0.0.1:" + httpPort + "/example" + path).openConnection();
    }

    static HttpURLConnection get(String path, String user, String password, String cookie) throws Exception
    {
        HttpURLConnection http = open(path);
        if (user != null)
            http.setRequestProperty("Authorization", "Basic " + Base64.encodeString(user + ":" + password));
        if (cookie != null)
            http.setRequestProperty("Cookie", cookie);
        // Reading the code sends the request now, so callers can read the status and headers
        // straight away.
        http.getResponseCode();
        return http;
    }

    static int status(String path, String user, String password) throws Exception
    {
        return get(path, user, password, null).getResponseCode();
    }

    @Test
    public void basicAuthenticationUnderTheConstraints() throws Exception
    {
        HttpURLConnection challenge = get("/secure/", null, null, null);
        // Without credentials the answer is 401 with the example realm's Basic challenge.
        assertEquals(401, challenge.getResponseCode());
        assertEquals("Basic realm=\"example\"", challenge.getHeaderField("WWW-Authenticate"));
        // A wrong password gets 401; a right password without the role gets 403 on /closed/ and
        // /admin/, while carol gets into /admin/.
        assertEquals(401, status("/secure/", "alice@example.com", "wrong"));
        assertEquals(403, status("/closed/", "alice@example.com", "alicepw"));
        assertEquals(403, status("/admin/", "alice@example.com", "alicepw"));
        assertEquals(200, status("/admin/", "carol@example.com", "carolpw"));
        assertEquals(200, status("/public/", null, null));

        HttpURLConnection garbage = open("/secure/");
        garbage.setRequestProperty("Authorization", "Basic !!not base64!!");
        assertEquals("credentials that aren't Base64 are refused", 401, garbage.getResponseCode());

        // Empties the operations the WAS has recorded, so the next checks see only this login's.
        while (was.awaitOperation(0) != null)
            ;
        HttpURLConnection login = get("/secure/", "alice@example.com", "alicepw", null);
        assertEquals(200, login.getResponseCode());
        // The WAS sees authenticate before login for the same user.
        assertEquals("checked by the WAS first", "authenticate alice@example.com 0", was.awaitOperation(1000));
        assertEquals("login alice@example.com 0", was.awaitOperation(1000));
        // Keeps only the name=value part of Set-Cookie; sent back without credentials it must
        // still get 200.
        String session = login.getHeaderField("Set-Cookie").split(";")[0];
        assertEquals("the principal is kept in the session", 200, get("/secure/", null, null, session).getResponseCode());
    }

    @Test
    public void ssoTokenSchemeLogsTheUserIn() throws Exception
    {
        // A real token is obtained from the manager against ApplicationServerStandIn, and that
        // manager is shut down before the token is used.
        BwCommunicationMgr mgr = BwCommunicationMgr.getInstance();
        mgr.initialize();
        String token = mgr.getAuthenticationToken(mgr.authenticateUser("alice@example.com", "alicepw"));
        mgr.shutdown();
        HttpURLConnection http = open("/secure/");
        http.setRequestProperty("Authorization", "BroadWorksSSO " + token);
        assertEquals(200, http.getResponseCode());
        http = open("/secure/");
        // A token Base64-encoded from arbitrary text must get 401.
        http.setRequestProperty("Authorization", "BroadWorksSSO " + Base64.encodeString("sso1_forged"));
        assertEquals(401, http.getResponseCode());
    }

    static org.apache.catalina.Context example()
    {
        // Walks from the server to service Catalina, its engine, host localhost and context
        // /example.
        return (org.apache.catalina.Context) catalina.getServer().findService("Catalina").getContainer()
            .findChild("localhost").findChild("/example");
    }

    /**
     * The communication manager the example keeps in its servlet context.
     */
    static BwCommunicationMgr manager()
    {
        return (BwCommunicationMgr) example().getServletContext().getAttribute(BwCommunicationMgr.BW_COMMUNICATION_MGR_KEY);
    }

    @Test
    public void propertiesFromTheEnvironmentEntries() throws Exception
    {
        org.apache.catalina.Context example = example();
        BwCommunicationMgr mgr = manager();
        ClassLoader own = Thread.currentThread().getContextClassLoader();
        // The example's class loader decides whose environment entries are read; the test thread's
        // own loader is restored in finally.
        Thread.currentThread().setContextClassLoader(example.getLoader().getClassLoader());
        try
        {
            assertEquals("the application's own first", "hello", mgr.getProperty("greeting"));
            assertEquals("operator@example.com", mgr.getProperty("operator"));
            assertEquals(null, mgr.getProperty("missing"));
        }
        finally
        {
            Thread.currentThread().setContextClassLoader(own);
        }
    }

    @Test
    public void constraintMatching() throws Exception
    {
        // /secure/open/ is open because its longer pattern beats /secure/.
        assertEquals("the longest pattern wins", 200, status("/secure/open/", null, null));
        assertEquals("an exact path", 401, status("/public/exact.html", null, null));
        // A ;jsessionid suffix still matches the exact-path constraint.
        assertEquals("a session id in the path", 401, status("/public/exact.html;jsessionid=0", null, null));
        assertEquals(200, status("/public/exact.html", "carol@example.com", "carolpw"));
        HttpURLConnection post = open("/public/");
        post.setRequestMethod("POST");
        // POST is constrained on /public/ while GET is not.
        assertEquals("a listed method", 401, post.getResponseCode());
        // Upper-case /SECURE/ matches neither a constraint nor a resource, so the answer is 404.
        assertEquals("paths are matched case by case", 404, status("/SECURE/", null, null));
    }

    @Test
    public void externalAgentHeadersNameTheUser() throws Exception
    {
        HttpURLConnection http = open("/admin/");
        // The user id and domain headers alone, with no Authorization header, name carol.
        http.setRequestProperty(BwRealm.USERID_HEADER, "carol");
        http.setRequestProperty(BwRealm.DOMAIN_HEADER, "example.com");
        assertEquals("carol's login type, looked up on the AS, opens /admin/", 200, http.getResponseCode());

        http = open("/admin/");
        http.setRequestProperty(BwRealm.USERID_HEADER, "bob@example.com");
        assertEquals(403, http.getResponseCode());
    }

    @Test
    public void cometServletBehindTheCometRealm() throws Exception
    {
        URL comet = new URL("http://127.0.0.1:" + cometPort + "/example/secure/comet");
        // The comet connector also answers 401 when no credentials are sent.
        assertEquals(401, ((HttpURLConnection) comet.openConnection()).getResponseCode());
        HttpURLConnection http = (HttpURLConnection) comet.openConnection();
        http.setRequestProperty("Authorization", "Basic " + Base64.encodeString("alice@example.com:alicepw"));
        assertEquals(200, http.getResponseCode());
        // The servlet writes the greeting with the user's name and closes the exchange, so the
        // whole body can be read.
        assertEquals("comet hello alice@example.com", new String(http.getInputStream().readAllBytes(), "UTF-8"));
    }

    @Test
    public void licenceFilterLetsRequestsThroughOffThePlatform() throws Exception
    {
        // /licensed/ answers 200 without any credentials.
        assertEquals(200, status("/licensed/", null, null));
    }

    @Test
    public void requestsAreCountedInTheHttpTables() throws Exception
    {
        // The GET row's index is looked up again after the request, because the row may only exist
        // once a GET has been counted.
        int index = PerformanceManager.getIndexValue("bwHttpOverallRequestsMethod", "GET");
        Object before = PerformanceManager.getStatistic("bwHttpOverallRequestsNbOfRequests", index);
        status("/public/", null, null);
        index = PerformanceManager.getIndexValue("bwHttpOverallRequestsMethod", "GET");
        long after = (Long) PerformanceManager.getStatistic("bwHttpOverallRequestsNbOfRequests", index);
        // The count grows by exactly one; with no row before, the first request makes it 1.
        assertEquals(before == null ? 1L : (Long) before + 1, after);
    }
}

package com.belrito.xsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.KeyStore;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.belrito.xsp.auth.WasUtility;
import com.belrito.xsp.platform.DefaultBwLogger;

import stubs.ApplicationServerStandIn;
import stubs.WebAuthenticationServerStandIn;

/**
 * Basic credentials checked by the web authentication server stand-in before the AS, over HTTP
 * and over HTTPS with the certificate fetched into the repository the auth classes name.
 */
public class WebAuthenticationServerTest
{
    /** The certificate repository of WASAuthenticationRequest and WASLoginRequest. */
    private static final File REPOSITORY = new File("/var/broadworks/certificates/netServerCACerts");
    private static final LaidFiles laid = new LaidFiles();
    private static final BwLogger logger = new DefaultBwLogger(BwLogger.Severity.ERROR);
    private static WebAuthenticationServerStandIn was;
    private static String httpUrl;
    private static String httpsUrl;

    @BeforeClass
    public static void start() throws Exception
    {
        BwCommunicationMgrTest.ocipPort = BwCommunicationMgrTest.freePort();
        BwCommunicationMgrTest.ocicPort = BwCommunicationMgrTest.freePort();
        BwCommunicationMgrTest.as = new ApplicationServerStandIn("127.0.0.1", BwCommunicationMgrTest.ocipPort,
            BwCommunicationMgrTest.ocicPort);
        BwCommunicationMgrTest.as.start();
        int port = BwCommunicationMgrTest.freePort();
        int securePort = BwCommunicationMgrTest.freePort();
        // The HTTPS keystore sits in a temporary directory through its own LaidFiles, not laid, so
        // stop does not remove it.
        File keystore = new LaidFiles().keystore(new File(Files.createTempDirectory("was").toFile(), "was.jks"), "changeit");
        was = new WebAuthenticationServerStandIn("127.0.0.1", port);
        was.listenSecure(securePort, keystore.getPath(), "changeit".toCharArray());
        was.start();
        httpUrl = "http://127.0.0.1:" + port + WebAuthenticationServerStandIn.PATH;
        httpsUrl = "https://127.0.0.1:" + securePort + WebAuthenticationServerStandIn.PATH;
    }

    @AfterClass
    public static void stop() throws Exception
    {
        was.stop();
        BwCommunicationMgrTest.as.stop();
        laid.remove();
    }

    private static BwCommunicationMgr manager(String wasUrl)
    {
        BwCommunicationMgr mgr = BwCommunicationMgrTest.manager("127.0.0.1", null);
        mgr.setConfiguration(Configuration.CONFIG_PARAM_EXTAUTH_WAS_ENABLE, "true");
        mgr.setConfiguration(Configuration.CONFIG_PARAM_EXTAUTH_WAS_URL, wasUrl);
        mgr.setConfiguration(Configuration.CONFIG_PARAM_EXTAUTH_WAS_TIMEOUT, "3");
        mgr.initialize();
        return mgr;
    }

    @Test
    public void wasLoginThenTheUserIsLookedUpOnTheAs() throws Exception
    {
        BwCommunicationMgr mgr = manager(httpUrl);
        BwPrincipal bob = mgr.authenticateUser("bob@example.com", "bobpw");
        // A successful sign-in shows up on the WAS as an authenticate record and then a login
        // record, both ending in 0.
        assertEquals("authenticate bob@example.com 0", was.awaitOperation(1000));
        assertEquals("login bob@example.com 0", was.awaitOperation(1000));
        assertEquals("Group", bob.getUserProperty("loginType"));
        // The wrong password still passes the authenticate step (0) and fails at login (2), and
        // the manager then answers null.
        assertNull("the WAS refuses, no fallback", mgr.authenticateUser("bob@example.com", "wrong"));
        assertEquals("authenticate bob@example.com 0", was.awaitOperation(1000));
        assertEquals("login bob@example.com 2", was.awaitOperation(1000));
        mgr.shutdown();
    }

    @Test
    public void wasAnswersAndFailures() throws Exception
    {
        // An unknown user stops at the authenticate step, which records 1, and the result maps to
        // USER_UNKNOWN.
        assertEquals(WasUtility.code.USER_UNKNOWN,
            new WasUtility(httpUrl, 3000, true).authenticateAndLoginUser("nobody@example.com", "x", logger));
        assertEquals("authenticate nobody@example.com 1", was.awaitOperation(1000));
        assertEquals("an HTTP error", WasUtility.code.SYSTEM_ERROR,
            new WasUtility(httpUrl + "/missing", 3000, false).authenticateAndLoginUser("alice@example.com", "alicepw", logger));
        // freePort yields a port with no listener, so a connection to it fails. Both this and the
        // missing path come back as SYSTEM_ERROR.
        String down = "http://127.0.0.1:" + BwCommunicationMgrTest.freePort() + "/was";
        assertEquals("the WAS is down", WasUtility.code.SYSTEM_ERROR,
            new WasUtility(down, 3000, false).authenticateAndLoginUser("alice@example.com", "alicepw", logger));

        BwCommunicationMgr mgr = manager(down);
        assertNotNull("the AS authenticates when the WAS is down", mgr.authenticateUser("alice@example.com", "alicepw"));
        mgr.shutdown();
    }

    @Test
    public void httpsCertificateFetchedIntoTheRepository() throws Exception
    {
        if (REPOSITORY.exists())
            return; // a repository of the platform's own is left as it is
        // folderFor makes and records the folders above the repository. Putting a plain file in
        // place of the parent folder makes the repository unwritable, so fetching the certificate
        // fails.
        File blocker = laid.folderFor(REPOSITORY).getParentFile();
        blocker.delete();
        assertTrue(blocker.createNewFile());
        assertEquals("the repository can't be written", WasUtility.code.SYSTEM_ERROR,
            new WasUtility(httpsUrl, 3000, false).authenticateAndLoginUser("alice@example.com", "alicepw", logger));
        // The parent becomes a folder again and is still recorded in laid. The second attempt can
        // then write the repository, and stop removes it.
        blocker.delete();
        blocker.mkdir();

        BwCommunicationMgr mgr = manager(httpsUrl);
        assertNotNull(mgr.authenticateUser("alice@example.com", "alicepw"));
        // Drains the records this login left, so the queue of the shared was starts empty for the
        // next test; awaitOperation(0) gives null once nothing is left.
        while (was.awaitOperation(0) != null)
            ;
        KeyStore repository = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(REPOSITORY))
        {
            // KeyStore.load with a null password skips the integrity check, which is enough to
            // count the entries; exactly one means the fetched certificate was stored.
            repository.load(in, null);
        }
        assertEquals(1, repository.size());
        mgr.shutdown();
    }
}

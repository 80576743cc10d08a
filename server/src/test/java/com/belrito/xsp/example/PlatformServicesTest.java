package com.belrito.xsp.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;

import org.apache.catalina.Context;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.belrito.xsp.BwCommunicationMgr;
import com.belrito.xsp.cache.BwCacheMgr;


/**
 * The disk cache, jar signing and the patch-first class loader, through the managers of the
 * running example applications. The platform's files are laid at the paths the code names; the
 * platform's patch list puts this JVM on the platform, so the cache alarm reaches the agent.
 */
public class PlatformServicesTest
{
    private static final File CACHE_ROOT = new File("/var/broadworks/webapps/cache");
    private static File tmp;
    /**
     * The top-most folder on the way to CACHE_ROOT that did not exist before start; only that tree
     * is deleted at teardown. It stays null if CACHE_ROOT already existed.
     */
    private static File cacheRootLaid;

    /**
     * A jar of the given entries (name, text pairs), with the manifest's Class-Path if given.
     */
    static byte[] jar(String classPath, String... entries) throws Exception
    {
        // The entries alternate name and text, so jar(null, "a.txt", "x") holds a single entry,
        // a.txt, containing x. An odd count fails on entries[i + 1].
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        if (classPath != null)
            manifest.getMainAttributes().put(Attributes.Name.CLASS_PATH, classPath);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (JarOutputStream out = new JarOutputStream(bytes, manifest))
        {
            for (int i = 0; i < entries.length; i += 2)
            {
                out.putNextEntry(new ZipEntry(entries[i]));
                out.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return bytes.toByteArray();
    }

    private static void keystore(String path, String alias, String password, String name) throws Exception
    {
        File made = new File(tmp, alias + ".p12");
        // Runs keytool from the running JDK. It writes <alias>.p12 into the temporary folder with
        // an RSA key valid for two days and uses one password for both the store and the key.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", alias,
            "-keyalg", "RSA", "-dname", "CN=" + name, "-validity", "2", "-keystore", made.getPath(), "-storepass", password,
            "-keypass", password).redirectErrorStream(true).start();
        // Drains keytool's output before waiting, so a full pipe cannot stall it.
        keytool.getInputStream().readAllBytes();
        assertEquals(0, keytool.waitFor());
        ExampleWebAppTest.lay(new File(path), Files.readAllBytes(made.toPath()));
    }

    @BeforeClass
    public static void start() throws Exception
    {
        tmp = Files.createTempDirectory("platform").toFile();
        // the patch jars: the application's own list (bwpatch.jar in its folder) and the platform's
        File appPatch = new File(tmp, "app-patch.jar");
        Files.write(appPatch.toPath(), jar(null, "patched.txt", "from the application's patch jar"));
        File platformPatch = new File(tmp, "platform-patch.jar");
        Files.write(platformPatch.toPath(), jar(null, "platform-patched.txt", "from the platform's patch jar"));
        // The application's bwpatch.jar has no entries of its own, only a Class-Path naming the
        // application patch jar. It is written into the webapp folder directly, not laid, so
        // teardown deletes it separately.
        Files.write(new File("webapps/xspapp/bwpatch.jar").toPath(), jar("file: " + appPatch.getPath()));
        ExampleWebAppTest.lay(new File("/usr/local/broadworks/bw_base/bwpatch.jar"), jar("file: " + platformPatch.getPath()));
        // the keystores of BwSignedJarMgr: the platform's, and the example's own (custom signature marker)
        keystore("/var/broadworks/ssl/keystore/belrito.ks", "belrito", "<default-keystore-password>", "platform");
        keystore("/var/broadworks/ssl/keystore/example_1.0.ks", "webappexample_1.0", "<webapp-keystore-password>", "example");
        ExampleWebAppTest.lay(new File("/usr/local/broadworks/webapps/active/example/jarsToBeSigned/.customSignature"), new byte[0]);
        // Walks up from CACHE_ROOT while each folder is missing. If /var/broadworks exists but its
        // webapps folder does not, the walk ends at /var/broadworks/webapps.
        for (File dir = CACHE_ROOT; !dir.exists(); dir = dir.getParentFile())
            cacheRootLaid = dir; // the top-most folder the cache will make

        ExampleWebAppTest.startWithStandIns(true);
    }

    @AfterClass
    public static void stop() throws Exception
    {
        ExampleWebAppTest.stopWithStandIns();
        new File("webapps/xspapp/bwpatch.jar").delete();
        if (cacheRootLaid != null && cacheRootLaid.exists())
        {
            try (java.util.stream.Stream<java.nio.file.Path> paths = Files.walk(cacheRootLaid.toPath()))
            {
                // Reverse order deletes children before their parents, so each folder is empty
                // when it is deleted.
                paths.sorted(java.util.Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
            }
        }
        ExampleWebAppTest.removeLaid();
    }

    private static Context context(String path)
    {
        // The context is found under the Catalina service and the localhost host by its path, such
        // as /xspapp.
        return (Context) ExampleWebAppTest.catalina.getServer().findService("Catalina").getContainer()
            .findChild("localhost").findChild(path);
    }

    private static BwCommunicationMgr manager(String path)
    {
        // Each application's manager is held as a servlet context attribute.
        return (BwCommunicationMgr) context(path).getServletContext().getAttribute(BwCommunicationMgr.BW_COMMUNICATION_MGR_KEY);
    }

    private static String read(BwCacheMgr.BwElement element)
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        assertTrue(element.read(out));
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static InputStream text(String text)
    {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }

    private static String ask(String request) throws Exception
    {
        assertEquals(1, ExampleWebAppTest.agent.request(request));
        String answer = ExampleWebAppTest.agent.awaitMessage("StatResponse", 5000);
        assertNotNull(request, answer);
        return answer;
    }

    @Test
    public void diskCacheOfAWebApplication() throws Exception
    {
        BwCacheMgr cache = manager("/xspapp").getCache("pages", new BwCacheMgr.BwCacheConfig("pages"));
        assertTrue(cache.update("home", text("the home page")));
        assertEquals("the home page", read(cache.fetch("home")));
        assertTrue(new File(CACHE_ROOT, "xspapp/pages/bucket1/1.bin").exists());
        assertNull(cache.fetch("nowhere"));
        assertTrue(cache.update("about", text("about us")));
        cache.evict("home");
        assertNull(cache.fetch("home"));
        cache.evictAll();
        assertEquals(0, cache.getNumberElements());

        // By this point fetch has made 1 hit (home) and 2 misses (nowhere, and home after its
        // eviction). There have been 2 evictions: evict removed home and evictAll removed about.
        // kept then leaves 1 entry of 10 bytes, which the queries below check.
        cache.update("kept", text("0123456789"));
        // firstIndexQuery answers with the row index of the statistics table. The regex keeps only
        // the digits of its value.
        String index = ask("firstIndexQuery bwCacheHits").replaceAll("(?s).*<value>(\\d+)</value>.*", "$1");
        assertTrue(ask("tableQuery bwCacheHits " + index).contains("<value>1</value>"));
        assertTrue(ask("tableQuery bwCacheMisses " + index).contains("<value>2</value>"));
        assertTrue(ask("tableQuery bwCacheEvictions " + index).contains("<value>2</value>"));
        assertTrue(ask("tableQuery bwCacheEntries " + index).contains("<value>1</value>"));
        assertTrue(ask("tableQuery bwCacheBytes " + index).contains("<value>10</value>"));

        // a cache whose folder can't be made: the write fails and the disk alarm goes to the agent
        ExampleWebAppTest.lay(new File(CACHE_ROOT, "xspapp/blocked"), new byte[0]);
        BwCacheMgr blocked = manager("/xspapp").getCache("blocked", new BwCacheMgr.BwCacheConfig("blocked"));
        assertFalse(blocked.update("any", text("x")));
        String alarm = ExampleWebAppTest.agent.awaitMessage("SendAlarm", 5000);
        assertNotNull(alarm);
        assertTrue(alarm, alarm.contains("bwDiskCacheLimitReached") && alarm.contains("xspapp"));
    }

    @Test
    public void cacheLimits() throws Exception
    {
        // As the asserts show, entries live 500 ms and the cache holds at most 3 of them, with no
        // limit on bytes.
        BwCacheMgr cache = manager("/xspapp").getCache("limits", new BwCacheMgr.BwCacheConfig("limits", 500, 3, Long.MAX_VALUE));
        for (String key : new String[] { "a", "b", "c", "d" })
            cache.update(key, text(key));
        assertNull("past the entry limit the eldest goes", cache.fetch("a"));
        assertEquals("d", read(cache.fetch("d")));
        Thread.sleep(600);
        assertNull("past its time to live", cache.fetch("d"));

        BwCacheMgr bytes = manager("/xspapp").getCache("bytes", new BwCacheMgr.BwCacheConfig("bytes", Long.MAX_VALUE, 100, 25));
        for (String key : new String[] { "a", "b", "c" })
            bytes.update(key, text("0123456789"));
        // The limit is checked before each entry is added. Three 10-byte entries reach 30 bytes
        // with no eviction; adding d finds 30 over the limit of 25, drops a (leaving 20), then
        // stores d (back to 30).
        assertEquals("the limit is enforced as an entry is added", 30, bytes.getNumberBytes());
        bytes.update("d", text("0123456789"));
        assertNull("past the byte limit the eldest goes", bytes.fetch("a"));
        assertEquals("b", "0123456789", read(bytes.fetch("b")));

        BwCacheMgr many = manager("/xspapp").getCache("many", new BwCacheMgr.BwCacheConfig("many"));
        // 5001 entries fill bucket1 with 5000 files and put the last one in bucket2.
        for (int i = 0; i < 5001; i++)
            many.update("k" + i, text("v"));
        assertEquals("5000 files a bucket", 5000, new File(CACHE_ROOT, "xspapp/many/bucket1").list().length);
        assertEquals(1, new File(CACHE_ROOT, "xspapp/many/bucket2").list().length);
    }

    /**
     * Signs a small jar with the manager of a web application, its thread's class loader being
     * the application's, and returns what the JDK's jarsigner says of the signed jar.
     */
    private static String signAndVerify(String path) throws Exception
    {
        ByteArrayOutputStream signed = new ByteArrayOutputStream();
        ClassLoader own = Thread.currentThread().getContextClassLoader();
        // The application's loader becomes the context loader while the manager signs, and the
        // finally block restores the test's loader. The asserts below show that the key chosen
        // differs from one application to the other.
        Thread.currentThread().setContextClassLoader(context(path).getLoader().getClassLoader());
        try
        {
            assertTrue(manager(path).getSignedJarMgr().sign("plugin.jar",
                new ByteArrayInputStream(jar(null, "a/Plugin.txt", "plugin")), signed));
        }
        finally
        {
            Thread.currentThread().setContextClassLoader(own);
        }
        // nanoTime gives each call its own file name.
        File jar = new File(tmp, "signed" + System.nanoTime() + ".jar");
        Files.write(jar.toPath(), signed.toByteArray());
        // With -verbose and -certs, jarsigner prints the signer's certificate subject, which lets
        // callers check the CN.
        Process jarsigner = new ProcessBuilder(System.getProperty("java.home") + "/bin/jarsigner", "-verify", "-verbose", "-certs",
            jar.getPath()).redirectErrorStream(true).start();
        String said = new String(jarsigner.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(said, 0, jarsigner.waitFor());
        assertTrue(said, said.contains("jar verified"));
        return said;
    }

    @Test
    public void jarsSignedWithThePlatformsOrTheApplicationsKey() throws Exception
    {
        assertTrue("no marker: the platform's keystore", signAndVerify("/xspapp").contains("CN=platform"));
        assertTrue("the custom-signature marker: the application's own", signAndVerify("/example").contains("CN=example"));
    }

    @Test
    public void patchJarsComeFirst() throws Exception
    {
        ClassLoader loader = context("/xspapp").getLoader().getClassLoader();
        // The context's loader is the patch-first BWCustomWebAppClassLoader.
        assertEquals("org.apache.catalina.loader.BWCustomWebAppClassLoader", loader.getClass().getName());
        try (InputStream in = loader.getResourceAsStream("patched.txt"))
        {
            assertEquals("from the application's patch jar", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        try (InputStream in = loader.getResourceAsStream("platform-patched.txt"))
        {
            assertEquals("from the platform's patch jar", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        try (InputStream in = loader.getResourceAsStream("unpatched.txt"))
        {
            // unpatched.txt is in neither patch jar, so it comes from the application's own
            // resources, trailing newline included.
            assertEquals("the application's own copy\n", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}

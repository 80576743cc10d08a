/*
 * Configures XSPAppLogger through proxy objects whose configuration holds only the bwLogger.webapp
 * settings. It then logs from a named thread, logs a message below the level, and logs 150 lines
 * of 1000 characters. The engine thread writes asynchronously, so the test polls for the second
 * file before reading the files. It checks that the caller's thread name is written rather than
 * the writer's, that FINE is dropped at INFO, and that rotating at 100 KB leaves exactly two
 * numbered files.
 */
package com.belrito.xsp.app.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import org.junit.Test;

import com.belrito.xsp.app.base.IXSPAppConfiguration;
import com.belrito.xsp.app.base.IXSPAppContext;

/**
 * The application log: XSPAppLogger's messages written by XSPAppLogEngine's thread, in
 * XSPAppLogFormatter's lines, to files that rotate at the configured size.
 */
public class XSPAppLoggerTest
{
    /**
     * An application context whose resource configuration holds the given settings.
     */
    private static IXSPAppContext context(Map<String, String> settings)
    {
        // getConfiguration is answered from the map, giving null for absent keys; every other
        // method returns null.
        IXSPAppConfiguration configuration = (IXSPAppConfiguration) Proxy.newProxyInstance(
            IXSPAppConfiguration.class.getClassLoader(), new Class<?>[] { IXSPAppConfiguration.class },
            (proxy, method, args) -> method.getName().equals("getConfiguration") ? settings.get(args[0]) : null);
        // The configuration is reachable only through getResourceConfiguration; every other call
        // on the context returns null.
        return (IXSPAppContext) Proxy.newProxyInstance(IXSPAppContext.class.getClassLoader(),
            new Class<?>[] { IXSPAppContext.class },
            (proxy, method, args) -> method.getName().equals("getResourceConfiguration") ? configuration : null);
    }

    @Test
    public void applicationLogWrittenAndRotated() throws Exception
    {
        File dir = Files.createTempDirectory("applog").toFile();
        Map<String, String> settings = new HashMap<String, String>();
        settings.put("bwLogger.webapp.level", "INFO");
        settings.put("bwLogger.webapp.directory", dir.getPath());
        settings.put("bwLogger.webapp.logFileName", "app");
        settings.put("bwLogger.webapp.maxFileSizeInKB", "100");
        settings.put("bwLogger.webapp.maxNumberOfFiles", "10");
        XSPAppLogger logger = XSPAppLogger.getInstance();
        logger.initialize(context(settings));

        // The thread named caller-7 is joined before more logging, so its line must name caller-7
        // even though another thread writes it.
        Thread caller = new Thread(() -> logger.log(Level.INFO, "an application event"), "caller-7");
        caller.start();
        caller.join();
        // FINE is below the configured INFO level, so it must appear in neither file.
        logger.log(Level.FINE, "below the level");
        char[] filler = new char[1000];
        java.util.Arrays.fill(filler, 'x');
        // 150 lines of about 1000 characters come to about 150 KB, which passes the 100 KB limit
        // once and so makes two files.
        for (int i = 0; i < 150; i++)
            logger.log(Level.WARNING, new String(filler));
        File first = new File(dir, "app0.txt");
        File second = new File(dir, "app1.txt");
        // Waits up to 50 times 100 ms for the second file, because the engine's own thread does
        // the writing.
        for (int i = 0; i < 50 && !second.exists(); i++)
            Thread.sleep(100);
        assertTrue("rotated past 100 KB", second.exists());
        // Both files are read, so the check holds whichever file the INFO line landed in.
        String log = new String(Files.readAllBytes(second.toPath()), StandardCharsets.UTF_8)
            + new String(Files.readAllBytes(first.toPath()), StandardCharsets.UTF_8);
        assertTrue(log, log.matches("(?s).*\\| INFO \\| caller-7 \\| an application event.*"));
        assertFalse(log.contains("below the level"));
        // Exactly two numbered files, so the log rotated no further than once.
        assertEquals(2, dir.list((folder, name) -> name.matches("app\\d+\\.txt")).length);
    }
}

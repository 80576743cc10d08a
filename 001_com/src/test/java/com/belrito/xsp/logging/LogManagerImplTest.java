/*
 * Lays the logging schema at LoggingConfigLoader.SCHEMA_PATH when it is missing, writes
 * configurations into a temporary directory, and builds LogManagerImpl instances from them for the
 * "/app" context. config writes the XML, and logFiles lists the File channel's output folder.
 * awaitLog polls those files until a text appears, because entries are checked only after polling,
 * not right after the call. The tests cover filtering by severity and by category with thread
 * names, rotation by size, reloading an edited file, and a configuration the schema refuses.
 */
package com.belrito.xsp.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.StandardCopyOption;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.belrito.xsp.LaidFiles;
import com.belrito.xsp.logging.configloader.LoggingConfigLoader;

/**
 * The channel log manager of a web application, from a configuration validated against the
 * shipped schema, laid at the path LoggingConfigLoader reads.
 */
public class LogManagerImplTest
{
    private static final LaidFiles laid = new LaidFiles();
    private static File dir;

    @BeforeClass
    public static void laySchema() throws Exception
    {
        // A schema already at this path is left alone. Only a copy made here from the class
        // resource is recorded in laid and removed after the tests.
        File schema = new File(LoggingConfigLoader.SCHEMA_PATH);
        if (!schema.exists())
        {
            try (InputStream in = LoggingConfigLoader.class.getResourceAsStream("bwLogConfig.xsd"))
            {
                Files.copy(in, laid.folderFor(schema).toPath());
            }
        }
        // All tests share this directory, and each uses its own configuration name, so their log
        // folders stay apart.
        dir = Files.createTempDirectory("logs").toFile();
    }

    @AfterClass
    public static void remove()
    {
        laid.remove();
    }

    /**
     * Writes a configuration: the app channel at the given severity, the audit channel for user
     * alice only, the File channel to dir/files (1 MB, 2 files).
     */
    private static File config(String name, String appSeverity, String generalExtra) throws Exception
    {
        // Writing the same name again overwrites the file, which the test of an edited
        // configuration depends on.
        File file = new File(dir, name);
        // generalExtra goes just before showThreadName, and an empty string leaves out
        // defaultSeverity, which the invalid-configuration test depends on.
        Files.write(file.toPath(), ("<loggingConfig xmlns=\"http://schema.belrito.com/broadworksConfig\""
            + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"><generalSettings><enabled>true</enabled>"
            + generalExtra + "<showThreadName>true</showThreadName></generalSettings><inputChannels>"
            + "<entry><name>app</name><enabled>true</enabled><severity>" + appSeverity + "</severity></entry>"
            + "<entry><name>audit</name><enabled>true</enabled><categories><entry><name>user</name><includes>"
            + "<entry><value>alice</value></entry></includes></entry></categories></entry></inputChannels><outputChannels>"
            + "<entry xsi:type=\"StdoutOutputChannel\"><name>Stdout</name><enabled>true</enabled></entry>"
            + "<entry xsi:type=\"FileOutputChannel\"><name>File</name><enabled>true</enabled><dir>" + dir + "/" + name
            + "-files</dir><filePrefix>app-</filePrefix><fileSizeMegs>1</fileSizeMegs><numberOfFiles>2</numberOfFiles></entry>"
            + "</outputChannels></loggingConfig>").getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private static File[] logFiles(String name)
    {
        // listFiles gives null while the folder doesn't exist yet, for example before anything was
        // written, and that case becomes an empty array.
        File[] files = new File(dir, name + "-files/app").listFiles();
        return (files == null) ? new File[0] : files;
    }

    /**
     * Waits until the log files of a configuration hold the text.
     */
    private static String awaitLog(String name, String text) throws Exception
    {
        String all = "";
        // The loop makes at most 100 polls of 100 ms, about 10 s. It returns whatever was read
        // even if the text never appeared, so the caller's assert fails and shows that text.
        for (int i = 0; i < 100 && !all.contains(text); i++)
        {
            Thread.sleep(100);
            // Each poll rereads every file from scratch, because a rotation may have moved text
            // between files since the last poll.
            all = "";
            for (File file : logFiles(name))
            {
                try
                {
                    all += new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
                }
                catch (NoSuchFileException rotatedAway)
                {
                    // deleted by a rotation since the listing: the next poll lists the files again
                }
            }
        }
        return all;
    }

    @Test
    public void channelsLogToRotatingFiles() throws Exception
    {
        LogManagerImpl manager = new LogManagerImpl(config("a.xml", "Info", "<defaultSeverity>Info</defaultSeverity>").getPath(), "/app");
        assertTrue(manager.isEnabled());
        InputChannel app = manager.getInputChannel("app");
        InputChannel audit = manager.getInputChannel("audit");
        // The entry is logged from a thread named worker-1 so the check can find that name, with
        // showThreadName on.
        Thread worker = new Thread(() -> app.info("hello from the worker"), "worker-1");
        worker.start();
        worker.join();
        app.devDebug("below the channel's severity");
        // The audit channel includes only the category value alice, so of these three entries only
        // the first should reach the log.
        audit.info("alice's action", "alice");
        audit.info("bob's action", "bob");
        audit.info("an action of nobody's", "nobody");
        String log = awaitLog("a.xml", "alice's action");
        assertTrue(log, log.contains("hello from the worker") && log.contains("worker-1") && log.contains("Info"));
        assertFalse(log.contains("below the channel's severity"));
        assertFalse("other category values", log.contains("bob's action") || log.contains("nobody's"));

        // Each round writes 1100 lines of 1000 characters, about 1.1 MB, which exceeds the 1 MB
        // file size and forces at least one rotation per round.
        char[] line = new char[1000];
        java.util.Arrays.fill(line, 'x');
        for (int round = 0; round < 4; round++)
        {
            for (int i = 0; i < 1100; i++)
                app.info(new String(line));
            app.info("round " + round);
            awaitLog("a.xml", "round " + round);
            Thread.sleep(1100); // a new file's name has the second it was opened
        }
        // After four rounds the count is 3: the two configured files plus the active one.
        assertEquals("the configured number of files and the current one", 3, logFiles("a.xml").length);
        manager.shutdown();
    }

    @Test
    public void editedConfigurationReadWhileRunning() throws Exception
    {
        File config = config("b.xml", "Warn", "<defaultSeverity>Info</defaultSeverity>");
        LogManagerImpl manager = new LogManagerImpl(config.getPath(), "/app");
        InputChannel app = manager.getInputChannel("app");
        // (short) 2 is not active at Warn. After the edit, the loop below waits for it to become
        // active.
        assertFalse(app.isActive((short) 2));
        long before = config.lastModified();
        // Moving the modification time 2000 ms past the first write keeps the two timestamps
        // different, even when both writes fall in the same second.
        config("b.xml", "Info", "<defaultSeverity>Info</defaultSeverity>").setLastModified(before + 2000);
        // Allows up to 80 polls of 100 ms for the running manager to reload the file.
        for (int i = 0; i < 80 && !app.isActive((short) 2); i++)
            Thread.sleep(100);
        app.info("after the edit");
        assertTrue(awaitLog("b.xml", "after the edit").contains("after the edit"));
        manager.shutdown();
    }

    @Test
    public void invalidConfigurationEnablesNothing() throws Exception
    {
        LogManagerImpl manager = new LogManagerImpl(config("c.xml", "Info", "").getPath(), "/app");
        assertFalse("no defaultSeverity: the schema refuses it", manager.isEnabled());
        assertFalse(manager.getInputChannel("app").isEnabled());
        assertFalse("outside a web application the default manager answers", LogManager.getLogManager().isEnabled());
        manager.shutdown();
    }
}

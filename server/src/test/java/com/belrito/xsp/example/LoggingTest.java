package com.belrito.xsp.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.belrito.util.Base64;
import com.belrito.xsp.app.logging.XSPAppChannelLogger;
import com.belrito.xsp.logging.InputChannel;
import com.belrito.xsp.logging.LogManager;
import com.belrito.xsp.logging.LoggingInitializer;
import com.belrito.xsp.logging.configloader.LoggingConfigLoader;
import com.belrito.xsp.smap.SmapAlarmMessage;
import com.belrito.xsp.smap.SmapMessage;


/**
 * The example's channel log manager in Tomcat: its log configuration (the one it ships, with its
 * files in a folder of the test's own and a small queue) and the schema, laid where the code reads
 * them. The schema's folder puts the example on the platform, so the manager's queue alarm goes to
 * the agent stand-in.
 */
public class LoggingTest
{
    /**
     * The temporary folder that replaces /var/broadworks/logs/webapps in the laid configuration.
     */
    private static File logs;

    @BeforeClass
    public static void start() throws Exception
    {
        // The schema is looked up next to LoggingConfigLoader's class. If it is not there the
        // stream is null and readAllBytes throws.
        try (InputStream schema = LoggingConfigLoader.class.getResourceAsStream("bwLogConfig.xsd"))
        {
            ExampleWebAppTest.lay(new File(LoggingConfigLoader.SCHEMA_PATH), schema.readAllBytes());
        }
        logs = Files.createTempDirectory("logs").toFile();
        // Both replaces need the exact text of the shipped file. If that text differs, nothing is
        // replaced: the logs keep their shipped folder and the queue stays at 10000.
        String config = new String(Files.readAllBytes(new File("webapps/example/WEB-INF/logConfig.xml").toPath()),
            StandardCharsets.UTF_8).replace("/var/broadworks/logs/webapps", logs.getPath())
            .replace("<maxQueueSize>10000</maxQueueSize>", "<maxQueueSize>50</maxQueueSize>");
        // Laid under the example_1.0 folder of LOG_CONFIG_PATH_BASE.
        ExampleWebAppTest.lay(new File(LoggingInitializer.LOG_CONFIG_PATH_BASE + "example_1.0/logConfig.xml"),
            config.getBytes(StandardCharsets.UTF_8));
        ExampleWebAppTest.startWithStandIns(true);
    }

    @AfterClass
    public static void stop() throws Exception
    {
        ExampleWebAppTest.stopWithStandIns();
        ExampleWebAppTest.removeLaid();
    }

    /**
     * Waits until the example's log files hold the text.
     */
    private static String awaitLog(String text) throws Exception
    {
        String all = "";
        // Rereads and joins every file on each of up to 50 polls, 100 ms apart. A missing folder
        // reads as empty. The last text read is returned even if it lacks the search text, so the
        // caller's assert can show it.
        for (int i = 0; i < 50 && !all.contains(text); i++)
        {
            Thread.sleep(100);
            all = "";
            File[] files = new File(logs, "example").listFiles();
            for (File file : (files == null) ? new File[0] : files)
                all += new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        }
        return all;
    }

    @Test
    public void requestsLoggedThroughTheExampleChannel() throws Exception
    {
        HttpURLConnection http = (HttpURLConnection) new URL("http://127.0.0.1:" + System.getProperty("comet.port")
            + "/example/secure/comet").openConnection();
        http.setRequestProperty("Authorization", "Basic " + Base64.encodeString("alice@example.com:alicepw"));
        assertEquals(200, http.getResponseCode());
        String log = awaitLog("comet hello alice@example.com");
        assertTrue(log, java.util.regex.Pattern.compile("\\| Info +\\| example \\| http-127\\.0\\.0\\.1-\\d+-\\S+\\s+comet hello alice")
            .matcher(log).find());
    }

    @Test
    public void applicationFrameworkLogsThroughTheChannels() throws Exception
    {
        ClassLoader own = Thread.currentThread().getContextClassLoader();
        // The call runs with the example's class loader as the context loader, as it would inside
        // that application. The finally block restores the test's loader even if the call throws.
        Thread.currentThread().setContextClassLoader(ExampleWebAppTest.example().getLoader().getClassLoader());
        try
        {
            XSPAppChannelLogger.getInstance().logInfo("example", "from the application framework");
        }
        finally
        {
            Thread.currentThread().setContextClassLoader(own);
        }
        assertTrue(awaitLog("from the application framework").contains("from the application framework"));
    }

    @Test
    public void platformMessagesReachTheCommunicationManagerChannel() throws Exception
    {
        // The communication manager logs this while starting, so the test only has to wait for it.
        assertTrue(awaitLog("BwCommunicationMgr -- Initializing").contains("| BWCommunicationManager |"));
    }

    @Test
    public void fullQueueRaisesAndDrainedQueueClearsTheAlarm() throws Exception
    {
        ClassLoader own = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(ExampleWebAppTest.example().getLoader().getClassLoader());
        try
        {
            InputChannel example = LogManager.getLogManager().getInputChannel("example");
            // 20000 messages against the queue of 50 set at start-up fill the queue, which raises
            // the alarm. Once the queue drains, a second alarm clears it.
            for (int i = 0; i < 20000; i++)
                example.info("flood " + i);
        }
        finally
        {
            Thread.currentThread().setContextClassLoader(own);
        }
        String raised = ExampleWebAppTest.agent.awaitMessage("SendAlarm", 10000);
        assertNotNull(raised);
        assertTrue(raised, raised.contains("bwLogQueueSizeLimitReached"));
        assertEquals("On", ((SmapAlarmMessage) SmapMessage.decode(raised)).decode().getState().getLabel());
        // The next SendAlarm after the raise must carry the Off state.
        String cleared = ExampleWebAppTest.agent.awaitMessage("SendAlarm", 10000);
        assertNotNull(cleared);
        assertEquals("Off", ((SmapAlarmMessage) SmapMessage.decode(cleared)).decode().getState().getLabel());
    }
}

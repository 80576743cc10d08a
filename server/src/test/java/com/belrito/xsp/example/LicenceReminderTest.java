package com.belrito.xsp.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimerTask;

import org.apache.catalina.Lifecycle;
import org.apache.catalina.LifecycleEvent;
import org.apache.catalina.LifecycleListener;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.belrito.xsp.platform.LicensingListener;

import stubs.AgentStandIn;

/**
 * LicensingListener (server.xml): a reminder to the management agent that the licence file
 * expires. The file laid holds only an expiry date, never a licence the licence filter accepts.
 */
public class LicenceReminderTest
{
    private static final File LICENCE = new File("/usr/local/broadworks/bw_base/conf/license.txt");
    private static final SimpleDateFormat DATE = new SimpleDateFormat("MM/dd/yyyy");
    private static AgentStandIn agent;

    private static byte[] licence(Calendar expiry)
    {
        // For example, an expiry of 31 December 2026 gives expirationDate="12/31/2026".
        return ("<com.belrito.apm.managedservice.BWLicense expirationDate=\"" + DATE.format(expiry.getTime()) + "\"/>")
            .getBytes(StandardCharsets.UTF_8);
    }

    private static Calendar inDays(int days)
    {
        Calendar day = Calendar.getInstance();
        // A negative count gives a past day; the expired case uses -1.
        day.add(Calendar.DAY_OF_MONTH, days);
        return day;
    }

    @BeforeClass
    public static void start() throws Exception
    {
        ExampleWebAppTest.lay(LICENCE, licence(inDays(3)));
        agent = new AgentStandIn(new InetSocketAddress("127.0.0.1", AgentStandIn.PORT));
        agent.start();
        ExampleWebAppTest.startCatalina();
    }

    @AfterClass
    public static void stop() throws Exception
    {
        ExampleWebAppTest.catalina.stop();
        agent.stop();
        ExampleWebAppTest.removeLaid();
    }

    private static Object field(Object owner, Class<?> type, String name) throws Exception
    {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /**
     * @return when the listener's daily task first runs, or -1 when nothing was scheduled
     */
    private static long firstRun(LicensingListener listener) throws Exception
    {
        // A null licensingExpirationTimer means start-up scheduled nothing, which gives -1.
        // Otherwise the first run time is read from the JDK's TimerTask field on the listener
        // itself, which is the scheduled task.
        return (field(listener, LicensingListener.class, "licensingExpirationTimer") == null) ? -1
            : (Long) field(listener, TimerTask.class, "nextExecutionTime");
    }

    private static long at2am(Calendar day)
    {
        // Works on a clone so the caller's Calendar keeps its time of day.
        Calendar time = (Calendar) day.clone();
        time.set(Calendar.HOUR_OF_DAY, 2);
        time.set(Calendar.MINUTE, 0);
        time.set(Calendar.SECOND, 0);
        time.set(Calendar.MILLISECOND, 0);
        return time.getTimeInMillis();
    }

    private static LicensingListener started() throws Exception
    {
        LicensingListener listener = new LicensingListener();
        // This listener is not registered with the server. The event only drives its start-up
        // handling, which reads the licence file at that moment.
        listener.lifecycleEvent(new LifecycleEvent((Lifecycle) ExampleWebAppTest.catalina.getServer(), "before_start"));
        return listener;
    }

    @Test
    public void expiringLicenceRemindedToTheAgent() throws Exception
    {
        LicensingListener listener = null;
        // Keeps the last LicensingListener among the server's listeners, or null if there is none.
        for (LifecycleListener each : ((Lifecycle) ExampleWebAppTest.catalina.getServer()).findLifecycleListeners())
            listener = (each instanceof LicensingListener) ? (LicensingListener) each : listener;
        assertNotNull("declared in server.xml", listener);
        Calendar now = Calendar.getInstance();
        // The licence expires in three days, so the task starts at the next 2 a.m. At 01:30 that
        // is 02:00 today; at 14:00 it is 02:00 tomorrow.
        assertEquals("within the week: the next 2 a.m.", at2am(inDays(now.get(Calendar.HOUR_OF_DAY) >= 2 ? 1 : 0)), firstRun(listener));

        // Runs the daily task directly instead of waiting for the timer.
        listener.run();
        String sent = agent.awaitMessage("SendNotification", 5000);
        assertTrue(sent, sent.contains("bwLicenseFileExpiring") && sent.contains(DATE.format(inDays(3).getTime())));

        Field expiration = LicensingListener.class.getDeclaredField("expiration");
        expiration.setAccessible(true);
        // Moves the private expiration to yesterday, so the next run reports the licence as
        // expired rather than expiring.
        expiration.set(listener, inDays(-1));
        listener.run();
        assertTrue(agent.awaitMessage("SendNotification", 5000).contains("bwLicenseFileExpired"));
    }

    @Test
    public void firstReminderDayAndDates() throws Exception
    {
        Files.write(LICENCE.toPath(), licence(inDays(30)));
        // With an expiry 30 days ahead, the first run is at 2 a.m. on day 24, six days before the
        // expiry day.
        assertEquals("six days before the expiry day", at2am(inDays(24)), firstRun(started()));

        Method parse = LicensingListener.class.getDeclaredMethod("getExpirationCalDate", String.class);
        parse.setAccessible(true);
        // The parser is static, so it is invoked with a null receiver. A parsed date is set to the
        // last second of that day.
        Calendar parsed = (Calendar) parse.invoke(null, "12/31/2026");
        assertEquals("12/31/2026 23:59:59", new SimpleDateFormat("MM/dd/yyyy HH:mm:ss").format(parsed.getTime()));
        assertNull("not the MM/dd/yyyy form", parse.invoke(null, "2026-12-31"));
        // 30 February is rejected rather than rolled into March.
        assertNull("no such day", parse.invoke(null, "02/30/2026"));

        Files.write(LICENCE.toPath(), "<com.belrito.apm.managedservice.BWLicense expirationDate=\"soon\"/>".getBytes());
        assertEquals("an unreadable date schedules nothing", -1, firstRun(started()));
        LICENCE.delete();
        assertEquals("no licence file: nothing scheduled", -1, firstRun(started()));
        // Puts back the three-day licence that the class was started with.
        Files.write(LICENCE.toPath(), licence(inDays(3)));
    }
}

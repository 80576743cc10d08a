/*
 * Runs the platform against an AgentStandIn on 127.0.0.1. A before_start lifecycle event sent to
 * SmapListener initialises PerformanceManager and starts the SMAP client, which first sends an
 * Identification. Class setup registers a counter and a counter table, which the tests query
 * through the agent's text requests; each request is answered by a StatResponse. Other tests check
 * how gauges track min and max, that notifications and alarms reach the agent with their text
 * escaped, and that a PM report reads and resets the same counter. Each test that reads the shared
 * counter sets it first, because both the reset request and the report zero it.
 */
package com.belrito.xsp.smap.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.HashSet;

import org.apache.catalina.LifecycleEvent;
import org.apache.catalina.core.StandardServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.belrito.xsp.performance.Counter;
import com.belrito.xsp.performance.CounterTable;
import com.belrito.xsp.performance.Gauge;
import com.belrito.xsp.performance.PerformanceManager;
import com.belrito.xsp.performance.RunningAverageGauge;
import com.belrito.xsp.performance.SampledAverageGauge;
import com.belrito.xsp.platform.SmapListener;
import com.belrito.xsp.smap.Alarm;
import com.belrito.xsp.smap.AlarmState;
import com.belrito.xsp.smap.Component;
import com.belrito.xsp.smap.Notification;
import com.belrito.xsp.smap.Severity;
import com.belrito.xsp.smap.SmapAlarmMessage;
import com.belrito.xsp.smap.SmapMessage;
import com.belrito.xsp.smap.SubComponent;

import stubs.AgentStandIn;

/**
 * The platform and the management agent stand-in on 127.0.0.1:3456, joined as Tomcat joins them:
 * SmapListener starts the performance manager and the SMAP client.
 */
public class SmapClientTest
{
    /**
     * Wait handed to every awaitMessage call; the assertions treat a null result as nothing having
     * arrived within it.
     */
    private static final long WAIT = 10000;
    private static AgentStandIn agent;
    private static Counter counter;
    private static CounterTable table;

    @BeforeClass
    public static void startPlatform() throws Exception
    {
        // The agent has to be listening before the listener starts the client, because the client
        // identifies itself to it straight away.
        agent = new AgentStandIn(new InetSocketAddress("127.0.0.1", AgentStandIn.PORT));
        agent.start();

        PerformanceManager.init(null);
        // Drives the listener the way Tomcat would at server start, without a running server.
        new SmapListener().lifecycleEvent(new LifecycleEvent(new StandardServer(), "before_start"));
        assertTrue(PerformanceManager.isInitialized());
        assertNotNull("the client identifies itself", agent.awaitMessage("Identification", WAIT));

        counter = PerformanceManager.addCounter("smapTestRequests");
        table = PerformanceManager.addCounterTable("smapTestRequestsPerApp", "smapTestApps");
        // alpha is counted twice and beta once, so alpha's row must hold 2 in the tableQuery
        // check.
        table.increment("alpha");
        table.increment("alpha");
        table.increment("beta");
    }

    @AfterClass
    public static void stopPlatform() throws Exception
    {
        // The client is destroyed before the agent it talks to is stopped.
        SmapClient.getSmapClient().destroy();
        agent.stop();
    }

    private static String ask(String request) throws Exception
    {
        assertEquals(1, agent.request(request));
        // Only a message named StatResponse is awaited as the answer.
        String response = agent.awaitMessage("StatResponse", WAIT);
        assertNotNull("no answer to " + request, response);
        return response;
    }

    @Test
    public void agentQueriesAndUpdatesStatistics() throws Exception
    {
        counter.setValue(3L);
        // The expected text includes the CRLF and tabs of the encoded layout, so this check
        // depends on the encoder's exact indentation.
        assertTrue(ask("registerQuery smapTestRequests").contains("<name>smapTestRequests</name>\r\n\t\t\t<value>3</value>"));

        // Queries name rows by the wrapped integer indexes that these lookups return for the
        // string keys.
        int alpha = table.getWrappedIndexFromStringIndex("alpha");
        int beta = table.getWrappedIndexFromStringIndex("beta");
        assertTrue(ask("tableQuery smapTestRequestsPerApp " + alpha).contains("<index>" + alpha + "</index>\r\n\t\t\t<value>2</value>"));
        // The first index must be alpha's and the one after alpha must be beta's, matching the
        // order in which the two were first incremented.
        assertTrue(ask("firstIndexQuery smapTestRequestsPerApp").contains("<value>" + alpha + "</value>"));
        assertTrue(ask("nextIndexQuery smapTestRequestsPerApp " + alpha).contains("<value>" + beta + "</value>"));

        // resetAllCounters with index -1 and value 1 zeroes the counter, as both the direct read
        // and the next query confirm.
        ask("updateRegister resetAllCounters -1 1");
        assertEquals(0L, counter.getValue());
        assertTrue(ask("registerQuery smapTestRequests").contains("<value>0</value>"));
    }

    @Test
    public void minAndMaxKeepASampleEqualToTheInitialValueUntilAReset()
    {
        Gauge min = new Gauge("smapTestMin");
        Gauge max = new Gauge("smapTestMax");
        // Both gauges are seeded with 0, so a first sample of 0 counts as the min.
        min.resetValue(0L);
        max.resetValue(0L);

        SampledAverageGauge sampled = new SampledAverageGauge(5, min, max);
        // With min and max at 0, the samples 0 and 40 leave min at 0 and raise max to 40.
        sampled.addSample(0);
        sampled.addSample(40);
        assertEquals(0L, min.getValue());
        assertEquals(40L, max.getValue());

        // After the no-argument reset the next sample sets min: 40 becomes the min, and the later
        // 0 lowers it again.
        min.resetValue(); // as the agent's resetAllCounters resets each gauge
        max.resetValue();
        RunningAverageGauge running = new RunningAverageGauge(min, max);
        running.addSample(40);
        assertEquals("after a reset the first sample is the min", 40L, min.getValue());
        running.addSample(0);
        running.addSample(20);
        assertEquals(0L, min.getValue());
        assertEquals(40L, max.getValue());
    }

    @Test
    public void notificationsAndAlarmsReachTheAgent() throws Exception
    {
        Notification notification = new Notification("bwTestNotification", Severity.LOW, Component.XTENDEDSERVICESPLATFORM,
            SubComponent.LICENSING);
        // The text contains < and &, which the sent message must carry escaped as &lt; and &amp;.
        notification.addProblemParameter("a < b & c");
        SmapClient.getSmapClient().sendNotification(notification);
        String sent = agent.awaitMessage("SendNotification", WAIT);
        assertNotNull(sent);
        assertTrue(sent.contains("<problemVarBind>a &lt; b &amp; c</problemVarBind>"));

        // Built with a list holding "100" and a null last argument; the decoded copy must
        // deepEquals this exact alarm.
        Alarm alarm = new Alarm("bwTestAlarm", AlarmState.ON, Severity.HIGH, Component.UNINITIALIZED, SubComponent.LOGGING,
            Collections.singletonList("100"), null);
        // Passed to sendNotification, yet it must arrive under the SendAlarm name.
        SmapClient.getSmapClient().sendNotification(alarm);
        String raised = agent.awaitMessage("SendAlarm", WAIT);
        assertNotNull("an Alarm goes as SendAlarm", raised);
        Alarm received = ((SmapAlarmMessage) SmapMessage.decode(raised)).decode();
        assertTrue(received.deepEquals(alarm));
    }

    @Test
    public void pmReportFromTheSameStatistics() throws Exception
    {
        counter.setValue(5L);
        StringWriter report = new StringWriter();
        // Only smapTestRequests is in the set; the report must carry its value of 5 and leave
        // resetAllCounters out.
        PerformanceManager.generatePmReport(report, 15, new HashSet<String>(Collections.singleton("smapTestRequests")), null,
            null, null, true);
        assertTrue(report.toString(), report.toString().contains("<stat><name>smapTestRequests</name><value>5</value></stat>"));
        assertFalse(report.toString().contains("resetAllCounters"));
        // Generating the report zeroes the counter it reported, so a second report would read 0.
        assertEquals("the report resets what it reports", 0L, counter.getValue());
    }
}

/*
 * Points the config client at a ConfigDaemonStandIn on a free port through a system property, then
 * starts Catalina. The property is set before Catalina starts, so the container's listener talks
 * to this daemon. The test picks tomcat's effectiveState writes out of the changes the daemon
 * receives. It checks that state after the start, after each admin-state change and after Catalina
 * stops.
 */
package com.belrito.xsp.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.ConfigDaemonStandIn;

/**
 * ServerStateListener (server.xml) and WebContainerStateManager against the config daemon
 * stand-in: the container's effective state through a start, admin-state changes and a stop.
 */
public class ContainerStateTest
{
    /**
     * Path of tomcat's effective state under the daemon's state root; changes to it arrive as
     * "path = value".
     */
    private static final String EFFECTIVE_STATE = ConfigDaemonStandIn.STATE
        + "/cfg:containers/cfg:entry[cfg:name='tomcat']/cfg:effectiveState";
    private static ConfigDaemonStandIn daemon;

    @BeforeClass
    public static void start() throws Exception
    {
        int port = ExampleWebAppTest.freePort();
        System.setProperty("com.belrito.xsp.config.client.ConfigClient.port", Integer.toString(port));
        daemon = new ConfigDaemonStandIn("127.0.0.1", port);
        daemon.start();
        ExampleWebAppTest.startCatalina();
    }

    @AfterClass
    public static void stop() throws Exception
    {
        daemon.stop();
    }

    /**
     * @return the next effective state written to the daemon, or null if none within 3 seconds
     */
    private static String nextEffectiveState() throws Exception
    {
        // Skips changes to other paths and returns null at the first 3-second wait that brings no
        // change.
        for (String change = daemon.awaitChange(3000); change != null; change = daemon.awaitChange(3000))
        {
            if (change.startsWith(EFFECTIVE_STATE + " = "))
                return change.substring(EFFECTIVE_STATE.length() + 3);
        }
        return null;
    }

    @Test
    public void effectiveStateThroughStartChangesAndStop() throws Exception
    {
        assertEquals("started, both admin states Unlocked", "Unlocked", nextEffectiveState());
        daemon.modify(ConfigDaemonStandIn.SERVER_ADMIN_STATE, "Locked");
        assertEquals("Locked", nextEffectiveState());
        daemon.modify(ConfigDaemonStandIn.WEB_CONTAINER_ADMIN_STATE, "ForcedLocked");
        // With the server Locked and the web container ForcedLocked, the later change sets the
        // effective state.
        assertEquals("the later of the two", "ForcedLocked", nextEffectiveState());
        daemon.modify(ConfigDaemonStandIn.SERVER_ADMIN_STATE, "Unlocked");
        // Unlocking the server leaves the container's ForcedLocked in force.
        assertEquals("ForcedLocked", nextEffectiveState());
        daemon.modify(ConfigDaemonStandIn.WEB_CONTAINER_ADMIN_STATE, "Sideways");
        // A value that is not an admin state writes nothing, so the helper times out and returns
        // null.
        assertNull("not an admin state: nothing is written", nextEffectiveState());
        ExampleWebAppTest.catalina.stop();
        assertEquals("Stopped", nextEffectiveState());
        // The daemon's stored value agrees with the last write.
        assertEquals("Stopped", daemon.value(EFFECTIVE_STATE));
    }
}

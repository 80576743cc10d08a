/*
 * Passes Tomcat lifecycle events to the WebContainerStateManager singleton as ContainerState
 * values, but only while a ConfigClient exists. The before_start event creates the singleton and
 * caches it in a field, and every later event uses that field, so before_start must arrive first.
 */
package com.belrito.xsp.platform;

import com.belrito.xsp.config.client.ConfigClient;

import org.apache.catalina.LifecycleEvent;
import org.apache.catalina.LifecycleListener;

/**
 * Passes the Tomcat lifecycle events on to the WebContainerStateManager.
 *
 */
public class ServerStateListener implements LifecycleListener
{

    WebContainerStateManager webContainerStateManager = null;

    public void lifecycleEvent(LifecycleEvent event)
    {
        String type = event.getType();
        // With no config client every event is ignored, including before_start, so the manager is
        // never created.
        if (ConfigClient.getConfigClient() != null)
        {
            if ("before_start".equalsIgnoreCase(type))
            {
                WebContainerStateManager.init();
                webContainerStateManager = WebContainerStateManager.getInstance();
            }
            else if ("start".equalsIgnoreCase(type))
            {
                // setState acts only on Started and Stopped, so the Starting and Stopping events
                // reach the manager but change nothing.
                webContainerStateManager.setState(WebContainerStateManager.ContainerState.Starting);
            }
            else if ("after_start".equalsIgnoreCase(type))
            {
                webContainerStateManager.setState(WebContainerStateManager.ContainerState.Started);
            }
            else if ("before_stop".equalsIgnoreCase(type))
            {
                webContainerStateManager.setState(WebContainerStateManager.ContainerState.Stopping);
            }
            else if ("stop".equalsIgnoreCase(type))
            {
                webContainerStateManager.setState(WebContainerStateManager.ContainerState.Stopped);
            }
        }
    }

}

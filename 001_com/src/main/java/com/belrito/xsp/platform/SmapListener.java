/*
 * On before_start, installs a BasePerformanceManager unless one is already initialized, then
 * obtains the SmapClient so it exists before the container starts; other events are ignored.
 */
package com.belrito.xsp.platform;

import com.belrito.xsp.performance.BasePerformanceManager;
import com.belrito.xsp.performance.PerformanceManager;
import com.belrito.xsp.smap.client.SmapClient;

import org.apache.catalina.LifecycleEvent;
import org.apache.catalina.LifecycleListener;

/**
 * Initialize the SmapClient API when the xsp is starting.
 *
 */
public class SmapListener implements LifecycleListener
{
    public void lifecycleEvent(LifecycleEvent event)
    {
        String type = event.getType();
        
        if ("before_start".equalsIgnoreCase(type))
        {
            if (!PerformanceManager.isInitialized())
            {
                PerformanceManager.init(new BasePerformanceManager());
            }
            // The returned client is discarded; the call is made only for its side effect.
            SmapClient.getSmapClient();
        }
    }
}

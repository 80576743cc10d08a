/*
 * Takes log messages and tells callers which levels pass filtering.
 */
package com.belrito.xsp.app.logging;

import java.util.logging.Level;

public interface XSPAppLogQueue
{
    public void enqueue(XSPAppLogMessage msg);

    public boolean isLoggable(Level level);
}

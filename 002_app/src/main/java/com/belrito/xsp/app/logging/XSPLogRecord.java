package com.belrito.xsp.app.logging;

import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * A log record that carries the name of the thread that made the message, which the log
 * engine's own thread writes later.
 */
public class XSPLogRecord extends LogRecord
{
    private static final long serialVersionUID = 1L;

    private final String threadName;

    public XSPLogRecord(Level level, String msg, String threadName)
    {
        super(level, msg);
        this.threadName = threadName;
    }

    public String getThreadName()
    {
        return threadName;
    }
}

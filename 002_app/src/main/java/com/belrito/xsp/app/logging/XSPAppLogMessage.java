package com.belrito.xsp.app.logging;

import java.util.logging.Level;

/**
 * A message of the application log, queued by XSPAppLogger for XSPAppLogEngine: its level, its
 * text, and the name of the thread that made it, taken when it is made.
 */
public class XSPAppLogMessage
{
    private Level level;
    private String msg;
    private final String threadName = Thread.currentThread().getName();

    public Level getLevel()
    {
        return level;
    }

    public void setLevel(Level level)
    {
        this.level = level;
    }

    public String getMsg()
    {
        return msg;
    }

    public void setMsg(String msg)
    {
        this.msg = msg;
    }

    public String getThreadName()
    {
        return threadName;
    }
}

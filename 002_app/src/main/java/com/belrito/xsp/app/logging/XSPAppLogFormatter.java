/*
 * Turns each record into one line: a zoned millisecond timestamp, the level, the thread name when
 * an XSPLogRecord carries one, and the message, joined by " | ".
 */
package com.belrito.xsp.app.logging;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;


public class XSPAppLogFormatter extends SimpleFormatter
{
    
    private static final SimpleDateFormat SDF = new SimpleDateFormat(
                    "yyyy.MM.dd HH:mm:ss:SSS z");

    private String                        lineSeparator = System.getProperty("line.separator");

    /**
     * Synchronized because the shared static SimpleDateFormat is not safe for concurrent use.
     */
    @Override
    public synchronized String format(LogRecord record)
    {
        StringBuilder sb = new StringBuilder();

        sb.append(SDF.format(new Date(record.getMillis())));
        sb.append(" | ");
        sb.append(record.getLevel());
        sb.append(" | ");
        if (record instanceof XSPLogRecord)
        {
            XSPLogRecord xsiLogRecord = (XSPLogRecord) record;
            if (((XSPLogRecord) record).getThreadName() != null)
            {
                sb.append(xsiLogRecord.getThreadName());
                sb.append(" | ");
            }
        }
        sb.append(record.getMessage());
        sb.append(lineSeparator);

        return sb.toString();
    }

}

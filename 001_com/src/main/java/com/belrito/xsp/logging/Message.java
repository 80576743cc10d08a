package com.belrito.xsp.logging;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Representing a loggable item
 */
class Message
implements SeverityConstants
{
    /** Date formatter for the message date */
    private static final SimpleDateFormat dateFormatter =
        new SimpleDateFormat("yyyy.MM.dd HH:mm:ss:SSS zzz");

    /**
     * Date used to calculate the date.
     * This could be shared across all messages since we use it in a static
     * context -- it is pulled out of the method to reduce object instantiation
     *  overhead for retrieving message dates.
     */
    private static final Date formatDate = new Date();
    
    /** Maximum size for the message date */
    private static final int MAX_DATE_SIZE = 50;
    /** Buffer for writing the date into a string.  Not thread safe.*/
    private static final StringBuffer dateBuffer = new StringBuffer(MAX_DATE_SIZE);
    /** Character array for writing out the date string.*/
    private static final char[] dateArray = new char[MAX_DATE_SIZE];
    /** Position in the date string.  May not be thread safe.*/
    private static final FieldPosition pos = new FieldPosition(0);

    /** Field separator */
    private static final char[] DELIM = " | ".toCharArray();
    /** End of header field */
    private static final char[] EXCEPTION_HEADER = "Exception occurred: ".toCharArray();


    /** List of meta data fields.*/
    private ArrayList metaData;

    /** The message object to write or an exception */
    private Object message;

    /** Severity for the message */
    private short severity;
    
    /** Message creation time (timestamp) */
    private long date;

    /** Channel name */
    private String channelName;
    /** Log File namce */
    private String logFilename = null;

    /** Source thread name */
    private String sourceThreadName;

    /** Boolean flag indicating whether thread names should be shown in the log */
    private boolean showThreadName = false;

    /**
     * Constructor.
     * 
     * @param message Message content
     * @param severity Severity for the message
     * @param date Date of the message
     * @param channelName Channel name
     */
    public Message(
            Object message,
            short severity,
            long date,
            String channelName)
    {
        this.message = message;
        this.severity = severity;
        this.date = date;
        this.channelName = channelName;
        // Captured here because output runs on the logging thread, whose name would otherwise be
        // shown.
        sourceThreadName = Thread.currentThread().getName();
    }
    
    /**
     * Constructor with custom file name
     */
    public Message(
            Object message,
            short severity,
            long date,
            String channelName,
            String logFilename)
    {
        this ( message, severity, date, channelName );
        this.logFilename = logFilename;
    }

    /**
     * Add meta data to the message
     * 
     * @param md Meta data to add
     */
    public void addMetaData(MetaData md)
    {
        // Null values are skipped, so output never calls toString on a null.
        if(md.value == null)
            return;
        // Created lazily; getMetaData returns null when nothing was added.
        if(metaData == null)
            metaData = new ArrayList(5);
        metaData.add(md);
    }
    /**
     * Retrieve all meta data from a message
     * 
     * @return List of MetaData
     */
    public ArrayList getMetaData()
    {
        return metaData;
    }

    /**
     * Retrieve value of a metadata field based on name
     * 
     * @param name Name of the field
     * 
     * @return Value of the field
     */    public Object getFilterable(String name)
    {
        if(metaData == null)
            return null;

        int numData = metaData.size();
        MetaData md;

        for(int i=0; i<numData; i++)
        {
            md = (MetaData)metaData.get(i);
            // The first field with a matching category wins; name must not be null.
            if(name.equals(md.filterCategory))
                return md.value;
        }
        return null;
    }

    /**
     * Retrieve the object representing the message contents
     * @return The message object
     */
    public Object getMessage()
    {
        return message;
    }

    /**
     * Retrieve the message severity
     * @return The message severity
     */
    public short getSeverity()
    {
        return severity;
    }
    /**
     * Retrieve the message date (timestamp)
     * @return The message creation date
     */
    public long getDate()
    {
        return date;
    }
    
    /**
     * Retrieve the log file name
     * @return The log file name
     */
    public String getLogFilename()
    {
        return logFilename;
    }    

    /**
     * Set whether the source thread name should be included in the generated messages
     * @param showThreadName True / False
     */
    public void setShowThreadName(boolean showThreadName)
    {
        this.showThreadName = showThreadName;
    }

    /**
     * Output the message to an output stream.
     * 
     * @param writer Output stream to write the message
     * @param newLinesBeforeBody Number of new lines to insert between the header and the body
     * 
     * @return Number of characters written
     * 
     * @throws IOException If the write fails for whatever reason
     */
    public int output(BufferedWriter writer, int newLinesBeforeBody)
    throws IOException
    {
        // Make sure only one thread is placing a message  into the buffer and
        // converting it into a string at a time, since the formatter and  its
        // buffer are shared among all messages. 
        int dateLength;
        // The formatter, buffer, array and FieldPosition are static and shared by all messages,
        // and SimpleDateFormat is not thread-safe, so everything touching them stays inside this
        // lock.
        synchronized(formatDate)
        {
            //
            // Format the message creation date
            //
            formatDate.setTime( date );
            // format appends to dateBuffer, so it must be empty on entry; it is reset below.
            dateFormatter.format(formatDate, dateBuffer, pos);
            dateLength = dateBuffer.length();
            // Copy the formatted date out of the dateBuffer and into the
            // dateArray so that it can be stored for use by other threads
            // without another thread modifying the dateBuffer.
            dateBuffer.getChars( 0, dateLength, dateArray, 0);
            // Empty out the dateBuffer for future use.
            dateBuffer.setLength(0);
            // Written inside the lock because another thread may overwrite dateArray once it is
            // released.
            writer.write(dateArray, 0, dateLength);
        }

        // The returned count is in characters, e.g. the date plus " | Info       | Generic | "
        // plus the body when no lines come before it.
        int messageLength = dateLength;

        //
        // Write out the severity (except when the severity is SEV_NONE)
        //
        if(severity != SEV_NONE)
        {
                // The severity indexes DISPLAY_SEVERITIES, which covers 0 to 4 only; SEV_NONE (5)
                // is handled by skipping this block.
                char[] sevArray = Severity.DISPLAY_SEVERITIES[severity];
                writer.write(DELIM, 0, DELIM.length);
                messageLength += DELIM.length;
                writer.write(sevArray, 0, sevArray.length);
                messageLength += sevArray.length;
        }

        //
        // Write out the channel name
        //
        writer.write(DELIM, 0, DELIM.length);
        messageLength += DELIM.length;
        // channelName must not be null.
        writer.write(channelName, 0, channelName.length());
        messageLength += channelName.length();

        //
        // Write out the name of the source thread if configured to do so.
        //
        if(showThreadName)
        {
            writer.write(DELIM, 0, DELIM.length);
            messageLength += DELIM.length;
            writer.write(sourceThreadName, 0, sourceThreadName.length());
            messageLength += sourceThreadName.length();
        }

        //
        // Write out any meta data (filterable information) for the message
        //
        if(metaData != null)
        {
            int numData = metaData.size();
            MetaData md;

            String mdString;
            for(int i=0; i<numData; i++)
            {
                md = (MetaData)metaData.get(i);
                // The value is never null here because addMetaData skips null values.
                mdString = md.value.toString();

                writer.write(DELIM, 0, DELIM.length);
                messageLength += DELIM.length;
                writer.write(mdString, 0, mdString.length());
                messageLength += mdString.length();
            }
        }

        //
        // The primary message information is written
        //

        // Output the required new lines
        if(newLinesBeforeBody > 0)
        {
            // E.g. 2 writes two line separators and a tab, so the body starts indented on its own
            // line; 0 or less puts it on the header line after " | ".
            int i;
            for(i=newLinesBeforeBody; i>0; i--)
            {
                writer.write(LoggingConstants.LINE_SEP, 0, LoggingConstants.LINE_SEP.length);
                messageLength += LoggingConstants.LINE_SEP.length;
            }
            writer.write(LoggingConstants.TAB);
            messageLength += 1;
        }
        else
        {
            writer.write(DELIM, 0, DELIM.length);
            messageLength += DELIM.length;
        }

        //
        // Output the message body
        //
        if(message instanceof Throwable)
        {
            // Stack trace characters are not added to the returned count.
            writer.write(EXCEPTION_HEADER, 0, EXCEPTION_HEADER.length);
            messageLength += EXCEPTION_HEADER.length;
            ((Throwable)message).printStackTrace(new PrintWriter(writer));
        }
        else if(message != null)
        {
            // A non-Throwable body must be a String, or the cast throws; a null body writes
            // nothing.
            writer.write((String)message, 0, ((String)message).length());
            messageLength += ((String)message).length();
        }

        return messageLength;
    }
}

package com.belrito.xsp.logging;

import com.belrito.xsp.logging.configloader.LogManagerConfigurator;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.Map;

/*
 * Implementation of an actual logging channel which an InputChannel
 * uses to send messages for logging.
 */
public abstract class OutputChannel
{
    /** Channel enabled flag */
    public boolean  enabled =  false;  

    //
    // Output configuration properties.
    // Initialize them to their default values.
    //

    /** Number of newlines written before body */
    protected int newLinesBeforeBody = 2;
    
    /** Number of newlines written after body */
    protected int newLinesAfterBody  = 1;

    /** Writer for the channel */
    protected BufferedWriter writer = null;

    /**
     * Enable the channel
     * 
     * @param enabled
     */
    public void setEnabled (boolean enabled)
    {
        this.enabled = enabled;
    }

    /**
     * Determine if the channel is enabled.
     * @return True / False
     */
    public boolean isEnabled ()
    {
        return enabled;
    }

    /**
     * Output the message to the channel.
     * 
     * @param m  Message to be output
     * 
     * @return Number of characters written
     * 
     * @throws IOException If an error occurs writing the logs
     */
    public int outputMessage(Message m)
    throws IOException
    {
        //
        // Write the date, channel name, severity 
        //
        int messageLength = 0;

        // With no writer, nothing is written and 0 is returned.
        if( writer != null )
        {
            messageLength = m.output(writer, newLinesBeforeBody);

            //
            // Put out newlines after the body. This allows easily seperating
            // message. Default is 1 sepmsg between messages, which prints
            // two newlines in file because of the newline after the message.
            // 

            for( int i = newLinesAfterBody; i >= 0; i-- )
            {
                // Runs newLinesAfterBody + 1 times: the default 1 writes two separators, one
                // ending the body and one blank line; 0 writes only the line end.
                writer.write(LoggingConstants.LINE_SEP, 0, LoggingConstants.LINE_SEP.length);
                messageLength += LoggingConstants.LINE_SEP.length;       
            }
            
            // Do not flush on each message.  For performance sake.
        }
        return messageLength;
    }

    /**
     * Retrieve the channel name
     * @return Channel name
     */
    public abstract String getName();

    /**
     * Clear the configuration for the channel
     */
    public void clearConfiguration()
    {
        // Resets to the same defaults as the field initializers.
        setEnabled(false);
        newLinesBeforeBody         = 2;
        newLinesAfterBody = 1;
    }

    /**
     * Set the configuration for the channel
     * 
     * @param properties Set of properties for the channel
     */
    /* package */ final void setConfiguration(
            boolean enabled, 
            Map<LogManagerConfigurator.OutputChannelProperties, String> properties)
    {
        //
        // Base channel configuration; derived channels handle their own
        // properties in setAdditionalConfigurationProperties.
        //
        
        // Base channel configuration
        this.enabled = enabled;
        String newLinesBeforeBodyStr = 
            properties.get(
                    LogManagerConfigurator.OutputChannelProperties.NEWLINES_BEFORE_BODY);
        // Absent keys keep the current values. enabled is assigned above before parsing, so a
        // non-numeric value throws NumberFormatException after it has changed, and later
        // properties and the subclass hook are skipped.
        if(newLinesBeforeBodyStr != null)
            newLinesBeforeBody = Integer.parseInt(newLinesBeforeBodyStr);

        String newLinesAfterBodyStr =
            properties.get(
                    LogManagerConfigurator.OutputChannelProperties.NEWLINES_AFTER_BODY);
        if(newLinesAfterBodyStr != null)
            newLinesAfterBody = Integer.parseInt(newLinesAfterBodyStr);
        // The subclass hook runs last, after the base properties are applied.
        setAdditionalConfigurationProperties(
            properties);
    }

    /**
     * Set the configuration of additional parameters for the output channel 
     * 
     * @param properties Set of properties for the output channel
     * 
     * @see #setConfiguration(boolean, Map)
     */
    void setAdditionalConfigurationProperties(
            Map<LogManagerConfigurator.OutputChannelProperties, String> properties)
    {
    }

    /**
     * Flush data for the channel
     */
    public void flush()
    {
        // Flush errors are swallowed; callers never see a failure.
        try
        {
            if( writer != null )
                writer.flush();
        }
        catch( IOException ioe )
        {
        }
    }

    /**
     * Close the channel
     */
    public void close()
    {        
    }

}

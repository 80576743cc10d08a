package com.belrito.xsp.logging;

import java.io.BufferedWriter;
import java.io.FileDescriptor;
import java.io.FileWriter;

/**
 * Log channel that writes to the standard output stream
 */
public class StdoutOutputChannel
extends OutputChannel
{
    /**
     * Constructor
     */
    public StdoutOutputChannel()
    {
        // Create a writer to stdout
        writer = new BufferedWriter(new FileWriter(FileDescriptor.out), 4096);
    }

    /**
     * Retrieve the channel name
     */
    @Override
    public String getName()
    {
        // The name getOutputChannel and the configuration use to find this channel; it must stay
        // unique.
        return "Stdout";
    }
    
}

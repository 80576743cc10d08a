package com.belrito.xsp.io.xml;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * <P>
 * Used to help implement higher level accept/reject policies.
 * </P>
 * <P>
 * The implementation has been <b>optimized for performance</b>. These methods
 * below DO NOT block or synchronize.
 * </P>
 * 
 */
public class XmlACLGuard
{
    // Initial capacity of the address lists
    private static final int DEFAULT_CAPACITY = 1;

    // The allowed source/destination lists; null means any address is allowed
    protected List<InetAddress> sources = null;
    /**
     * An empty list, as set by the block methods, allows no address at all.
     */
    protected List<InetAddress> destinations = null;

    /*
     * Checks if the destination and source address are allowed
     * 
     * @param source The source address
     * @param destination The destination address
     * 
     * @return Error code, 0 if ok
     */
    public byte allows(
            InetAddress source,
            InetAddress destination)
    {
        // Make sure has a source that's allowed
        byte errorCode = 0;
        
        // Codes: 0 allowed, 1 source not listed, 2 destination not listed. Both checks run, so 2
        // is returned when both fail.
        if (sources != null && !sources.contains(source))
            errorCode = 1;
        
        // Then make sure we have a destination allowed
        if (destinations != null && !destinations.contains(destination))
            errorCode = 2;
        
        return errorCode;
    }    

    /*
     * Examines the addresses of a connection
     * 
     * @param connection The connection to test
     * 
     * @return Error code, 0 if ok
     */
    public byte allows(
            XmlConnection connection)
    {
        // The remote end is checked as the source and the local end as the destination.
        return allows(
                connection.getRemoteEndpoint().getAddress(),
                connection.getLocalEndpoint().getAddress());
    }

    /**
     * Adds a destination
     * 
     * @param ia The address of the destination to add
     */
    public void allowTo(InetAddress ia)
    {
        // Lazily initialize the list of destination addresses for this server
        if (destinations == null)
            destinations = new ArrayList<InetAddress>(DEFAULT_CAPACITY);

        // Duplicates are not added; contains is a linear scan.
        if (!destinations.contains(ia))
            destinations.add(ia);
    }

    /**
     * Adds a source
     * 
     * @param ia The address to allow
     */
    public void allowFrom(InetAddress ia)
    {
        // We now have a list of non-blocked addrs...
        if (sources == null)
            sources = new ArrayList<InetAddress>(DEFAULT_CAPACITY);
        if (!sources.contains(ia))
            sources.add(ia);
    }

    /**
     * Allow connections from any source
     */
    public void allowFromAny()
    {
        // Also drops any sources added before.
        sources = null; // NULL means we accept any sources
    }

    /**
     * Blocking accept
     */
    public void blockFromAll()
    {
        // No reject list here, we allow nothing
        sources = new ArrayList<InetAddress>(DEFAULT_CAPACITY);
    }    

    /**
     * Allow connections to any destination
     */
    public void allowToAny()
    {
        destinations = null; // NULL means we accept any destinations
    }

    /**
     * Blocking accept
     */
    public void blockToAll()
    {
        // No reject list here, we allow nothing
        destinations = new ArrayList<InetAddress>(DEFAULT_CAPACITY);
    }
}

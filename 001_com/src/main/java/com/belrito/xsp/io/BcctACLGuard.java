package com.belrito.xsp.io;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * This class can determine/restrict if a connection is allowed
 * between 2 IP addresses.
 * It will act as a guard service to determine if a connection from a source,
 * specified by an IP address, is allowed to reach the destination,
 * specified by the IP address of the interface it arrives on.
 * The ACL themselves have to be formed using the available methods
 * that define the to/from access. A list that is not set allows any
 * address, an empty list blocks all addresses.
 * <p>
 * Note: this class is not thread safe
 */
public class BcctACLGuard
{
    private static final int DEFAULT_CAPACITY = 1;
   
    protected List<InetAddress> sources = null;
    protected List<InetAddress> destinations = null;
        
    /**
     * Determine if a connection that comes from the source address and opens on
     * the destination address is allowed by the ACL
     * 
     * @param source IP Address that the connection comes from
     * @param destination IP Address that the connection goes to
     * @return 0 if allowed, 1 if the source is not allowed, 3 if the destination is not allowed
     */
    public byte allows(InetAddress source, InetAddress destination)
    {
        byte result = 0;
        
        // Source IP
        if ((sources != null) && !sources.contains(source))
        {
            result = 1;
        }
           
        // Destination IP
        if ((destinations != null) && !destinations.contains(destination))
        {
            result = 3;
        }

        return result;
    }
    
    /**
     * Determine if a connection is allowed by the ACL, using the connection's
     * remote endpoint as source and its local endpoint as destination.
     * 
     * @param connection The connection to be checked
     * @return The result of {@link #allows(InetAddress, InetAddress)}
     */
    public byte allows(BcctConnection connection)
    {   
        return allows(connection.getRemoteEndpoint().getAddress(), connection.getLocalEndpoint().getAddress());
    }
       
    /**
     * Allow this guard to allow destination IP address
     * 
     * @param address The address to be allowed
     */
    public void allowTo(InetAddress address)
    {
        // Initialize list, is not instantiated
        if (destinations == null)
        {
            destinations = new ArrayList<InetAddress>(DEFAULT_CAPACITY);
        }
        
        if (!destinations.contains(address))
        {
            destinations.add(address);
        }
    }
    
    /**
     * Allow this guard to allow source IP address
     * 
     * @param address The address to be allowed.
     */
    public void allowFrom(InetAddress address)
    {
        // Initialize list, is not instantiated
        if (sources == null)
        {
            sources = new ArrayList<InetAddress>(DEFAULT_CAPACITY);
        }
        
        if (!sources.contains(address))
        {
            sources.add(address);
        }
    }
    
    /**
     * Allow all source IP addresses
     */
    public void allowFromAny()
    {
        sources = null;
    }
    
    /**
     * Do not allow any source IP address
     * (Empty source list)
     */
    public void blockFromAll()
    {
        sources = new ArrayList<InetAddress>(DEFAULT_CAPACITY);
    }
    
    /**
     * Allow all destination IP addresses
     */
    public void allowToAny()
    {
        destinations = null;
    }
    
    /**
     * Do not allow any destination IP address
     * (Empty destination list)
     */
    public void blockToAll()
    {
        destinations = new ArrayList<InetAddress>(DEFAULT_CAPACITY);
    }
}

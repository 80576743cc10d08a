/*
 * Base server listener that accepts or refuses a connection by its guard alone. With an
 * unconfigured guard every address returns 0, and connected sets no listener.
 */
package com.belrito.xsp.io;

import java.net.InetAddress;

public abstract class BcctDefaultServerListener implements BcctServer.Listener
{
    private BcctACLGuard guard;
    
    
    public BcctDefaultServerListener()
    {
    	this.guard = new BcctACLGuard();
    }
    
    
    public BcctACLGuard getACLGuard()
    {
    	return this.guard;
    }
    
    
    public byte allows(InetAddress remote, InetAddress local)
    {
    	return this.guard.allows(remote, local);
    }

    
    public void connected(BcctConnection connection)
    {
    }
}

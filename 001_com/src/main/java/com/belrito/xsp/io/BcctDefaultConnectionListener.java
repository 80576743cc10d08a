/*
 * Base connection listener whose allows checks only the connection's addresses against its own
 * guard and ignores the protocol. Its other callbacks do nothing until a subclass overrides them.
 */
package com.belrito.xsp.io;

public abstract class BcctDefaultConnectionListener implements BcctConnection.Listener
{
    private BcctACLGuard guard;
    
    
    public BcctDefaultConnectionListener()
    {
    	this.guard = new BcctACLGuard();
    }
    
    
    public BcctACLGuard getACLGuard()
    {
    	return this.guard;
    }
    
    
    public byte allows(BcctConnection connection, short protocol)
    {
    	return this.guard.allows(connection);
    }

    
    public void protocolRegistered(BcctConnection connection, short protocol)
    {
    }

    
    public void disconnected(BcctConnection connection)
    {
    }

    
    public void packetReceived(BcctConnection connection, BcctPacket packet)
    {
    }
}

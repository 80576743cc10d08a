package com.belrito.xsp.io.xml;

import java.net.InetAddress;

/**
 * allows delegates to this listener's own guard, which allows every address until it is configured
 * through getACLGuard.
 */
public abstract class XmlDefaultServerListener implements XmlServer.Listener
{
    private XmlACLGuard guard = new XmlACLGuard();

    /**
     * Returns the guard used for a given listener. 
     * 
     * @return The ACL guard for this listener
     */
    public XmlACLGuard getACLGuard()
    {
        // Returns the live guard; changes to it apply to later allows calls.
        return guard;
    }
    
    /*
     * (non-Javadoc)
     * @see com.belrito.xsp.io.xml.XmlServer.Listener#allows(java.net.InetAddress, java.net.InetAddress)
     */
    public byte allows(InetAddress source, InetAddress destination)
    {
        return guard.allows(source, destination);
    }

    @Override
    public void connected(XmlConnection connection)
    {
    }
}

/*
 * Gives one set of counters for each local address, remote address and protocol. Each peg method
 * records one event of the kind it names, for either direction.
 */
package com.belrito.xsp.io;

import java.net.InetAddress;

public interface BcctStats
{
    PerConnection getConnectionStats(InetAddress localIP, InetAddress remoteIP, int protocol);

    public interface PerConnection
    {
        public void pegAcceptedOutboundConnections();
        public void pegAcceptedInboundConnections();
        public void pegRejectedOutboundConnections();
        public void pegRejectedInboundConnections();
 
        public void pegOutputMessagesProcessed();
        public void pegInputMessagesProcessed();
 
        public void pegOutputCommunicationErrors();
        public void pegInputCommunicationErrors();   
   }
}

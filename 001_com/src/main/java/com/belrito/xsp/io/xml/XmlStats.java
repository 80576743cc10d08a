package com.belrito.xsp.io.xml;

import java.net.InetAddress;

/**
 * Collects the statistics of the XML links, a row per remote address and local interface.
 */
public interface XmlStats
{
    PerConnection getConnectionStats(InetAddress source, InetAddress localInterface);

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

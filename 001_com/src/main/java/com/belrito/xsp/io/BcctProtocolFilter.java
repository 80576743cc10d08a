package com.belrito.xsp.io;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * This class filters BCCT messages, based on the protocol id. It distributes
 * the messages, received on a BCCT connection, to already registered secondary
 * listeners, maintaining a protocol id -> listener instance mapping. It should
 * be used as any other BCCT connection listener, i.e. setup to receive BCCT
 * messages from a specific client. It by itself will act as ACL guard, if
 * secondary listeners are not set up.
 * 
 * Note: the object is not thread safe
 */
public class BcctProtocolFilter implements BcctConnection.Listener
{
	private Map<Short, BcctConnection.Listener> listeners;
	
	
	public BcctProtocolFilter()
	{
		this.listeners = new HashMap<Short, BcctConnection.Listener>(1);
	}

	
	/**
	 * Set the listener for a specific protocol. If a listener for the
	 * specified protocol already exists, it will be overwritten.
	 * 
	 * @param listener The reference to the listener that will serve the
	 *                 specified protocol id
	 * @param protocol The protocol id to be assigned to the secondary listener
	 */
	public void setListener(BcctConnection.Listener listener, short protocol)
	{
		this.listeners.put(Short.valueOf(protocol), listener);
	}

	
	/**
	 * Returns the listener for the provided protocol id, if any.
	 * 
	 * @param protocol The protocol id for which the listener is being
	 *                 requested
	 * @return The listener or null, if none exists
	 */
	public BcctConnection.Listener getListener(short protocol)
	{
		return this.listeners.get(Short.valueOf(protocol));
	}
	
	
	/**
	 * Protocol filter implementation of BcctConnection.Listener interface
	 * 
	 * Protocols without a listener are not authorized.
	 * 
	 * @param connection Provides a reference to the connection object
	 * @param protocol The protocol which the consumer is requesting
	 */
	public byte allows(BcctConnection connection, short protocol)
	{
		byte affirmation = BcctConstants.ERROR_CODE_PROTOCOL_NOT_AUTHORIZED;
		BcctConnection.Listener listener = this.listeners.get(Short.valueOf(protocol));
		
		if (listener != null)
		{
			affirmation = listener.allows(connection, protocol);
		}
		
		return affirmation;
	}
	
	
	/**
	 * Protocol filter implementation of BcctConnection.Listener interface
	 * 
	 * @param connection Provides a reference to the connection object
	 * @param protocol The protocol that was registered on the connection
	 */
	public void protocolRegistered(BcctConnection connection, short protocol)
	{
		BcctConnection.Listener listener = this.listeners.get(Short.valueOf(protocol));
		
		if (listener != null)
		{
			listener.protocolRegistered(connection, protocol);
		}
	}
	
	
	/**
	 * Protocol filter implementation of BcctConnection.Listener interface
	 * 
	 * @param connection Provides a reference to the connection object
	 * @param packet Packet object received on the interface
	 */
	public void packetReceived(BcctConnection connection, BcctPacket packet)
	{
		BcctConnection.Listener listener = this.listeners.get(Short.valueOf(packet.getProtocol()));
		
		if (listener != null)
		{
			listener.packetReceived(connection, packet);
		}
	}

	
	/**
	 * Protocol filter implementation of BcctConnection.Listener interface
	 * 
	 * @param connection Provides a reference to the connection object
	 */
	public void disconnected(BcctConnection connection)
	{
		Iterator<BcctConnection.Listener> iterator = this.listeners.values().iterator();
		BcctConnection.Listener listener;
		
		while (iterator.hasNext())
		{
			listener = iterator.next();
			
			listener.disconnected(connection);
		}
	}
}

package com.belrito.xsp.logging;

/**
 * Destination handed to each InputChannel constructor for the messages it produces.
 */
interface LogQueue
{
	/**
	 * Enqueue a message to be logged.
	 * 
	 * @param m Message to be logged
	 */
	public void enqueue(Message m);
}

package com.belrito.xsp;

import java.nio.ByteBuffer;

/**
 * Defines a protocol listener model that accepts messages and replies from the transport protocol.  MsgHandles are passed along with
 * received messages and replies to identify the request they belong to.
 */
public abstract class ProtocolListener {
    /**
     * Supported message type coding for listeners to process
     */
    public enum MessageFormats {STRINGFORMAT, BYTEFORMAT};
    
    /**
     * This default is always overwritten by the only constructor. A null passed there is stored as
     * is.
     */
    private MessageFormats format = MessageFormats.STRINGFORMAT;
    
    /**
     * Creates a new ProtocolListener that process the specified message format
     * @param format this is the format that it will receive inbound messages
     */
    public ProtocolListener(MessageFormats format) {
        // The format is fixed for the life of the listener. The transport uses it to pick which
        // recvMessage/recvReply overload to call. All callbacks default to no-ops, so subclasses
        // override only the overloads for their format.
        this.format = format;
    }
    
    /**
     * Fetches the format that this object is expecting
     * @return message format
     */
    public final MessageFormats getSupportedFormat() {
        // This method is final so a subclass cannot report a format other than the one given at
        // construction.
        return format;
    }
    
    /**
     * Receives a message in string format.
     * 
     * @param message the string data
     * @param msgHandle a handle that is associated to the request
     */
    public void recvMessage(String message, Object msgHandle) {
    }
    
    /**
     * Receives a message in bytebuffer format.
     * @param message the byte buffer data
     * @param msgHandle a handle that is associated with the request
     */
    public void recvMessage(ByteBuffer message, Object msgHandle) {
    }
    
    /**
     * Receives a reply in string format 
     * @param reply string response
     * @param msgHandle handle from original request
     */
    public void recvReply(String reply, Object msgHandle) {
    }
    
    /**
     * Receives a reply in byte buffer format
     * @param reply byte buffer response
     * @param msgHandle handle from original request
     */
    public void recvReply(ByteBuffer reply, Object msgHandle) {
    }
    
    /**
     * Callback to indicate that the transport or protocol has terminated the conversation
     * with the server and this handle can no longer be used for communication.
     * 
     * @param disconnectHandle Indicator that this listener should dispose handle
     */
    public void handleDisconnect(Object disconnectHandle) {
    }
}

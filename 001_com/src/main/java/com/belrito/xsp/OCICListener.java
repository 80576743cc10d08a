package com.belrito.xsp;

import java.nio.ByteBuffer;

/**
 * This is an older listener contract, adapted by OCICCompatibilityListener. Its MessageFormats
 * enum is a separate type from ProtocolListener's and is translated by that adapter.
 */
public interface OCICListener {
    /**
     * Fetches which message format the listener supports.
     */
    public MessageFormats getSupportedFormat();
    
    /**
     * Supported formats for listener
     */
    public enum MessageFormats {STRINGFORMAT, BYTEFORMAT};
    
    /**
     * A string message is added to the listener
     * @param message String message
     * @param replyHandle Handle to return the request with
     */
    public void recvMessage(String message, Object replyHandle);
    
    /**
     * A bytebuffer message is added to the listener
     * @param message ByteBuffer message
     * @param replyHandle Handle to return the request with
     */
    public void recvMessage(ByteBuffer message, Object replyHandle);
    
    /**
     * Indicates a disconnect occurred.
     * @param disconnectHandle handle of the disconnected conversation
     */
    public void handleOCICDisconnect(Object disconnectHandle);
}

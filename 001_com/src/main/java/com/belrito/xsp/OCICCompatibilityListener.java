/*
 * Adapts an OCICListener to the ProtocolListener model by matching its message format once and
 * passing received messages and disconnects straight to the wrapped listener; replies keep the
 * base class's empty handling.
 */
package com.belrito.xsp;

import java.nio.ByteBuffer;

@SuppressWarnings( "deprecation" )
class OCICCompatibilityListener extends ProtocolListener {
    OCICListener listener = null;
    public OCICCompatibilityListener( OCICListener oldListener ) {
        // Any format other than BYTEFORMAT, null included, becomes STRINGFORMAT, and this choice
        // cannot change later.
        super(oldListener.getSupportedFormat() == OCICListener.MessageFormats.BYTEFORMAT ? 
                    ProtocolListener.MessageFormats.BYTEFORMAT : 
                    ProtocolListener.MessageFormats.STRINGFORMAT);
        listener = oldListener;
    }

    public void handleDisconnect( Object disconnectHandle ) {
        listener.handleOCICDisconnect(disconnectHandle);
    }

    public void recvMessage( ByteBuffer message, Object replyHandle ) {
        listener.recvMessage(message, replyHandle);
    }

    public void recvMessage( String message, Object replyHandle ) {
        listener.recvMessage(message, replyHandle);
    }
}

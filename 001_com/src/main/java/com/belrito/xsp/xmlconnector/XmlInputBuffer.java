/*
 * Feeds one in-memory ByteBuffer to a Coyote request as its body: the first doRead hands over all
 * remaining bytes in one chunk, and every later read reports end of input.
 */
package com.belrito.xsp.xmlconnector;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.apache.coyote.InputBuffer;
import org.apache.coyote.Request;
import org.apache.tomcat.util.buf.ByteChunk;

public class XmlInputBuffer implements InputBuffer {

    private static final ByteBuffer EMPTY_BUFFER = ByteBuffer.wrap(new byte[] { });

    ByteBuffer buff;

    public XmlInputBuffer(ByteBuffer buff) {
        this.buff = buff;
    }

    public XmlInputBuffer() {
        buff = null;
    }

    public void setByteBuffer(ByteBuffer buff) {
        this.buff = buff;
    }

    public int doRead(ByteChunk chunk, Request request)
            throws IOException {
        int len = buff.remaining();
        if (len == 0)
            return -1; // this means EOF

        byte[] content = buff.array();
        // The start index adds arrayOffset to position, so a buffer that views part of a larger
        // array still points at its first unread byte.
        chunk.setBytes(content, buff.arrayOffset() + buff.position(), len);
        // Swapping in the shared empty buffer makes the next doRead return -1 and available()
        // return 0.
        buff = EMPTY_BUFFER;
        return len;
    }

    public void endRequest() throws IOException {
        buff = EMPTY_BUFFER;
    }

    public int available() {
        return buff.remaining();
    }

}

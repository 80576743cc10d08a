/*
 * Collects a Coyote response body in memory: doWrite appends each chunk to the inherited byte
 * array, read decodes and empties it, and commit marks the buffer so reset is refused afterwards.
 */
package com.belrito.xsp.xmlconnector;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.coyote.ActionCode;
import org.apache.coyote.OutputBuffer;
import org.apache.coyote.Response;
import org.apache.tomcat.util.buf.ByteChunk;

/**
 * Output buffer collecting the response bytes in memory.
 */
@SuppressWarnings("serial")
public class XmlOutputBuffer extends ByteArrayOutputStream
        implements OutputBuffer
{

    private static final int INITIAL_CAPACITY = 256;

    private boolean committed;
    private Response coyoteResponse;

    public XmlOutputBuffer(Response response)
    {
        super(INITIAL_CAPACITY);
        this.coyoteResponse = response;
    }
    
    @Override
    public void reset()
    {
        // Reset also recycles the Coyote response, so it is allowed only until commit() has run.
        if (committed)
        {
            throw new IllegalStateException("buffer cannot be reset once it is commited");
        }
        super.reset();
        coyoteResponse.recycle();
    }
    
    @Override
    public int doWrite(ByteChunk chunk, Response res) throws IOException
    {
        // The committed flag is set only by commit(), so each write before that call sends the
        // commit action.
        if (!committed)
        {
            coyoteResponse.action(ActionCode.ACTION_COMMIT, null);
        }
        chunk.getStart();

        // Only the chunk's valid range is copied, and its length is returned as the count written.
        write(chunk.getBuffer(), chunk.getStart(), chunk.getLength());

        return chunk.getLength();
    }

    protected String read(String encoding) throws UnsupportedEncodingException
    {
        String ret = toString(encoding);
        // The inherited reset skips the committed check and the response recycle, so read still
        // works after commit().
        super.reset(); // no need for Xml reset
        return ret;
    }

    protected void commit() throws IOException
    {
        committed = true;
        coyoteResponse.setCommitted(true);
    }

    public void endRequest() throws IOException
    {
        if (!committed)
        {
            coyoteResponse.action(ActionCode.ACTION_COMMIT, null);
        }
    }

}

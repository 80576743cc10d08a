package com.belrito.xsp.io.xml;

import java.io.IOException;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.ReadableByteChannel;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * <P>
 * The simple xml reader reads tcp streams with xml documents in mind.  Its processor
 * does not validate the xml fragment or the xml document - it assumes that the data read from a tcp stream is well formed
 * for its contained document's root element.
 * </P>
 * <P>
 * The simple xml reader, supports "document roots", that is, the application can add one or more element names
 * that should match the root element of the last document in buffer.
 * </P>
 * 
 */
public class TcpSimpleXmlReader
{
    /**
     * 50000000 bytes. The cap is checked only when a whole received packet is added, so a buffered
     * message can exceed it by up to one packet before being dropped.
     */
    public static final int DEFAULT_OVERFLOW_LIMIT = 50000000;
    
    /*
     * The default buffer used to process the data from a tcp stream
     */
    private static final int DEFAULT_RX_BUFFER_SIZE = 1024;
    
    /*
     * Initial state
     */ 
    public static final int STATE_INIT        = 0;

    /*
     * State used to seek the xml declaration marker
     */ 
    public static final int STATE_HEADER_SEEK = 1;  
    
    /*
     * State used to read the xml declaration (line)
     */ 
    public static final int STATE_HEADER_READ = 2;

    /*
     * State used to seek an end tag marker
     */ 
    public static final int STATE_END_SEEK    = 3;
    
    /*
     * State used to read the first end tag (a "name" token)
     */ 
    public static final int STATE_END_READ    = 4; 

    /**
     * Indexed by state value, so the order must match the STATE_ constants.
     */
    public static final String[] STATE_NAMES =
    {    
        "STATE_INIT",
        "STATE_HEADER_SEEK",
        "STATE_HEADER_READ",
        "STATE_END_SEEK",
        "STATE_END_READ", 
    };
    
    public static final byte[] XMLDECL_BEGIN         = { 60, 63, 120, 109, 108}; // <?xml 
    public static final byte[] XMLDECL_END           = { 63, 62 };               // ?>
    public static final byte[] XMLETAG_BEGIN         = { 60, 47 };               // </ 
    public static final byte[] XMLETAG_END           = { 62 };                   // > (end = ending xml tag name, yes it's a misnomer)

    /*
     * Default connection listener
     */
    private Listener listener;

    /*
     * Message overflow mechanism
     */
    private int overflowLimit = DEFAULT_OVERFLOW_LIMIT;
    
    /*
     * The largest root element end tag
     */
    private int largestETag = 0;
    
    /*
     * See: {@link Listener}
     */
    public interface Listener
    {
        /**
         * Process a completed xml document
         * 
         * @param xc The connection the message was read from
         * @param message The xml message
         */
        public void processMessage(
                XmlConnection xc, 
                CharSequence message);
    }    

    /**
     * Constructor
     * 
     * @param listener The stream processing listener
     */
    public TcpSimpleXmlReader(
            Listener listener)
    {
      this.listener = listener;
    }

    /**
     * Constructor
     * 
     * @param listener The stream processing listener
     * @param overflowLimit The maximum size of a message, in bytes
     */
    public TcpSimpleXmlReader(
            Listener listener, 
            int overflowLimit)
    {
      this.listener = listener;
      this.overflowLimit = overflowLimit;
    }
    
    /**
     * Add a root element name. At runtime, when a document root is identified it will be matched against element
     * names that have been added through this method.
     * 
     * @param elementName The new name of root elements to identify
     */
    public void addDocumentRoot(
            String elementName) 
    {
        // Matching is done on these UTF-8 bytes. Example: root "BelritoDocument" gives
        // "</BelritoDocument>", 20 bytes.
        Charset utf8 = Charset.forName("UTF-8");
        ByteBuffer endTagBytes = utf8.encode(
                new StringBuilder()
                    .append("</")
                    .append(elementName)
                    .append(">")
                    .toString());

        // The first root fixes the mode, because end-tag reading either keeps or drops prefixes
        // for every root; a later root of the other kind throws. Duplicate names are added again.
        boolean prefixed = elementName.contains(":");

        // Make sure no mixing
        if (validEndTags.isEmpty())
            this.endTagWithPrefixes = prefixed;
        else if (prefixed != endTagWithPrefixes)
           throw new IllegalArgumentException("Cannot mix prefixed and non-prefixed root elements"); 
        
        // Save the largest end tag
        largestETag = endTagBytes.limit() > largestETag ? endTagBytes.limit() : largestETag;
        
        // Add to our list
        validEndTags.add(endTagBytes);
    }

    /**
     * Data to handle
     * 
     * @param conn The connection to handle
     * @param channel The connection's channel
     * 
     * @throws IOException read errors
     */
    public void handleReadable(
            XmlConnection conn, 
            ReadableByteChannel channel) 
        throws IOException
    {
        // Locking on the connection serializes reads on it, so its processor's state is never
        // driven by two threads at once.
        synchronized (conn) {
            
            // If no root elements have been added, then there's nothing for us
            // to process
            if (validEndTags.isEmpty())
                return;

            // The processor lives in the connection's user data; any other object stored there
            // makes this cast throw ClassCastException.
            ByteStreamProcessor processor = 
                (ByteStreamProcessor)conn.getUserData();
            if (processor == null) {
                processor = new ByteStreamProcessor();
                conn.setUserData(processor);
            }
            
            processor.processBytes(conn, channel);
        }
    }
    /**
     * 
     * <P>
     * This class processes the content of a byte stream and decodes each complete
     * document using UTF-8, or the encoding named in its xml declaration.
     * </P> 
     * 
     */
    private class ByteStreamProcessor
    {
        // See: STATE_XXX
        private int state = STATE_INIT;
        
        // The current stream marker
        private byte[] marker = null; 
        
        // The position of the last marker match
        private int matchIndex = 0; 

        // The xml declaration start
        private ByteBuffer xmlDecl = null;

        // The current end tag being read
        private ByteBuffer xmlETag = null;

        // A list holding parts of a message being assembled 
        private LinkedList<ByteBuffer> msgPackets = new LinkedList<ByteBuffer>();

        // The number of bytes that comprises a full msg
        private int msgBytes = 0;

        // Decoding support
        private CharBuffer decodedChunk = null;

        /*
         * Constructor
         */
        public ByteStreamProcessor() {

            // Reused for every decode call; longer documents are decoded in 512-char pieces.
            decodedChunk = CharBuffer.allocate(512);

            // Allocate the xml declaration's scanning buffer
            xmlDecl = ByteBuffer.allocate(128);
            
            // Allocate the buffer we'll use to match the root element
            xmlETag = ByteBuffer.allocate(largestETag);

            // Start scanning for the beginning of the first xml declaration (?xml) 
            gotoState(STATE_HEADER_SEEK);
        }

        /*
         * See: Object
         */
        public String toString()
        {
            String text = null;

            text = (state >= 0 && state < STATE_NAMES.length) 
                   ? STATE_NAMES[state] 
                   : "unknown state";
            text = new StringBuilder(text)
                .append(" matchIndex=")
                .append(matchIndex)
                .append("/")
                .append(marker.length)
                .toString();

            return text;
        }

        /**
         * Reads the available bytes from the channel and dispatches every complete document
         * 
         * @param conn The connection being read
         * @param channel The connection's channel
         * @throws IOException read errors or end of stream
         */
        public void processBytes(
                XmlConnection conn,
                ReadableByteChannel channel) 
            throws IOException
        {
            ByteBuffer packet = 
                ByteBuffer.allocate(DEFAULT_RX_BUFFER_SIZE);            
            boolean markerMatched = false;
            byte currentByte = 0;
            int bytesRead = 0;
         
            // Stops when read returns 0 (nothing more available now) or -1; on -1 the bytes
            // already read are processed before the exception is thrown.
            while ((bytesRead = channel.read(packet)) > 0) {

                // Prepare the packet to be processed
                packet.flip(); // Read mode
                // The mark is where this packet's share of the document starts. A saved packet is
                // reset to it, so decoding skips bytes that were already consumed, such as the
                // declaration.
                packet.mark(); // We will use this to commit this packet, by cutting it off at the mark 
                
                while (packet != null && packet.hasRemaining()) {
                    
                    currentByte  = packet.get();
                    markerMatched = false;
                    
                    // Keep track of the scanner in-matching
                    if (marker != null) {
                        // A mismatching byte equal to marker[0] restarts the match at 1: "<<?xml"
                        // still matches "<?xml" at the second '<'.
                        if (currentByte == marker[matchIndex]) {
                            matchIndex++;
                        } else if (currentByte == marker[0]) {
                            matchIndex = 1;
                        } else {
                            matchIndex = 0;
                        }
                        
                        if (matchIndex >= marker.length)
                            markerMatched = true;
                    }

                    switch (state) {
                    case STATE_HEADER_SEEK:
                        // Scanning for the <?xml token
                        if (markerMatched) {
                            xmlDecl.clear();
                            xmlDecl.put(XMLDECL_BEGIN);
                            gotoState(STATE_HEADER_READ); 
                        }
                        break;

                    case STATE_HEADER_READ:
                        // We scan the full xml declaration which terminates with ?>. We don't
                        // expect this to be longer than the length of xmlDecl...
                        try {
                            xmlDecl.put(currentByte);
                        } catch (BufferOverflowException oo) {
                            gotoState(STATE_HEADER_SEEK);
                            // TODO log
                        }

                        if (markerMatched) {

                            // Set the mark at the current position, which is the last byte of the xml declaration
                            packet.mark();
                            
                            msgBytes = xmlDecl.position();
                            
                            // Flipped so decodeDocument reads the declaration from index 0.
                            xmlDecl.flip();

                            // We'll reject this message unless one of the listeners registers for
                            // messages with this root element name
                            gotoState(STATE_END_SEEK);
                        }
                        break;

                    case STATE_END_SEEK:
                        if (markerMatched) {
                            xmlETag.clear();
                            xmlETag.put(XMLETAG_BEGIN);
                            gotoState(STATE_END_READ);
                        }
                        // The packet ends mid-document: it is kept whole and nulled so the inner
                        // loop exits, and the next read gets a new buffer.
                        if (!packet.hasRemaining()) {

                            // Save the packet in the receive list
                            msgPackets.add(packet);
                            msgBytes += packet.limit();

                            // Move to the mark so we consider the packet read
                            packet.reset();
                            packet = null; // This kills the processBytes(..) loop indirectly
                            
                            // Over the limit, the buffered parts are dropped and scanning resumes
                            // at the next "<?xml"; nothing is reported to the connection.
                            if (msgBytes > overflowLimit) {
                             
                                // TODO return fault to connection

                                // Done with this message
                                msgPackets.clear();

                                gotoState(STATE_HEADER_SEEK);    
                            }
                        }
                        break;

                     case STATE_END_READ:
                         boolean documentEndFound = false;
                         
                         // Save this byte. Capping is kind of meaningless here because
                         // we can't do reallocations even if we wanted to. We have no
                         // idea where the message ends.
                         try {
                             // If there was no namespace prefix in our expected root element name
                             // and that there happens to be one in the document, end-tag matching for
                             // this packet will fail. To solve this issue, we reset the end tag pattern
                             // if the current byte is a colon.
                             // 
                             // NOTE: Does not support document roots that actually have colons in their names.
                             if ((currentByte != ':') || (endTagWithPrefixes)) {
                                 xmlETag.put(currentByte);
                             } else {
                                 xmlETag.clear();
                                 xmlETag.put(XMLETAG_BEGIN);
                             }
                         } catch (BufferOverflowException oo) {
                             // An end tag longer than the largest root cannot match, so capture
                             // stops and the scan looks for the next "</".
                             gotoState(STATE_END_SEEK);
                             // TODO log
                         }

                         // Try to match the root element on every end tag
                         if (markerMatched) {
                             // compareTo compares only remaining bytes, so a match needs the same
                             // length and the same content as a registered tag.
                             xmlETag.flip();
                             
                             for (ByteBuffer expectedETag : validEndTags) { 
                                 // Now this is good...we have it
                                 if (xmlETag.compareTo(expectedETag) == 0) {
                                     documentEndFound = true;
                                     break;
                                 }
                             }
                         }
                                                  
                         // We have a complete document
                         if (documentEndFound) {
                             
                             // Kept so scanning can resume after the end tag in this same packet,
                             // where the next document may already begin.
                             int originalLimit = packet.limit();
                             int currentPosition = packet.position();
                             
                             // Packet reading part...
                             packet.limit(packet.position()); // limit = current byte (inclusive)
                             packet.reset();
                             msgPackets.add(packet);
                             msgBytes += packet.limit();
                             
                             // Dispatch the message                             
                             try {
                                // A decode or listener exception drops this message only; the
                                // reader goes on to the next one.
                                CharSequence msg = decodeDocument();
                                listener.processMessage(conn, msg);
                             } catch (Exception oo) {
                                 // TODO error handling
                             }

                             // Cleanup and prepare for the next message
                             msgPackets.clear();
                             
                             packet.limit(originalLimit); // read mode 
                             packet.position(currentPosition);
                             
                             gotoState(STATE_HEADER_SEEK);
                             break;
                         } else if (!packet.hasRemaining()) {

                             // Save the packet in the receive list
                             msgPackets.add(packet);
                             msgBytes += packet.limit();

                             // Move to the mark so we consider the packet read
                             packet.reset();
                             packet = null; // This kills the processBytes(..) loop indirectly
                             
                             if (msgBytes > overflowLimit) {
                              
                                 // TODO return fault to connection

                                 // Done with this message
                                 msgPackets.clear();

                                 gotoState(STATE_HEADER_SEEK);    
                             }
                         }

                         // A re-scan will be needed
                         if (markerMatched)
                             gotoState(STATE_END_SEEK);
                         
                     default:
                         break;
                    }
                }
                
                packet = ByteBuffer.allocate(DEFAULT_RX_BUFFER_SIZE);
            }
            
            if (bytesRead == -1)
                throw new IOException("Channel reported EOF");
        }


        /*
         * Sets the connection state
         * 
         * @param nextState The state to set
         */
        private void gotoState(
                int nextState)
        {
            switch (nextState) {
                case STATE_HEADER_SEEK:
                    marker = XMLDECL_BEGIN;
                    break;
                case STATE_HEADER_READ:
                    marker = XMLDECL_END;
                    break;
                case STATE_END_SEEK:
                    marker = XMLETAG_BEGIN;
                    break;
                case STATE_END_READ:
                    marker = XMLETAG_END;
                    break;
                default:
                    marker = null;        
            }
            
            // Resetting matchIndex keeps a partial match from carrying over into the next marker.
            matchIndex = 0;
            state = nextState;
        }

        /*
         * Decodes the message returned as a charsequence
         * 
         * @return The message decoded as a character sequence
         * 
         * @throws CharacterCodingException decoding errors
         */
        private CharSequence decodeDocument() throws CharacterCodingException
        {
            // Determine the encoding of the ByteBuffer
            CharsetDecoder decoder = null;
            CoderResult decodeResult = null;
            StringBuilder document = new StringBuilder();
            Matcher msgEncodingMatcher = null;
            
            // Use UTF-8 by default
            decoder = Charset.forName("UTF-8").newDecoder();
            decoder.onMalformedInput(CodingErrorAction.REPLACE);
            decoder.onUnmappableCharacter(CodingErrorAction.REPLACE);
    
            // Enable default encoding to handle decode errors that happen before the initial
            // xml declaration informs us of the message's encoding scheme. 
            decodedChunk.clear();
            // The declaration is decoded as UTF-8 first, only to read its encoding attribute. 128
            // bytes produce at most 128 chars, well under the 512-char buffer.
            decodeResult = decoder.decode(xmlDecl, decodedChunk, true /* eof */);
            decoder.reset();
            
            if (decodeResult.isError() || decodeResult.isOverflow()) 
                decodeResult.throwException();
            
            // Extract the message encoding as defined in the xml declaration 
            decodedChunk.flip();
            msgEncodingMatcher = msgEncodingRegexp.matcher(decodedChunk);
            // An unknown or unsupported name makes Charset.forName throw; the caller catches it
            // and drops the message.
            if (msgEncodingMatcher.find()) {
                // This field belongs to the reader, so it holds the encoding of the most recent
                // document from any connection.
                lastMessageEncoding = msgEncodingMatcher.group(1);            
                // Compared with the canonical name "UTF-8"; a differently cased "utf-8" still gets
                // a fresh decoder.
                if (!lastMessageEncoding.equals(decoder.charset().name())) {
                    decoder = Charset.forName(msgEncodingMatcher.group(1)).newDecoder();
                    decoder.onMalformedInput(CodingErrorAction.REPLACE);
                    decoder.onUnmappableCharacter(CodingErrorAction.REPLACE);
                }
            } else {
                lastMessageEncoding = "UTF-8";            
            }
            
            // Rewound and placed first, so the declaration is decoded again with the chosen
            // decoder as part of the document.
            xmlDecl.rewind();
            msgPackets.addFirst(xmlDecl);
            
            // Bytes of a character split across packets are carried into the next packet.
            ByteBuffer carry = null;
            for (ByteBuffer packet : msgPackets) {
                if (carry != null) {
                    ByteBuffer joined = ByteBuffer.allocate(carry.remaining() + packet.remaining());
                    joined.put(carry).put(packet);
                    joined.flip();
                    packet = joined;
                    carry = null;
                }
                for (; packet.hasRemaining(); ) {
                    
                    decodedChunk.clear();
                    CoderResult coderResult = decoder.decode(packet, decodedChunk, false /* eof */);
                    
                    if (coderResult.isError()) 
                        coderResult.throwException();

                    decodedChunk.flip();
                    // On overflow the full 512-char chunk is appended and decoding continues from
                    // where it stopped.
                    document.append(decodedChunk);

                    if (coderResult.isUnderflow() && packet.hasRemaining()) {
                        carry = packet;
                        break;
                    }
                } // for
            } // for
            
            return document;        
        }
    }
    
    // Regex to detect the charset used for the xml document
    private Pattern msgEncodingRegexp = 
        Pattern.compile("^<\\?xml\\s+.*encoding=\"([A-Za-z]([A-Za-z0-9\\._]|-)*)\"", Pattern.DOTALL);
    
    // Expected end tags
    private LinkedList<ByteBuffer> validEndTags = new LinkedList<ByteBuffer>();                
    
    // True means that the registered root element names include a namespace prefix.
    private boolean endTagWithPrefixes = false;
    
    // The last detected message encoding
    private String lastMessageEncoding = "UTF-8";
    
    /**
     * Provides access to the encoding used for xml message read from a readable channel.
     * The encoding is specified in the xml document's header (<?xml ... encoding="..."?>.
     * 
     * @return The last used encoding
     */
    public String getLastMessageEncoding()
    {
        return lastMessageEncoding;
    }
}

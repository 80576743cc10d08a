package com.belrito.xsp.io;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicLong;

public class BcctPacket
{
    /** 4 ASCII chars, 'B','C','C','T' */
    public static final byte[] DELIMITER                = new byte[] {0x42, 0x43, 0x43, 0x54};
    public static final int VERSION_MAJOR               = 1;
    public static final int VERSION_MINOR               = 1;
    
    /** Message types */
    public static final byte TYPE_PROT_REG_REQUEST      = 0x00;
    public static final byte TYPE_PROT_REG_RESPONSE     = 0x01;
    public static final byte TYPE_MESSAGE               = 0x02;
    public static final byte TYPE_RESPONSE              = 0x03;
    public static final byte TYPE_KEEP_ALIVE            = 0x04;
    public static final byte TYPE_PROT_UNREG            = 0x05; // Protocol unregistration
    
    /** Reply modes */
    public static final byte REPLY_NOT_EXPECTED         = 0x00;
    public static final byte REPLY_EXPECTED             = 0x01;
    public static final long REPLYTO_ID_NONE            = 0xFFFFFFFFFFFFFFFFL;
    
    /** The largest payload a received header may announce, the XML reader's message limit */
    public static final int MAX_PAYLOAD_SIZE            = 50000000;
    
    
    /** Status types (in reply) */
    public static final byte STATUS_SUCCESS             = 0x00;
    public static final byte STATUS_ERROR               = 0x01;
    public static final byte STATUS_EXCEPTION_MESSAGE   = 0x02;
    
    
    protected Header         header                    = null;
    protected ByteBuffer     payload                   = null;
    

    /**
     * Server requires a Protocol ID and a Message Type when constructing a new Packet
     * 
     * @param protocol
     * @param type
     */
    public BcctPacket(short protocol, byte type)
    {
    	this.header = new Header();
        header.protocol = protocol;
        header.type = type;
    }

    
    /**
     * When using only the msgid from a BcctPacket to create a reply, this method can be used
     * 
     * @return The packet that can be replied with, or null if this packet type has no reply
     */
    public BcctPacket createReplyPacket()
    {
        byte messageType = TYPE_RESPONSE;
        BcctPacket replyPacket;
        
        switch(header.type)
        {
        case TYPE_PROT_REG_REQUEST:
            messageType = TYPE_PROT_REG_RESPONSE;
            break;
            
        case TYPE_MESSAGE:
            messageType = TYPE_RESPONSE;
            break;
            
        case TYPE_KEEP_ALIVE:
            messageType = TYPE_KEEP_ALIVE;
            break;
            
        default:
            return null;
        }
        
        replyPacket = new BcctPacket(header.protocol, messageType);
        replyPacket.header.repliesTo = header.msgId;
        
        return replyPacket;
    }

    
    /**
     * Get the Protocol ID of the immediate BCCP
     * 
     * @return The Protocol ID
     */
    public short getProtocol()
    {
        return header.protocol;
    }
    
    
    /**
     * Get the Message Type of the immediate message/response
     * 
     * @return The Message Type
     */
    public byte getMsgType()
    {
        return header.type;
    }
    
    
    /**
     * Get the Message ID 
     * 
     * @return The Message ID
     */
    public long getMessageId()
    {
        return header.msgId;
    }
    
    /**
     * Determine whether a reply is expected for this packet
     * @return The boolean value to determine if a reply is expected
     */
    public boolean isReplyExpected()
    {
        if(header.replyExpected == REPLY_EXPECTED)
        {
            return true;
        }
        
        return false;
    }
    
    public void setReplyExpected(boolean expected)
    {
    	header.replyExpected = (expected) ? REPLY_EXPECTED : REPLY_NOT_EXPECTED;
    }

    
    /**
     * Get the "reply to" Message Id for response messages
     * 
     * @return The "Replies To Message ID"
     */
    public long getRepliesToId()
    {
        return header.repliesTo;
    }
    
    
    /**
     * Determine if this packet has the error status set
     * @return The boolean value to determine if this packet is regarded as an error
     */
    public boolean isError()
    {
        if(header.status == STATUS_ERROR)
        {
            return true;
        }
        
        return false;
    }
    
    /**
     * Determine if this packet is regarded as a message
     * @return The boolean value to determine if this packet is a message
     */
    public boolean isMessage()
    {
    	if(header.type == TYPE_MESSAGE)
    	{
    		return true;
    	}
    	
    	return false;
    }

    
    /**
     * Get error code of the immediate message/response
     * 
     * @return The error code of the message
     */
    public byte getErrorCode()
    {
        return header.errorCode;
    }
    
    
    /**
     * Set the error code for this response
     */
    public void setErrorCode(byte errorCode)
    {
        header.errorCode = errorCode;
        header.status = (errorCode == BcctConstants.ERROR_CODE_NONE) ? BcctPacket.STATUS_SUCCESS : BcctPacket.STATUS_ERROR;
    }
  
    
    /**
     * Get the time remaining until the server expects a Keep Alive packet
     *
     * @return The number of seconds until the next Keep Alive should ARRIVE or LEAVE (send)
     */
    public short getNextKeepAlive()
    {
        return header.nextKeepAlive;
    }
    
    
    /**
    * Set the time remaining until another Keep alive message arrives (or is sent)
    * @param nextKeepAlive is the time in seconds (16 bit type)
    */
    public void setNextKeepAlive(short nextKeepAlive)
    {
        header.nextKeepAlive = nextKeepAlive;
    }
    
    
    /**
     * Get payload of the immediate message/response
     * 
     * @return The payload buffer
     */
    public ByteBuffer getPayload()
    {
        return payload;
    }
    
    
    /**
     * Set payload of the immediate message/response
     * The remaining bytes of the buffer are taken as the payload size.
     * 
     * @param buffer Reference to the buffer of the payload.
     */
    public void setPayload(ByteBuffer buffer)
    {
        payload = (buffer != null) ? buffer.slice().order(buffer.order()) : null;
        header.payloadSize = (buffer != null) ? buffer.remaining() : 0;
    }
    

    /**
     * Serialize the packet into one or two buffers (Header and Payload)
     * 
     * @return An array of buffer(s)
     */
    public ByteBuffer[] serialize()
    {
        ByteBuffer[] buffers = new ByteBuffer[1 + ((payload != null) ? 1 : 0)];
        
        buffers[0] = header.serialize();
        
        // Include the payload
        if (payload != null)
        {
            payload.rewind();
            buffers[1] = payload;
        }
        
        return buffers;
    }
    

    /**
     * Create a packet from a serialized header buffer
     * 
     * @param headerBuffer Buffer holding the serialized header
     * @return A packet that fits the received Header, or null if the header is invalid or announces
     *         a payload larger than MAX_PAYLOAD_SIZE
     */
    public static BcctPacket deSerialize(ByteBuffer headerBuffer)
    {
        BcctPacket packet = null;

        // create header
        Header header = Header.deSerialize(headerBuffer); 
        
        if (header != null && header.payloadSize <= MAX_PAYLOAD_SIZE)
        {
            packet = new BcctPacket(header);
            
            if(header.payloadSize > 0)
            {
                packet.payload = ByteBuffer.allocate(header.payloadSize);
            }
        }
	
		return packet;
    }
    
    
    /**
     * Convert a message type ID to a String representation
     * 
     * @param type The message type as an int
     * @return Message type String
     */
    public static String typeToString(int type)
    {
    	switch (type)
    	{
    	case BcctPacket.TYPE_PROT_REG_REQUEST:
    		return "PROTOCOL REGISTRATION REQUEST";
       	case BcctPacket.TYPE_PROT_REG_RESPONSE:
        	return "PROTOCOL REGISTRATION RESPONSE";
        case BcctPacket.TYPE_MESSAGE:
        	return "MESSAGE";
        case BcctPacket.TYPE_RESPONSE:
        	return "RESPONSE";
        case BcctPacket.TYPE_KEEP_ALIVE:
        	return "KEEP_ALIVE";
        case BcctPacket.TYPE_PROT_UNREG:
        	return "PROTOCOL UNREGISTRATION";
        default:
        	return "Unknown (" + type + ")";
    	}
    }
    
    
    /**
     * Convert a status type to a String for readability
     * 
     * @param status The type in the Packet object
     * @return The type as a string
     */
    public static String statusToString(int status)
    {
    	switch (status)
    	{
    	case BcctPacket.STATUS_SUCCESS:
    		return "SUCCESS";
    	case BcctPacket.STATUS_ERROR:
    		return "ERROR";
    	case BcctPacket.STATUS_EXCEPTION_MESSAGE:
    		return "EXCEPTION";
    	default:
    		return "Unknown (" + status + ")";
    	}
    }

    
    /**
     * Convert the contents of the header to an XML style string block
     * 
     * @return The packet as a string
     */
    public String toString()
    {
    	StringBuilder builder = new StringBuilder();
    	builder.append("<BcctPacket>\n");
    	builder.append(header.toString());
    	builder.append("</BcctPacket>\n");
    	
    	return builder.toString();
    }
    
    
	private BcctPacket(Header header)
	{
		this.header = header;
	}
	
	protected static class Header
	{  
	    /** The size of a header, including the 4 bytes serialization delimiter */
	    protected static final int HEADER_SERIALIZED_SIZE  = 36;
	    
	    private static AtomicLong  nextMsgId               = new AtomicLong();

		protected short            versionMajor            = VERSION_MAJOR;
		protected short            versionMinor            = VERSION_MINOR;
	    protected long             msgId                   = 0;
	    protected byte             type                    = TYPE_PROT_REG_REQUEST;
	    protected byte             replyExpected           = REPLY_NOT_EXPECTED;   
	    protected byte             status                  = STATUS_SUCCESS;
	    protected byte             errorCode               = BcctConstants.ERROR_CODE_NONE;
	    protected short            protocol                = BcctConstants.APP_PROTOCOL_NONE;
	    protected short            nextKeepAlive           = 0;
	    protected long             repliesTo               = REPLYTO_ID_NONE;
	    protected int              payloadSize             = 0;
	    
	    
	    /** Constructor for deserialized Headers */
	    protected Header(long msgId)
	    {
	    	this.msgId = msgId;
	    }
	    
	    /**
	     *  Constructor for locally created Headers
	     *  All created headers get a unique message id
	     */
	    public Header()
	    {
	        this(nextMsgId.getAndIncrement());
	    }
	    
	    
	    /**
	     * Serialize the header
	     * 
	     * @return The ByteBuffer representing the header
	     */
	    public ByteBuffer serialize()
	    {
	    	ByteBuffer	buffer = ByteBuffer.allocate(HEADER_SERIALIZED_SIZE);
	    	
	    	buffer.put(DELIMITER); 	        		// ASCII BCCT
	    	buffer.putShort(versionMajor);  		// 2 bytes major version, should be 1
	    	buffer.putShort(versionMinor);  		// 2 bytes minor version, should be 1
	        buffer.putLong(msgId);          		// 8 bytes
	        buffer.put(type);               		// 1 byte
	        buffer.put(replyExpected);      		// 1 byte
	        buffer.put(status);             		// 1 byte
	        buffer.put(errorCode);          		// 1 byte
	        buffer.putShort(protocol);      		// 2 bytes
	        buffer.putShort(nextKeepAlive); 		// 2 bytes
	        buffer.putLong(repliesTo);      		// 8 bytes
	        buffer.putInt(payloadSize);     			// 4 bytes
	        //Total 4+2+2+8+1+1+1+1+2+2+8+4 = 36 bytes
	        
	        buffer.flip();
	        
	        return buffer;
	    }
	    
	    
	    public static Header deSerialize(ByteBuffer buffer)
	    {
	    	Header	header = null;
	    	
	    	// Check size
	    	if (buffer.remaining() < HEADER_SERIALIZED_SIZE)
	    	{
	    		return header;
	    	}
	    	
	    	header = new Header(0);
	    	
	    	// Check delimiter
	    	byte[] payload = new byte[BcctPacket.DELIMITER.length]; 
	        
	    	buffer.get(payload, 0, payload.length);
	
	        if (Arrays.equals(payload, BcctPacket.DELIMITER))
	        {
	           	header.versionMajor = buffer.getShort();
	           	header.versionMinor = buffer.getShort();
	            header.msgId = buffer.getLong();
	            header.type = buffer.get();
	            header.replyExpected = buffer.get();
	            header.status = buffer.get();
	            header.errorCode = buffer.get();
	            header.protocol = buffer.getShort();
	            header.nextKeepAlive = buffer.getShort();
	            header.repliesTo = buffer.getLong(); //8 bytes
	            header.payloadSize = buffer.getInt();        
	        }
	        else
	        {
	        	header = null;
	        }
			
			return header;
	    }
	    
	    /**
	     * Convert the object to it's String state
	     * 
	     * @return String representation of the header
	     */
	    public String toString()
	    {
	        StringBuilder builder = new StringBuilder();
	        builder.append("<header>\n");
	        builder.append("  <version>").append(versionMajor).append('.').append(versionMinor).append("</version>\n");
	        builder.append("  <id>").append(msgId).append("</id>\n");
	        builder.append("  <type>").append(BcctPacket.typeToString(type)).append("</type>\n");
	        builder.append("  <protocol>").append(BcctConstants.protocolToString(protocol)).append("</protocol>\n");
	        builder.append("  <status>").append(BcctPacket.statusToString(status)).append("</status>\n");
	        builder.append("  <errorCode>").append(BcctConstants.errorCodeToString(errorCode)).append("</errorCode>\n");
	        builder.append("  <replyExpected>").append(replyExpected).append("</replyExpected>\n");
	        builder.append("  <repliesTo>").append(repliesTo).append("</repliesTo>\n");
	        builder.append("  <nextKeepAlive>").append(nextKeepAlive).append("</nextKeepAlive>\n");
	        builder.append("  <payloadSize>").append(payloadSize).append("</payloadSize>\n");
	        builder.append("</header>\n");
	        
	        return builder.toString();
	    }
	}
}

package com.belrito.xsp.ocip;

import com.belrito.xsp.xml.XMLBuilder;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;

/**
 * An OCI-P request document: the user id, then one command of the request's type holding the
 * request's fields.
 */
abstract class OciRequest
{
    /** The command type, the xsi:type of the command element. */
    private final String commandType;

    /** The user id written before the command. */
    private final String userId;

    protected OciRequest (String commandType, String userId)
    {
        this.commandType = commandType;
        this.userId = userId;
    }

    /**
     * Appends the fields of the command.
     */
    protected abstract void appendFields (StringBuilder msg);

    /**
     * Appends one field, its value escaped.
     */
    protected static void appendField (StringBuilder msg, String tag, String value)
    {
        msg.append ('<').append (tag).append ('>').append (XMLBuilder.escape (value)).append ("</").append (tag).append ('>');
    }

    /**
     * Encodes the document; a null encoding name encodes it as UTF-8.
     *
     * @return the bytes, or null when they can't be encoded
     */
    public ByteBuffer encode (String encoding)
    {
        CharsetEncoder encoder = Charset.forName ((encoding != null) ? encoding : "UTF-8").newEncoder ();
        encoder.onMalformedInput (CodingErrorAction.REPLACE);
        encoder.onUnmappableCharacter (CodingErrorAction.REPLACE);
        try {
            return encoder.encode (CharBuffer.wrap (toXml ((encoding != null) ? encoding : "UTF-8")));
        }
        catch (CharacterCodingException e) {
            return null;
        }
    }

    public String toXml (String encoding)
    {
        StringBuilder msg = new StringBuilder ();
        msg.append ("<?xml version=\"1.0\" encoding=\"").append (encoding).append ("\"?>");
        msg.append ("<BelritoDocument protocol=\"OCI\" xmlns=\"C\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">");
        msg.append ("<userId xmlns=\"\">").append (XMLBuilder.escape (userId)).append ("</userId>");
        msg.append ("<command xmlns=\"\" xsi:type=\"").append (commandType).append ("\">");
        appendFields (msg);
        msg.append ("</command></BelritoDocument>");
        return msg.toString ();
    }
}

package com.belrito.xsp.ocic;

import com.belrito.xsp.xml.XMLBuilder;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;

/**
 * The class encapsulates a Connection Registration Request.
 */
public class ConnectionRegistrationRequest
{

	/** The application id. */
	private String applicationId;

	/**
	 * Instantiates a new connection registration request.
	 * 
	 * @param applicationId
	 *          the application id
	 */
	public ConnectionRegistrationRequest (String applicationId)
	{
		this.applicationId = applicationId;
	}

	/**
	 * Encode.
	 * 
	 * @param encoding
	 *          the encoding
	 * @return the byte buffer
	 */
	public ByteBuffer encode (String encoding)
	{
		String msg = null;
		ByteBuffer bytes = null;
		CharsetEncoder encoder = null;

		// The same encoding name goes into the XML declaration and picks the charset below; a null
		// name encodes the bytes as UTF-8.
		msg = this.toXml ((encoding != null) ? encoding : "UTF-8");

		encoder = Charset.forName ((encoding != null) ? encoding : "UTF-8").newEncoder ();

		// With REPLACE, characters the charset cannot represent become its replacement bytes
		// instead of failing the encode.
		encoder.onMalformedInput (CodingErrorAction.REPLACE);
		encoder.onUnmappableCharacter (CodingErrorAction.REPLACE);

		try
		{
			bytes = encoder.encode (CharBuffer.wrap (msg));
		}
		catch (CharacterCodingException e)
		{
		}

		return bytes;
	}

	/**
	 * To xml.
	 * 
	 * @param encoding
	 *          the encoding
	 * @return the string
	 */
	public String toXml (String encoding)
	{
		StringBuilder msg = new StringBuilder ();

		msg.append ("<?xml version=\"1.0\" encoding=\"").append (encoding).append ("\"?>");
		msg.append ("<OCICMessage");
		msg.append (" xmlns=\"http://schema.belrito.com/oci-c\"");
		msg.append (" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"");
		msg.append (" xsi:type=\"ConnectionRegistrationRequest\">");

		// The id is escaped so markup characters in it cannot break the message.
		msg.append ("<applicationId>").append (XMLBuilder.escape (this.applicationId)).append ("</applicationId>");

		msg.append ("</OCICMessage>");

		return msg.toString ();
	}

}

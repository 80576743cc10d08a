package com.belrito.xsp.ocip;

import com.belrito.xsp.xml.XMLBuilder;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The Class AuthenticationVerifyRequest14sp8.
 */
public class AuthenticationVerifyRequest14sp8
{

/** The Constant TAG_COMMAND. */
public static final String TAG_COMMAND = "command";

/** The Constant TAG_USERID. */
public static final String TAG_USERID = "userId";

/** The Constant TAG_XSITYPE_ATTRIB. */
public static final String TAG_XSITYPE_ATTRIB = "xsi:type";

/** The Constant TAG_XSITYPE_VALUE. */
public static final String TAG_XSITYPE_VALUE = "AuthenticationVerifyRequest14sp8";

/** The Constant TAG_LOGIN_TOKEN. */
public static final String TAG_LOGIN_TOKEN = "loginToken";

/** The Constant TAG_PHONE_NUMBER. */
public static final String TAG_PHONE_NUMBER = "phoneNumber";

/** The Constant TAG_PASSWORD. */
public static final String TAG_PASSWORD = "password";

/** The Constant TAG_PASSCODE. */
public static final String TAG_PASSCODE = "passcode";

/** The Constant VALUE_OBFUSCATED. */
public static final String VALUE_OBFUSCATED = "********";

/**
 * The supported authentication modes.
 */
public enum AuthenticationMode {
    /**
     * The mode decides which pair of fields the three-argument constructor fills.
     */
    UsernamePassword,
    PhoneNumberPassCode,
    Token
}

/**
 * The user id.
 */
String userId = null;

/**
 * The password.
 */
String password = null;

/**
 * The token.
 */
String token = null;

/**
 * The phone number.
 */
String phoneNumber = null;

/**
 * The pass code.
 */
String passCode = null;

/**
 * Instantiates a new authentication verify request14sp8.
 */
protected AuthenticationVerifyRequest14sp8 ()
{
}

/**
 * Instantiates a new authentication verify request14sp8.
 *
 * @param userId
 *          the user id
 * @param password
 *          the password
 */
public AuthenticationVerifyRequest14sp8 (String userId, String password)
{
	// The two-argument form is always the user id and password mode.
	this (userId, password, AuthenticationMode.UsernamePassword);
}

/**
 * Instantiates a new authentication verify request14sp8.
 *
 * @param userIdOrPhoneNumber
 *          the user id, or the phone number in phone number mode
 * @param credentials
 *          the password, token or passcode, depending on the mode
 * @param mode
 *          the authentication mode
 */
public AuthenticationVerifyRequest14sp8 (String userIdOrPhoneNumber, String credentials, AuthenticationMode mode)
{
	// Both values must be non-null; mode must be non-null too, since equals is called on it.
	if (userIdOrPhoneNumber == null | credentials == null) {
		throw new IllegalArgumentException ("Values cannot be null");
	}
	if (mode.equals (AuthenticationMode.PhoneNumberPassCode)) {
		this.phoneNumber = userIdOrPhoneNumber;
		this.passCode = credentials;
	}
	else if (mode.equals (AuthenticationMode.Token)) {
		this.userId = userIdOrPhoneNumber;
		this.token = credentials;
	}
	else {
		// Any mode other than the two tested above is taken as user id and password.
		this.userId = userIdOrPhoneNumber;
		this.password = credentials;
	}
}

/**
 * Gets the user id.
 *
 * @return the user id
 */
public String getUserId ()
{
	return this.userId;
}

/**
 * Gets the phone number.
 *
 * @return the phone number
 */
public String getPhoneNumber ()
{
	return this.phoneNumber;
}

/**
 * Gets the token.
 *
 * @return the token
 */
public String getToken ()
{
	return this.token;
}

/**
 * Gets the password.
 *
 * @return the password
 */
public String getPassword ()
{
	return this.password;
}

/**
 * Gets the passcode.
 *
 * @return the passcode
 */
public String getPasscode ()
{
	return this.passCode;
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

	msg = this.toXml ((encoding != null) ? encoding : "UTF-8", false);

	// A null encoding name encodes the bytes as UTF-8.
	encoder = Charset.forName ((encoding != null) ? encoding : "UTF-8").newEncoder ();

	// With REPLACE, characters the charset cannot represent become its replacement bytes instead
	// of failing the encode.
	encoder.onMalformedInput (CodingErrorAction.REPLACE);
	encoder.onUnmappableCharacter (CodingErrorAction.REPLACE);

	try {
		bytes = encoder.encode (CharBuffer.wrap (msg));
	}
	catch (CharacterCodingException e) {
	}

	return bytes;
}

/**
 * Decode.
 *
 * @param raw
 *          the raw
 * @return the authentication verify request14sp8
 * @throws Exception
 *           the exception
 */
public static AuthenticationVerifyRequest14sp8 decode (ByteBuffer raw) throws Exception
{
	AuthenticationVerifyRequest14sp8 obj = null;
	SAXParser parser = null;

	// Only buffers with a backing array are parsed; for null or a direct buffer the result is
	// null.
	if ((raw != null) && (raw.hasArray ())) {

		obj = new AuthenticationVerifyRequest14sp8 ();

		// external entities and DTDs are not resolved
		SAXParserFactory factory = SAXParserFactory.newInstance ();
		factory.setFeature ("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature ("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature ("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

		parser = factory.newSAXParser ();

		// Only the bytes between the buffer's position and limit are parsed.
		parser.parse (new ByteArrayInputStream (raw.array (), raw.arrayOffset () + raw.position (), raw.remaining ()), obj.getDecoder ());

		return obj;
	}

	return null;
}

/**
 * To xml.
 *
 * @param encoding
 *          the encoding
 * @param obfuscate
 *          the obfuscate
 * @return the string
 */
public String toXml (String encoding, boolean obfuscate)
{
	StringBuilder msg = new StringBuilder ();

	msg.append ("<?xml version=\"1.0\" encoding=\"").append (encoding).append ("\"?>");

	msg.append ("<BelritoDocument");
	msg.append (" protocol=\"OCI\"");
	msg.append (" xmlns=\"C\"");
	msg.append (" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">");

	String escapedUserId = null;

	if (userId != null) {
		escapedUserId = XMLBuilder.escape (userId);
	}

	String escapedPhoneNumber = (phoneNumber != null) ? XMLBuilder.escape (phoneNumber) : phoneNumber;

	// A set user id wins: the outer element is then userId, and the phone number is written only
	// when no user id is set.
	if (escapedUserId != null) {
		msg.append ("<" + TAG_USERID + " xmlns=\"\">").append (escapedUserId).append ("</" + TAG_USERID + ">");
	}
	else {
		msg.append ("<" + TAG_PHONE_NUMBER + " xmlns=\"\">").append (escapedPhoneNumber).append ("</" + TAG_PHONE_NUMBER + ">");
	}

	msg.append ("<command xmlns=\"\" " + TAG_XSITYPE_ATTRIB + "=\"" + TAG_XSITYPE_VALUE + "\">");

	// Branch order matters: a token is sent alone, before any password, then user id with
	// password, then phone number with passcode.
	if (token != null) {
		msg.append ("<" + TAG_LOGIN_TOKEN + ">").append (XMLBuilder.escape (token)).append ("</" + TAG_LOGIN_TOKEN + ">");
	}
	else if (escapedUserId != null) {
		msg.append ("<" + TAG_USERID + " " + TAG_XSITYPE_ATTRIB + "=\"UserId\">")
			.append (escapedUserId)
			.append ("</" + TAG_USERID + ">");
		msg.append ("<" + TAG_PASSWORD + " " + TAG_XSITYPE_ATTRIB + "=\"Password\">");
		// The mask is a fixed eight asterisks, so the output does not reveal the password's
		// length.
		msg.append (obfuscate ? VALUE_OBFUSCATED : XMLBuilder.escape(password));
		msg.append ("</" + TAG_PASSWORD + ">");
	}
	else if (phoneNumber != null){
		msg.append ("<" + TAG_PHONE_NUMBER + " " + TAG_XSITYPE_ATTRIB + "=\"DN\">").append (escapedPhoneNumber).append ("</" + TAG_PHONE_NUMBER + ">");
		msg.append ("<" + TAG_PASSCODE + " " + TAG_XSITYPE_ATTRIB + "=\"Passcode\">");
		// The passcode is masked the same way as the password.
		msg.append (obfuscate ? VALUE_OBFUSCATED : ((passCode != null) ? XMLBuilder.escape (passCode) : passCode));
		msg.append ("</" + TAG_PASSCODE + ">");
	}

	msg.append ("</command>");
	msg.append ("</BelritoDocument>");

	return msg.toString ();
}

/**
 * Gets the decoder.
 *
 * @return the decoder
 */
private SAXDecoder getDecoder ()
{
	return new SAXDecoder ();
}

/**
 * The Class SAXDecoder.
 */
private class SAXDecoder extends DefaultHandler
{

	/** The ctx. */
	private String ctx = null;

	/** The element content. */
	private String elementContent = "";

	/**
	 * Instantiates a new SAX decoder.
	 */
	public SAXDecoder ()
	{
	}

	/**
	 * Start element.
	 *
	 * @param uri
	 *          the uri
	 * @param localName
	 *          the local name
	 * @param qName
	 *          the q name
	 * @param attributes
	 *          the attributes
	 * @throws SAXException
	 *           the SAX exception
	 */
	@Override
	public void startElement (String uri, String localName, String qName, Attributes attributes) throws SAXException
	{
		String commandType = null;

		// Only the first command element whose xsi:type is exactly this request type starts
		// capture; other commands are ignored.
		if ((ctx == null) && (qName.equals (TAG_COMMAND))) {
			// START COMMAND NODE
			commandType = attributes.getValue (TAG_XSITYPE_ATTRIB);
			if (TAG_XSITYPE_VALUE.equals(commandType)) {
				// the constant itself, as endElement compares by identity
				ctx = TAG_XSITYPE_VALUE;
			}
		}

		// Each new element starts with empty text, so text before a child is not mixed into it.
		elementContent = "";
	}

	/**
	 * Characters.
	 *
	 * @param ch
	 *          the ch
	 * @param start
	 *          the start
	 * @param length
	 *          the length
	 * @throws SAXException
	 *           the SAX exception
	 */
	@Override
	public void characters (char[] ch, int start, int length) throws SAXException
	{
		// Appends, because a parser may hand one text node over in several chunks.
		elementContent += new String (ch, start, length);
	}

	/**
	 * End element.
	 *
	 * @param uri
	 *          the uri
	 * @param localName
	 *          the local name
	 * @param qName
	 *          the q name
	 * @throws SAXException
	 *           the SAX exception
	 */
	@Override
	public void endElement (String uri, String localName, String qName) throws SAXException
	{
		// Outside the matching command nothing is stored, so the userId or phoneNumber written
		// before the command is ignored and only the ones inside it fill the fields.
		if (ctx == TAG_XSITYPE_VALUE) {

			if (TAG_USERID.equals(qName)) {
				userId = elementContent;
			}
			else if (TAG_LOGIN_TOKEN.equals(qName)) {
				token = elementContent;
			}
			else if (TAG_PASSWORD.equals(qName)) {
				password = elementContent;
			}
			else if (TAG_PHONE_NUMBER.equals(qName)) {
				phoneNumber = elementContent;
			}
			else if (TAG_PASSCODE.equals(qName)) {
				passCode = elementContent;
			}
			else if (TAG_COMMAND.equals(qName)) {
				// Closing the command ends capture; later elements are ignored unless another
				// matching command starts.
				ctx = null;
			}
		}

		elementContent = "";
	}
}
}

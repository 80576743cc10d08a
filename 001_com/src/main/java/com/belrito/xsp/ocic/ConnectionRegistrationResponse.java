package com.belrito.xsp.ocic;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The class encapsulates a Connection Registration Response.
 */
public class ConnectionRegistrationResponse
{
	/** Indicates whether an error message or not. */
	private boolean error = false;

	/** The informational message (or error string). */
	private String info = "";

	/**
	 * Checks if this is an error.
	 * 
	 * @return true, if it represents an error, otherwise false.
	 */
	public boolean isError ()
	{
		// The flag starts false, so a message whose root is not recognized reports no error.
		return this.error;
	}

	/**
	 * To string.
	 * 
	 * @return the string
	 */
	@Override
	public String toString ()
	{
		return this.info;
	}

	/**
	 * Decode.
	 * 
	 * @param raw
	 *          the raw
	 * @return the connection registration response
	 * @throws Exception
	 *           the exception
	 */
	public static ConnectionRegistrationResponse decode (ByteBuffer raw) throws Exception
	{
		ConnectionRegistrationResponse obj = null;
		SAXParser parser = null;

		// Only buffers with a backing array are parsed; for null or a direct buffer the result is
		// null.
		if ((raw != null) && (raw.hasArray ())) {

			obj = new ConnectionRegistrationResponse ();

			// external entities and DTDs are not resolved
			SAXParserFactory factory = SAXParserFactory.newInstance ();
			factory.setFeature ("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature ("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature ("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

			parser = factory.newSAXParser ();

			// Only the bytes between the buffer's position and limit are parsed.
			parser.parse (new ByteArrayInputStream (raw.array (), raw.arrayOffset () + raw.position (), raw.remaining ()),
				obj.getDecoder ());

			return obj;
		}

		return null;
	}

	/**
	 * The Class SAXDecoder.
	 */
	private class SAXDecoder extends DefaultHandler
	{
		/** The Constant CONTEXT_NONE. */
		private static final int CONTEXT_NONE = 0;

		/** The Constant CONTEXT_MESSAGE. */
		private static final int CONTEXT_MESSAGE = 1;

		/** The context. */
		private int context = CONTEXT_NONE;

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

			elementContent = "";

			// Matches the raw qualified name, so the root must carry the "oci" prefix to be
			// recognized.
			if (qName.equals ("oci:OCICMessage")) {

				// START MESSAGE NODE
				context = CONTEXT_MESSAGE;

				commandType = attributes.getValue ("xsi:type");

				if ((commandType != null) && (commandType.equals ("oci:SuccessResponse"))) {

					info = commandType;
					error = false;

				}
				else if ((commandType != null) && (commandType.equals ("oci:ErrorResponse"))) {

					info = commandType;
					error = true;

				}
				else {

					// A missing or other type counts as an error; with no xsi:type at all this
					// gives "Unknown response: null".
					info = "Unknown response: " + commandType;
					error = true;
				}
			}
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
			// Appends each chunk of text handed over by the parser to the current element's content.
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
			switch (context) {

				case CONTEXT_MESSAGE:

					if (qName.equals ("oci:OCIMessage")) {

						context = CONTEXT_NONE;

					}
					else if (qName.equals ("oci:summary")) {

						// Joins the summary to the type with a comma, so "oci:ErrorResponse" and
						// the summary "Bad request" give "oci:ErrorResponse,Bad request".
						info += ("," + elementContent);

					}
					else {

						elementContent = "";
					}

					break;
			}
		}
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
}

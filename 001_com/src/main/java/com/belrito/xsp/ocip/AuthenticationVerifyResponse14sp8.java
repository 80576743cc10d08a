package com.belrito.xsp.ocip;

import com.belrito.xsp.xml.XMLBuilder;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The class encapsulates a Authentication Verify Response.
 *
 */
public class AuthenticationVerifyResponse14sp8 {
  public static final String TAG_COMMAND = "command";

  public static final String TAG_USERID = "userId";

  public static final String TAG_XSITYPE_ATTRIB = "xsi:type";

  public static final String TAG_XSITYPE_VALUE = "AuthenticationVerifyResponse14sp8";

  public static final String TAG_XSITYPE_ERROR = "ErrorResponse";

  public static final String TAG_ERRORCODE = "errorCode";

  public static final String TAG_SUMMARY = "summaryEnglish";

  /**
   * Indicates whether an error message or not.
   */
  private boolean error = false;

  /**
   * Filled from the children of a successful command element, keyed by element name.
   */
  private Map<String, String> userProperties = new HashMap<String, String>();

  /**
   * Checks if is error (which may be populated if there is no user).
   *
   * @return true, if it represents an error, otherwise false.
   */
  public boolean isError() {
    return this.error;
  }

  /**
   * @return the user properties read from the response command
   */
  public Map<String, String> getUserProperties() {
    return this.userProperties;
  }

  /**
   * Builds a response document; properties are written one element each, in the map's iteration
   * order, keys used as element names as given and values escaped.
   */
  public static String toXml(String userId, Map<String, String> properties, boolean error, String summary) {
    XMLBuilder xml = new XMLBuilder("UTF-8", true, true);
    userId = XMLBuilder.escape(userId);

    xml.startPrefixMapping("", "C");
    xml.startPrefixMapping("xsi", "http://www.w3.org/2001/XMLSchema-instance");

    xml.startTag("BelritoDocument", "protocol", "OCI");

    xml.startPrefixMapping("", "");
    xml.element(TAG_USERID, userId);
    xml.startPrefixMapping("", "");

    if (!error) {
      xml.startTag(TAG_COMMAND, TAG_XSITYPE_ATTRIB, TAG_XSITYPE_VALUE);
      if (properties != null) {
        for (Map.Entry<String, String> prop : properties.entrySet()) {
          xml.element(prop.getKey(), XMLBuilder.escape(prop.getValue()));
        }
      }
      xml.endTag(TAG_COMMAND);

    }
    else {
      // The error form always has errorCode "1", an empty summary element, and then summaryEnglish
      // carrying the text.
      xml.startTag(TAG_COMMAND, TAG_XSITYPE_ATTRIB, TAG_XSITYPE_ERROR, "type", "Error");
      xml.element(TAG_ERRORCODE, "1");
      xml.element("summary");
      xml.element(TAG_SUMMARY, XMLBuilder.escape(summary));
      xml.endTag(TAG_COMMAND);
    }
    xml.endTag("BelritoDocument");

    return xml.toString();
  }

  /**
   * Decode.
   *
   * @param raw
   *          the raw
   * @return the decoded response
   * @throws Exception
   *           the exception
   */
  public static AuthenticationVerifyResponse14sp8 decode(ByteBuffer raw) throws Exception {
    AuthenticationVerifyResponse14sp8 obj = null;
    SAXParser parser = null;

    // Only buffers with a backing array are parsed; for null or a direct buffer the result is
    // null.
    if ((raw != null) && (raw.hasArray())) {

      obj = new AuthenticationVerifyResponse14sp8();

      // external entities and DTDs are not resolved
      SAXParserFactory factory = SAXParserFactory.newInstance();
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

      parser = factory.newSAXParser();

      // Only the bytes between the buffer's position and limit are parsed.
      parser.parse(new ByteArrayInputStream(raw.array(), raw.arrayOffset() + raw.position(), raw.remaining()), obj.getDecoder());

      return obj;
    }

    return null;
  }

  /**
   * Gets the decoder.
   *
   * @return the decoder
   */
  private SAXDecoder getDecoder() {
    return new SAXDecoder();
  }

  /**
   * The Class SAXDecoder.
   */
  private class SAXDecoder extends DefaultHandler {
    /**
     * The Constant CONTEXT_NONE.
     */
    private static final int CONTEXT_NONE = 0;

    /**
     * The Constant CONTEXT_COMMAND.
     */
    private static final int CONTEXT_COMMAND = 1;

    /**
     * The context.
     */
    private int context = CONTEXT_NONE;

    /**
     * The element content.
     */
    private String elementContent = "";

    /**
     * Instantiates a new SAX decoder.
     */
    public SAXDecoder() {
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
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
      String commandType = null;
      elementContent = "";

      if (qName.equals(TAG_COMMAND)) {
        // START COMMAND NODE
        commandType = attributes.getValue(TAG_XSITYPE_ATTRIB);
        // A substring match, so a prefixed type such as "c:AuthenticationVerifyResponse14sp8" is
        // accepted too.
        if ((commandType != null) && (commandType.contains(TAG_XSITYPE_VALUE))) {
          error = false;
          context = CONTEXT_COMMAND;
        }
        else if ((commandType != null) && (commandType.equals(TAG_XSITYPE_ERROR))) {
          // Error and unknown types set the flag but never enter command context, so no properties
          // are collected for them.
          error = true;
        }
        else {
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
    public void characters(char[] ch, int start, int length) throws SAXException {
      // Appends each chunk of text handed over by the parser.
      elementContent += new String(ch, start, length);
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
    public void endElement(String uri, String localName, String qName) throws SAXException {
      switch (context) {

        case CONTEXT_COMMAND:

          if (qName.equals(TAG_COMMAND)) {
            context = CONTEXT_NONE;

          }
          else {
            // Every element inside the command, at any depth, is stored under its qualified name,
            // prefix included; a repeated name keeps the last value.
            userProperties.put(qName, elementContent);
            elementContent = "";
          }

          break;
        default:
          break;
      }
    }
  }
}

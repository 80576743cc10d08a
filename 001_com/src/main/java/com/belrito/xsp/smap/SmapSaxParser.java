/*
 * Turns an XML string into the matching SmapMessage subclass, with this class acting as its own
 * SAX handler. parse resets the per-call fields and runs the one shared parser over the string.
 * The text of the messageName element picks the message class; every later element is reported to
 * that message twice, once at its start with a null value and once at its end with its collected
 * text. The fields carry state across SAX callbacks, so parse is synchronized and callers share
 * one instance through getInstance.
 */
package com.belrito.xsp.smap;

import java.io.StringReader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SmapSaxParser extends DefaultHandler {
  private String tempValue;

  private SAXParser saxParser;

  private SmapMessage result;

  private boolean inSmapmessage;

  private boolean isNil = false;

  /**
   * Built with new String(), so it is a separate object from the empty literal; its identity, not
   * its content, marks an element flagged xsi:nil.
   */
  protected final static String NIL_OBJECT = new String();

  private static SmapSaxParser INSTANCE = null;

  /**
   * Created on first use. If the constructor throws, the exception is dropped and INSTANCE stays
   * null, so the call returns null and the next call tries again.
   */
  public synchronized static SmapSaxParser getInstance() {
    if (INSTANCE == null)
      try {
        INSTANCE = new SmapSaxParser();
      } catch (Exception e) {
      }
    return INSTANCE;
  }

  private SmapSaxParser() throws SAXException, ParserConfigurationException {
    SAXParserFactory spf = SAXParserFactory.newInstance();
    // incoming messages must not pull in external entities
    spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
    spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    // The single parser is reused by every parse call. A SAXParser must not be used by two threads
    // at once, which the synchronized parse ensures.
    saxParser = spf.newSAXParser();
  }

  public synchronized SmapMessage parse(String xmlString) throws SmapParsingException {
    tempValue = null;
    result = null;
    inSmapmessage = false;

    InputSource is = new InputSource(new StringReader(xmlString));

    try {
      saxParser.parse(is, this);
      if (result.missingOrInvalidParsedData())
        return null;
      else
        return result;
    } catch (Exception e) {
      throw new SmapParsingException(e.getMessage());
    }
  }

  public void startElement(String uri, String localName, String qName, Attributes attributes)
      throws SAXException {

    // The root tag returns early without clearing tempValue.
    if (qName.equalsIgnoreCase("smapmessage")) {
      inSmapmessage = true;
      return;
    }

    // Before messageName has created a message there is nobody to notify, and isNil is left as it
    // was.
    if (result != null) {
      try {

        isNil = false;
        if (attributes != null) {
          String nilAttribute = attributes.getValue("xsi:nil");
          // Only the literal qualified name xsi:nil with the exact value "true" counts.
          isNil = (nilAttribute != null) && (nilAttribute.equals("true"));
        }

        result.parse(qName, null); // informing the appropriate message about the new element
      } catch (SmapParsingException e) {
        throw new SAXException(e);
      }
    }
    // This drops text collected before this tag, such as whitespace between siblings.
    tempValue = null;
  }

  /**
   * SAX may deliver one text node in several chunks, so the chunks are joined.
   */
  public void characters(char[] ch, int start, int length) throws SAXException {
    if (tempValue == null)
      tempValue = new String(ch, start, length);
    else
      tempValue += new String(ch, start, length);
  }

  public void endElement(String uri, String localName, String qName) throws SAXException {
    // The closing smapmessage tag also takes this branch, because the flag is still set, so it is
    // passed to result.parse too.
    if (inSmapmessage) {
      if (qName.equalsIgnoreCase("messageName")) {
        if (tempValue.equals("SendNotification"))
          result = new SmapNotificationMessage();
        else if (tempValue.equals("SendAlarm"))
          result = new SmapAlarmMessage();
        else if (tempValue.equals("ChangeConfiguration"))
          result = new ConfigurationChangeMessage();
        else if (tempValue.equals("ClearAlarmRequest"))
          result = new SmapClearAlarmRequestMessage();
        else if (tempValue.equals("ClearAlarmResponse"))
          result = new SmapClearAlarmResponseMessage();
        else if (tempValue.equals(StatRequestMessage.StatRequestMessageName))
          result = new StatRequestMessage();
        else if (tempValue.equals("StatResponse"))
          result = new StatResponseMessage();
        else if (tempValue.equals("Identification"))
          result = new SmapIdentificationMessage();
      } else if (result == null)
        throw new SAXException("Invalid xml element order in incoming message");

      try {
        // A nil flag wins over any text. An element with no text is passed as an empty string
        // rather than null.
        if (isNil)
          tempValue = NIL_OBJECT;
        else if (tempValue == null)
          tempValue = "";
        result.parse(qName, tempValue); // informing the appropriate message about the complete
                                        // element
      } catch (SmapParsingException e) {
        throw new SAXException(e);
      }
    } else if (qName.equalsIgnoreCase("smapmessage"))
      inSmapmessage = false;
    else
      throw new SAXException("Invalid xml incoming message");
  }
}

/*
 * Base for the per-element handlers driven by LoggingContentHandler's stack: for each start tag
 * the current handler returns the handler for that child, and each end tag is reported to the
 * parent. Text is buffered between tags and converted by the typed getters when an element ends.
 * The buffer is cleared at every child start and after every end, so only text that directly
 * precedes a closing tag, with no child in between, is read.
 */
package com.belrito.xsp.logging.configloader;

import javax.xml.namespace.QName;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Base class for elements containing configuration data.
 * 
 */
abstract class ConfigElementHandler {

    public final ConfigElementHandler handleStartElement(QName qname,
            Attributes atts) throws SAXException {
        cData = null;
        return startElement(qname, atts);
    }

    public final void handleEndElement(QName qname) throws SAXException {
        endElement(qname);
        cData = null;
    }

    public ConfigElementHandler startElement(QName qname, Attributes atts)
            throws SAXException {
        // Default for any element a subclass does not recognise, so an unknown or misplaced
        // element aborts the parse and the exception carries the locator's position.
        throw new SAXParseException(
                "Unexpected element " + qname + ".", locator);
    }

    public void endElement(QName qname) throws SAXException {
    }

    /**
     * SAX may split one text node over several calls, so pieces are appended rather than replaced.
     */
    public void characters(String cdata) throws SAXException {
        if (this.cData == null) {
            this.cData = new StringBuffer();
        }
        this.cData.append(cdata);
    }

    public final void setLocator(Locator locator) {
        this.locator = locator;
    }

    protected Locator getLocator() {
        return locator;
    }

    protected String getRawCData() {
        return this.cData != null ? this.cData.toString() : null;
    }

    protected boolean getBooleanValue() throws SAXException {
        if (this.cData == null) {
            throw new SAXException("Attempt to read empty value.");
        }
        String value = this.cData.toString().trim();
        // Only the exact trimmed strings true and 1 give true; any other text, such as TRUE or
        // yes, gives false.
        if (value.equals("true") || value.equals("1")) {
            return true;
        } else {
            return false;
        }
    }

    protected int getIntValue() throws SAXException {
        if (this.cData == null) {
            throw new SAXException("Attempt to read empty value.");
        }
	// Non-numeric text makes Integer.parseInt throw NumberFormatException rather than
	// SAXException.
	return Integer.parseInt(this.cData.toString().trim());
    }

    protected String getStringValue() throws SAXException {
        if (this.cData == null) {
            return null;
        }
        return this.cData.toString().trim();
    }

    private Locator locator;
    private StringBuffer cData = null;
}

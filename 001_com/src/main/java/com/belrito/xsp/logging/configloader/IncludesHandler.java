/*
 * Appends include values to a collection owned by the caller. Entry and value elements are both
 * handled by this same handler. Each value's trimmed text is added when the value element ends, so
 * the collection follows document order.
 */
package com.belrito.xsp.logging.configloader;

import java.util.Collection;

import javax.xml.namespace.QName;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Handles element that contains collection of includes
 * 
 */
class IncludesHandler extends ConfigElementHandler {

    static final QName INCLUDE_ENTRY_QNAME = new QName(
            LoggingConfigRootHandler.LOG_CONFIG_NS, "entry");

    static final QName VALUE_QNAME = new QName(
            LoggingConfigRootHandler.LOG_CONFIG_NS, "value");

    IncludesHandler(Collection<String> includes, Attributes attributes) {
        this.includes = includes;

    }

    @Override
    public ConfigElementHandler startElement(QName qname, Attributes attributes)
            throws SAXException {
        if (qname.equals(INCLUDE_ENTRY_QNAME)) {
            // An entry carries no data of its own; its end tag reaches endElement and is ignored.
            return this;
        } else if (qname.equals(VALUE_QNAME)) {
            return this;
        } else {
            return super.startElement(qname, attributes);
        }
    }

    @Override
    public void endElement(QName qname) throws SAXException {
        if (qname.equals(VALUE_QNAME)) {
            // An empty value element adds null to the collection.
            includes.add(getStringValue());
        }
    }

    private Collection<String> includes;
}

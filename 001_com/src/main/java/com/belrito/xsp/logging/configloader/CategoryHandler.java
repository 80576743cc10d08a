/*
 * Fills one Category from its entry element. A name child is handled by this same handler, so its
 * text collects here and is stored at the name's end tag. An includes child goes to an
 * IncludesHandler that writes straight into the category's values collection.
 */
package com.belrito.xsp.logging.configloader;

import javax.xml.namespace.QName;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import com.belrito.xsp.logging.configloader.LogManagerConfigurator.Category;

/**
 * Handles element that contains category configuration
 * 
 */
class CategoryHandler extends ConfigElementHandler {

    static final QName NAME_QNAME = new QName(
            LoggingConfigRootHandler.LOG_CONFIG_NS, "name");

    static final QName INCLUDES_QNAME = new QName(
            LoggingConfigRootHandler.LOG_CONFIG_NS, "includes");

    CategoryHandler(Category category, Attributes attributes) {
        this.category = category;
    }

    @Override
    public ConfigElementHandler startElement(QName qname, Attributes attributes)
            throws SAXException {
        if (qname.equals(NAME_QNAME)) {
            // Returning itself means the name's text and end event reach this handler, because the
            // content handler reports an end tag to the parent after popping the top.
            return this;
        } else if (qname.equals(INCLUDES_QNAME)) {
            return new IncludesHandler(category.values, attributes);
        } else {
            return super.startElement(qname, attributes);
        }
    }

    @Override
    public void endElement(QName qname) throws SAXException {
        if (qname.equals(NAME_QNAME)) {
            // Surrounding whitespace is trimmed, and an empty name element leaves the name null.
            category.name = getStringValue();
        }
    }

    private Category category;

}

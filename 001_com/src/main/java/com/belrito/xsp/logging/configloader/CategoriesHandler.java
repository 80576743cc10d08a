/*
 * Turns each category entry inside a categories element into a new Category and adds it to the
 * caller's collection before the entry's contents are parsed. A CategoryHandler then fills that
 * Category in place, and the base class rejects any other child element.
 */
package com.belrito.xsp.logging.configloader;

import java.util.Collection;

import javax.xml.namespace.QName;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import com.belrito.xsp.logging.configloader.LogManagerConfigurator.Category;

/**
 * Handles element that contains collection of categories
 * 
 */
class CategoriesHandler extends ConfigElementHandler {

    static final QName CATEGORY_ENTRY_QNAME = new QName(
            LoggingConfigRootHandler.LOG_CONFIG_NS, "entry");

    CategoriesHandler(Collection<Category> categories, Attributes attributes) {
        this.categories = categories;

    }

    @Override
    public ConfigElementHandler startElement(QName qname, Attributes attributes)
            throws SAXException {
        // Attributes are ignored; the category goes into the shared collection empty, and gets its
        // name and values only as its child elements end.
        if (qname.equals(CATEGORY_ENTRY_QNAME)) {
            Category category = new Category();
            categories.add(category);
            return new CategoryHandler(category, attributes);
        }
        return super.startElement(qname, attributes);
    }

    private Collection<Category> categories;
}

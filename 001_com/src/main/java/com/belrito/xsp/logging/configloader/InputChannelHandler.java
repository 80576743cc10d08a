/*
 * Gathers one input channel's settings. This handler takes the leaf elements for name, enabled
 * flag, severity and class itself and converts each at its end tag. A categories child is
 * delegated to a CategoriesHandler that appends into this handler's own list. InputChannelsHandler
 * reads everything through the getters when the channel's entry ends, and severity and class name
 * stay as raw trimmed strings.
 */
package com.belrito.xsp.logging.configloader;

import java.util.ArrayList;
import java.util.Collection;

import javax.xml.namespace.QName;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import com.belrito.xsp.logging.configloader.LogManagerConfigurator.Category;

/**
 * Handles element that contains input channel configuration
 * 
 */
class InputChannelHandler extends ConfigElementHandler {

    static final QName NAME_QNAME = new QName(
            LoggingConfigRootHandler.LOG_CONFIG_NS, "name");

    static final QName ENABLED_QNAME = new QName(
            LoggingConfigRootHandler.LOG_CONFIG_NS, "enabled");

    static final QName SEVERITY_QNAME = new QName(
            LoggingConfigRootHandler.LOG_CONFIG_NS, "severity");

    static final QName CLASS_QNAME = new QName(
            LoggingConfigRootHandler.LOG_CONFIG_NS, "class");

    static final QName CATEGORIES_QNAME = new QName(
            LoggingConfigRootHandler.LOG_CONFIG_NS, "categories");

    InputChannelHandler(Attributes attributes) {
    };

    @Override
    public ConfigElementHandler startElement(QName qname, Attributes attributes)
            throws SAXException {
        if (qname.equals(NAME_QNAME) || qname.equals(ENABLED_QNAME)
                || qname.equals(SEVERITY_QNAME) || qname.equals(CLASS_QNAME)) {
            return this;
        } else if (qname.equals(CATEGORIES_QNAME)) {
            // Every categories element appends into the same list, so several of them in one
            // channel accumulate rather than replace each other.
            return new CategoriesHandler(categories, attributes);
        } else {
            return super.startElement(qname, attributes);
        }
    }

    @Override
    public void endElement(QName qname) throws SAXException {
        if (qname.equals(NAME_QNAME)) {
            name = getStringValue();
        } else if (qname.equals(ENABLED_QNAME)) {
            // An empty enabled element throws SAXException; only the text true or 1 gives true.
            enabled = getBooleanValue();
        } else if (qname.equals(SEVERITY_QNAME)) {
            severityStr = getStringValue();
        } else if (qname.equals(CLASS_QNAME)) {
            className = getStringValue();
        }
    }

    String getName() {
        return name;
    }

    boolean isEnabled() {
        return enabled;
    }

    String getSeverity() {
        return severityStr;
    }

    String getInputChannelClassName() {
        return className;
    }

    Collection<Category> getCategories() {
        return categories;
    }

    private String name;
    private boolean enabled;
    private String severityStr;
    private String className;
    /**
     * Created per handler, so each channel entry gets its own list; getCategories returns this
     * list itself, not a copy.
     */
    private Collection<Category> categories = new ArrayList<Category>();
}

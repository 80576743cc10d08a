/*
 * Collects the general settings block, handling every recognised leaf element itself. At each
 * leaf's end tag it converts the buffered text to a boolean, int or string and stores it.
 * LoggingConfigHandler reads the stored values through the getters once the whole block has ended.
 * A setting whose element is absent keeps the Java default: false, 0 or null.
 */
package com.belrito.xsp.logging.configloader;

import javax.xml.namespace.QName;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Handles element that contains general settings
 * 
 */
public class GeneralSettingsHandler extends ConfigElementHandler {

    static final QName ENABLED_QNAME = new QName(
            LoggingConfigRootHandler.LOG_CONFIG_NS, "enabled");

    static final QName PRIORITY_QNAME = new QName(
            LoggingConfigRootHandler.LOG_CONFIG_NS, "priority");

    static final QName MAX_QUEUE_SIZE_QNAME = new QName(
            LoggingConfigRootHandler.LOG_CONFIG_NS, "maxQueueSize");

    static final QName DEFAULT_SEVERITY_QNAME = new QName(
            LoggingConfigRootHandler.LOG_CONFIG_NS, "defaultSeverity");

    static final QName SHOW_THREAD_QNAME = new QName(
            LoggingConfigRootHandler.LOG_CONFIG_NS, "showThreadName");

    GeneralSettingsHandler(Attributes attributes) {
    };

    @Override
    public ConfigElementHandler startElement(QName qname, Attributes attributes)
            throws SAXException {
        // Returning this keeps the leaf's text in this handler's buffer so endElement can read it;
        // any other child element is rejected by the base class.
        if (qname.equals(ENABLED_QNAME) || qname.equals(PRIORITY_QNAME)
                || qname.equals(MAX_QUEUE_SIZE_QNAME)
                || qname.equals(DEFAULT_SEVERITY_QNAME)
                || qname.equals(SHOW_THREAD_QNAME)) {
            return this;
        }
        return super.startElement(qname, attributes);
    }

    @Override
    public void endElement(QName qname) throws SAXException {
        if (qname.equals(ENABLED_QNAME)) {
            // An empty enabled, showThreadName, priority or maxQueueSize element throws
            // SAXException, while an empty defaultSeverity becomes null.
            enabled = getBooleanValue();
        } else if (qname.equals(PRIORITY_QNAME)) {
            // Text is trimmed before parsing, so an element holding " 5 " stores 5.
            queuePriority = getIntValue();
        } else if (qname.equals(MAX_QUEUE_SIZE_QNAME)) {
            queueSize = getIntValue();
        } else if (qname.equals(DEFAULT_SEVERITY_QNAME)) {
            defaultSeverity = getStringValue();
        } else if (qname.equals(SHOW_THREAD_QNAME)) {
            showThreadName = getBooleanValue();
        }
    }

    boolean isEnabled() {
        return enabled;
    }

    String getDefaultSeverity() {
        return defaultSeverity;
    }

    int getQueueSize() {
        return queueSize;
    }

    int getQueuePriority() {
        return queuePriority;
    }

    boolean isShowThreadName() {
        return showThreadName;
    }

    private boolean enabled;
    private String defaultSeverity;
    private int queueSize;
    private int queuePriority;
    private boolean showThreadName;
}

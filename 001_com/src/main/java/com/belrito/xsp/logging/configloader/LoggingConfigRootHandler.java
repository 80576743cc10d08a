/*
 * Bottom handler of the stack: it accepts only loggingConfig as the document root and hands it to
 * a LoggingConfigHandler. Any other root element is rejected as unexpected.
 */
package com.belrito.xsp.logging.configloader;

import javax.xml.namespace.QName;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Handle root element "loggingConfig"
 * 
 */
public class LoggingConfigRootHandler extends ConfigElementHandler {

    /**
     * Namespace shared by every element name the handlers in this package compare against.
     */
    static final String LOG_CONFIG_NS = "http://schema.belrito.com/broadworksConfig";

    static final QName LOG_CONFIG_QNAME = new QName(LOG_CONFIG_NS,
            "loggingConfig");

    LoggingConfigRootHandler(LogManagerConfigurator logManagerConfig) {
        this.logManagerConfig = logManagerConfig;
    }

    @Override
    public ConfigElementHandler startElement(QName qname, Attributes attributes)
            throws SAXException {
        if (qname.equals(LOG_CONFIG_QNAME)) {
            return new LoggingConfigHandler(logManagerConfig, attributes);
        } else {
            return super.startElement(qname, attributes);
        }
    }

    private LogManagerConfigurator logManagerConfig;
}

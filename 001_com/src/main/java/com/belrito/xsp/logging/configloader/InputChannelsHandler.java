/*
 * Creates a fresh InputChannelHandler for every entry under the input channels element. When that
 * entry's end tag arrives here, it passes the finished channel's values to the configurator in one
 * setInputChannelConfig call.
 */
package com.belrito.xsp.logging.configloader;

import javax.xml.namespace.QName;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Handles element that contains collection of input channels
 * 
 */
class InputChannelsHandler extends ConfigElementHandler {

    static final QName INPUT_CHANNEL_ENTRY_QNAME = new QName(
            LoggingConfigRootHandler.LOG_CONFIG_NS, "entry");

    InputChannelsHandler(LogManagerConfigurator logManagerConfig,
            Attributes attributes) {
        this.logManagerConfig = logManagerConfig;
    }

    @Override
    public ConfigElementHandler startElement(QName qname, Attributes attributes)
            throws SAXException {
        if (qname.equals(INPUT_CHANNEL_ENTRY_QNAME)) {
            // Kept in a field because the child handler has already been popped when endElement
            // runs here. Entries cannot nest, since InputChannelHandler rejects an entry child, so
            // this always refers to the entry now closing.
            currentInputChannelHandler = new InputChannelHandler(attributes);
            return currentInputChannelHandler;
        } else {
            return super.startElement(qname, attributes);
        }
    }

    @Override
    public void endElement(QName qname) throws SAXException {
        if (qname.equals(INPUT_CHANNEL_ENTRY_QNAME)) {
            // Arguments follow the interface order: name, class name, enabled, severity,
            // categories.
            logManagerConfig.setInputChannelConfig(currentInputChannelHandler
                    .getName(), currentInputChannelHandler
                    .getInputChannelClassName(), currentInputChannelHandler
                    .isEnabled(), currentInputChannelHandler.getSeverity(),
                    currentInputChannelHandler.getCategories());
        }
    }

    private LogManagerConfigurator logManagerConfig;
    private InputChannelHandler currentInputChannelHandler;
}

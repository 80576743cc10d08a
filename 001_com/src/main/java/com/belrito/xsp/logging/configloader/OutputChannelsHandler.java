package com.belrito.xsp.logging.configloader;

import javax.xml.namespace.QName;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * This class is responsible for the handling of output channel elements.
 * Each entry element is handed to an {@link OutputChannelHandler}, and the
 * resulting configuration is passed to the log manager configurator.
 */
class OutputChannelsHandler extends ConfigElementHandler {

    static final QName OUTPUT_CHANNEL_ENTRY_QNAME = new QName("http://schema.belrito.com/broadworksConfig", "entry");

    private LogManagerConfigurator logManagerConfig;

    private OutputChannelHandler currentOutputChannelHandler;

    /**
     * The attributes of the enclosing element are not used.
     */
    OutputChannelsHandler(final LogManagerConfigurator logManagerConfig, final
            Attributes attributes) {
        this.logManagerConfig = logManagerConfig;
    }

    @Override
    public ConfigElementHandler startElement(final QName qName, final
            Attributes attributes) throws SAXException {

        if (qName.equals(OUTPUT_CHANNEL_ENTRY_QNAME)) {
            // A fresh handler per entry, so no values carry over from one entry to the next.
            currentOutputChannelHandler = new OutputChannelHandler(attributes);
            return currentOutputChannelHandler;
        }

        return super.startElement(qName, attributes);
    }

    @Override
    public void endElement(QName qName) throws SAXException {
        // Each entry is passed on as soon as it closes, in document order, using the handler
        // created when this entry started.
        if (qName.equals(OUTPUT_CHANNEL_ENTRY_QNAME)) {
            this.logManagerConfig.setOutputChannelConfig(
                currentOutputChannelHandler.getName(),
                currentOutputChannelHandler.isEnabled(),
                currentOutputChannelHandler.getProperties());
        }
    }
}

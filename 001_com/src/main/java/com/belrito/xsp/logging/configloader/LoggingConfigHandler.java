/*
 * Dispatches the children of the loggingConfig element to their handlers and forwards the general
 * settings to the configurator. The GeneralSettingsHandler is kept in a field because its values
 * are complete only when the generalSettings end tag comes back to this handler, after the child
 * has been popped. Channel handlers report to the configurator themselves and are not kept.
 */
package com.belrito.xsp.logging.configloader;

import javax.xml.namespace.QName;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Handles element that contains logging configuration
 * 
 */
class LoggingConfigHandler extends ConfigElementHandler {

    static final QName GENERAL_SETTINGS_QNAME = new QName(
            LoggingConfigRootHandler.LOG_CONFIG_NS, "generalSettings");

    static final QName INPUT_CHANNELS_QNAME = new QName(
            LoggingConfigRootHandler.LOG_CONFIG_NS, "inputChannels");

    static final QName OUTPUT_CHANNELS_QNAME = new QName(
            LoggingConfigRootHandler.LOG_CONFIG_NS, "outputChannels");

    LoggingConfigHandler(LogManagerConfigurator logManagerConfig,
            Attributes attributes) {
        this.logManagerConfig = logManagerConfig;
    }

    @Override
    public ConfigElementHandler startElement(QName qname, Attributes attributes)
            throws SAXException {
        if (qname.equals(GENERAL_SETTINGS_QNAME)) {
            // A second generalSettings element replaces this handler and causes a second
            // setGeneralSettings call.
            generalSettingsHandler = new GeneralSettingsHandler(attributes);
            return generalSettingsHandler;
        } else if (qname.equals(INPUT_CHANNELS_QNAME)) {
            return new InputChannelsHandler(logManagerConfig, attributes);
        } else if (qname.equals(OUTPUT_CHANNELS_QNAME)) {
            return new OutputChannelsHandler(logManagerConfig, attributes);
        } else {
            return super.startElement(qname, attributes);
        }
    }

    @Override
    public void endElement(QName qname) throws SAXException {
        if (qname.equals(GENERAL_SETTINGS_QNAME)) {
            // Priority is passed before queue size, matching the interface's parameter order;
            // settings missing from the block arrive as false, null or 0.
            logManagerConfig
                    .setGeneralSettings(generalSettingsHandler.isEnabled(),
                            generalSettingsHandler.getDefaultSeverity(),
                            generalSettingsHandler.getQueuePriority(),
                            generalSettingsHandler.getQueueSize(),
                            generalSettingsHandler.isShowThreadName());
        }
    }

    private LogManagerConfigurator logManagerConfig;
    private GeneralSettingsHandler generalSettingsHandler;
}

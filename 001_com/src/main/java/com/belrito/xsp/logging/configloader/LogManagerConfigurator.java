/*
 * Receives the parsed configuration as callbacks: general settings once per generalSettings
 * element, and one call for each input or output channel with its values. Category is the data
 * holder that handlers in this package fill through its package-private fields.
 */
package com.belrito.xsp.logging.configloader;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

/**
 * This interface should be implemented to receive configuration stored in xml
 * file(s)
 * 
 */
public interface LogManagerConfigurator {

    public void setGeneralSettings(boolean enabled, String defaultSeverity,
            int queuePriority, int queueSize, boolean showThreadName);

    public static class Category {
        String name;
        Collection<String> values = new ArrayList<String>();

        /**
         * @return category name
         */
        public String getName() {
            return name;
        }

        /**
         * @return category values
         */
        public Collection<String> getValues() {
            // Returns the live collection the handlers append to, not a copy.
            return values;
        }
    }

    public void setInputChannelConfig(String name, String className,
            boolean enabled, String severityStr,
            Collection<Category> categories);

    /**
     * Keys of the property map passed to setOutputChannelConfig.
     */
    public static enum OutputChannelProperties {
        NEWLINES_BEFORE_BODY, NEWLINES_AFTER_BODY, DIRECTORY, FILE_PREFIX, FILE_SIZE_MEGS, NUMBER_OF_FILES
    };

    public void setOutputChannelConfig(String name, boolean enabled,
            Map<OutputChannelProperties, String> properties);
}

/*
 * Gathers the settings of one output channel entry while a SAX-driven configuration parse walks
 * through it. The constructor captures the entry's xsi:type. startElement keeps this handler
 * active for the eight known child elements. endElement then stores name and enabled in fields and
 * routes the other six through elementsToProperty into the properties map. After the entry ends,
 * the caller reads the results through the getters.
 */
package com.belrito.xsp.logging.configloader;

import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * This class handles a single output channel entry in BroadWorks configuration.
 *
 * An entry may contain the elements name, enabled, newLinesBeforeBody,
 * newLinesAfterBody, dir, filePrefix, fileSizeMegs and numberOfFiles.
 */
class OutputChannelHandler extends ConfigElementHandler {

    static final QName NAME_QNAME = new QName("http://schema.belrito.com/broadworksConfig", "name");
    static final QName ENABLED_QNAME = new QName("http://schema.belrito.com/broadworksConfig", "enabled");
    static final QName NEW_LINES_BEFORE_QNAME = new QName("http://schema.belrito.com/broadworksConfig", "newLinesBeforeBody");
    static final QName NEW_LINES_AFTER_QNAME = new QName("http://schema.belrito.com/broadworksConfig", "newLinesAfterBody");
    static final QName DIRECTORY_QNAME = new QName("http://schema.belrito.com/broadworksConfig", "dir");
    static final QName FILE_PREFIX_QNAME = new QName("http://schema.belrito.com/broadworksConfig", "filePrefix");
    static final QName FILE_SIZE_MEGS_QNAME = new QName("http://schema.belrito.com/broadworksConfig", "fileSizeMegs");
    static final QName NUMBER_OF_FILES_QNAME = new QName("http://schema.belrito.com/broadworksConfig", "numberOfFiles");
    /**
     * The attribute is matched by namespace URI and local part, not by prefix, so any prefix bound
     * to the schema-instance namespace will match.
     */
    static final QName XSI_TYPE_ATTR = new QName("http://www.w3.org/2001/XMLSchema-instance", "type");

    private String name;
    private boolean enabled;
    private String xsiType;

    /**
     * If the entry has no xsi:type attribute, Attributes.getValue returns null, so xsiType stays
     * null.
     */
    OutputChannelHandler(final Attributes attributes) {
        // the type of output channel is given by the xsi:type attribute of the entry
        this.xsiType = attributes.getValue(XSI_TYPE_ATTR.getNamespaceURI(), XSI_TYPE_ATTR.getLocalPart());
    }

    @Override
    public ConfigElementHandler startElement(final QName qName, final
            Attributes attributes) throws SAXException {

        // Returning this keeps the handler in charge of these child elements, so their end events
        // reach the endElement below.
        if (qName.equals(NAME_QNAME)
            || qName.equals(ENABLED_QNAME)
            || qName.equals(NEW_LINES_BEFORE_QNAME)
            || qName.equals(NEW_LINES_AFTER_QNAME)
            || qName.equals(DIRECTORY_QNAME)
            || qName.equals(FILE_PREFIX_QNAME)
            || qName.equals(FILE_SIZE_MEGS_QNAME)
            || qName.equals(NUMBER_OF_FILES_QNAME)) {
            return this; // we continue to be active
        }

        return super.startElement(qName, attributes);
    }

    @Override
    public void endElement(final QName qName) throws SAXException {
        if (qName.equals(NAME_QNAME)) {
            // A repeated name element overwrites the earlier value.
            this.name = getStringValue();
        } else if (qName.equals(ENABLED_QNAME)) {
            // enabled keeps its default of false when the entry has no enabled element.
            this.enabled = getBooleanValue();
        } else {
            // Discover the logging manager configuration property associated with this qname
            LogManagerConfigurator.OutputChannelProperties property = elementsToProperty.get(qName);
            // A null lookup means the qname is not one of the six mapped elements, so it is
            // ignored. For example, an element handed to the superclass adds nothing here.
            if (property != null) {
                // A duplicate element replaces the earlier value for the same property.
                this.properties.put(property, getStringValue());
            }
        }
    }

    String getName() {
        return this.name;
    }

    boolean isEnabled() {
        return this.enabled;
    }

    String getXsiType() {
        return this.xsiType;
    }

    Map<LogManagerConfigurator.OutputChannelProperties, String> getProperties() {
        // This returns the live map rather than a copy, so changes made by a caller also change
        // this handler's state.
        return this.properties;
    }

    /**
     * Properties populated while parsing.
     */
    private HashMap<LogManagerConfigurator.OutputChannelProperties, String> properties = new HashMap<LogManagerConfigurator
          .OutputChannelProperties, String>();

    /**
     * The map is shared by all instances and filled once by the static block. name and enabled are
     * left out because endElement handles them before the lookup.
     */
    private static final HashMap<QName, LogManagerConfigurator.OutputChannelProperties> elementsToProperty = new
          HashMap<QName, LogManagerConfigurator.OutputChannelProperties>();

    static {
        elementsToProperty.put(NEW_LINES_BEFORE_QNAME, LogManagerConfigurator.OutputChannelProperties.NEWLINES_BEFORE_BODY);
        elementsToProperty.put(NEW_LINES_AFTER_QNAME, LogManagerConfigurator.OutputChannelProperties.NEWLINES_AFTER_BODY);
        elementsToProperty.put(DIRECTORY_QNAME, LogManagerConfigurator.OutputChannelProperties.DIRECTORY);
        elementsToProperty.put(FILE_PREFIX_QNAME, LogManagerConfigurator.OutputChannelProperties.FILE_PREFIX);
        elementsToProperty.put(FILE_SIZE_MEGS_QNAME, LogManagerConfigurator.OutputChannelProperties.FILE_SIZE_MEGS);
        elementsToProperty.put(NUMBER_OF_FILES_QNAME, LogManagerConfigurator.OutputChannelProperties.NUMBER_OF_FILES);
    }
}

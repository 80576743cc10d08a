package com.belrito.xsp.config.client;

import java.util.Collections;
import java.util.Iterator;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;

/**
 * The prefixes of the config daemon's documents for XPath: acc, the configAccess namespace.
 */
public class ConfigNamespaceContext implements NamespaceContext
{
    public static final String ACC_PREFIX = "acc";
    public static final String CONFIG_ACCESS_NS = "http://schema.belrito.com/configAccess";

    public String getNamespaceURI(String prefix)
    {
        if (ACC_PREFIX.equals(prefix))
            return CONFIG_ACCESS_NS;
        if (XMLConstants.XML_NS_PREFIX.equals(prefix))
            return XMLConstants.XML_NS_URI;
        return XMLConstants.NULL_NS_URI;
    }

    public String getPrefix(String namespaceURI)
    {
        return CONFIG_ACCESS_NS.equals(namespaceURI) ? ACC_PREFIX : null;
    }

    public Iterator<String> getPrefixes(String namespaceURI)
    {
        String prefix = getPrefix(namespaceURI);
        return (prefix == null) ? Collections.<String>emptyIterator() : Collections.singletonList(prefix).iterator();
    }
}

/*
 * Adapts SAX events to a stack of ConfigElementHandler objects. Document start pushes the root
 * handler, and each start tag pushes whatever the current top returns for that element. Each end
 * tag pops the top and then reports the end to the new top. A parent therefore sees its child's
 * end, and a handler that returned itself sees its own leaf's end. Text always goes to the top
 * handler.
 */
package com.belrito.xsp.logging.configloader;

import java.util.Stack;

import javax.xml.namespace.QName;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Content handler used to parse stored configuration.
 * 
 */
class LoggingContentHandler extends DefaultHandler {

    LoggingContentHandler(LogManagerConfigurator logManagerConfig) {
        this.logManagerConfig = logManagerConfig;
    }

    @Override
    public void startDocument() throws SAXException {
        // Rejects a run whose stack was left non-empty by an earlier parse that stopped part way.
        if (handlerStack.isEmpty() == false) {
            throw new SAXException("Element handler stack should be empty.");
        }
        handlerStack.push(new LoggingConfigRootHandler(logManagerConfig));
        handlerStack.peek().setLocator(locator);
    }

    @Override
    public void endDocument() throws SAXException {
        // Once every element has ended, only the root handler should remain.
        LoggingConfigRootHandler handler = (LoggingConfigRootHandler) handlerStack
                .pop();
        if (handlerStack.isEmpty() == false) {
            throw new SAXException("Element handler stack should be empty.");
        }
    }

    @Override
    public void startElement(String uri, String localName, String qName,
            Attributes attributes) throws SAXException {
        // Built from namespace URI and local name, not the prefixed qName, so elements match the
        // handlers' QName constants whatever prefix the document uses.
        QName elementName = new QName(uri, localName);
        handlerStack.push(handlerStack.peek().handleStartElement(elementName,
                attributes));
        handlerStack.peek().setLocator(locator);
    }

    @Override
    public void endElement(String uri, String localName, String qName)
            throws SAXException {
        QName elementName = new QName(uri, localName);
        // Popped before notifying, so endElement goes to the parent of the handler that served the
        // element.
        handlerStack.pop();
        handlerStack.peek().handleEndElement(elementName);
    }

    @Override
    public void characters(char[] buf, int offset, int len)
            throws SAXException {
        handlerStack.peek().characters(new String(buf, offset, len));
    }

    @Override
    public void setDocumentLocator(Locator locator) {
        // SAX normally supplies the locator before startDocument, while the stack is empty, so it
        // is stored and given to each handler as it is pushed.
        this.locator = locator;
        if (handlerStack.isEmpty() == false) {
            handlerStack.peek().setLocator(locator);
        }
    }

    @Override
    public void error(SAXParseException exception) throws SAXException {
        // This method and the two below each rethrow as a plain SAXException carrying the original
        // message with a prefix.
        throw new SAXException("error: " + exception.getMessage());
    }

    @Override
    public void fatalError(SAXParseException exception) throws SAXException {
        throw new SAXException("fatal error: " + exception.getMessage());
    }

    @Override
    public void warning(SAXParseException exception) throws SAXException {
        throw new SAXException("warning: " + exception.getMessage());
    }

    private Stack<ConfigElementHandler> handlerStack = new Stack<ConfigElementHandler>();
    private LogManagerConfigurator logManagerConfig;
    private Locator locator;
}

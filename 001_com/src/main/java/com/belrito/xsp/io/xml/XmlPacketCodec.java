/*
 * Converts XmlPacket objects to XML text or bytes, and parses such XML back into packets. Encoding
 * is static. encode writes a root element named after the packet type in the xsp namespace, then
 * the fixed child elements for that type, then the payload. Decoding is one SAX pass through a
 * single reader whose content handler is swapped: RootDecoder reads the fixed fields,
 * RequestWrapperDecoder reads a request's wrapper, and PayloadDecoder copies the payload subtree
 * into a string. Each sub-decoder is installed with push and hands control back with pop through
 * the handler stack, and all of them fill the shared packet field that decode returns.
 */
package com.belrito.xsp.io.xml;

import com.belrito.xsp.xml.XMLBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.Stack;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A codec for translating between XmlPacket objects and their various
 * serialized forms.
 */
public class XmlPacketCodec {

    private SAXParserFactory saxFactory;
    private SAXParser parser;
    private XMLReader reader;
    /**
     * Stays null when validation was not requested, the schema resource was not found, or it
     * failed to compile; when set, every decoded document is validated against it.
     */
    private Schema compiledSchema;

    /**
     * One instance of each decoder is reused for every decode call, and RootDecoder.startDocument
     * resets their state.
     */
    private RootDecoder topDecoder;
    private RequestWrapperDecoder requestWrapperDecoder;
    private PayloadDecoder payloadDecoder;

    /**
     * Created when RootDecoder sees the first element of a parse, filled in by all three decoders,
     * and returned by decode.
     */
    private XmlPacket packet;
    /**
     * Holds the handlers displaced by push; pop restores them in reverse order.
     */
    private Stack<ContentHandler> handlers;

    /**
     * Constructor
     *
     * @param validate set to validate the XML schema
     * @throws SAXException if the SAX parser cannot be initialized
     */
    public XmlPacketCodec(boolean validate) throws SAXException {
        saxFactory = null;
        parser = null;
        reader = null;
        compiledSchema = null;
        topDecoder = new RootDecoder();
        requestWrapperDecoder = new RequestWrapperDecoder();
    	payloadDecoder = new PayloadDecoder();
    	packet = null;
    	handlers = new Stack<ContentHandler>();

        InputStream schema = null;
        SchemaFactory schemaFactory = null;

        saxFactory = SAXParserFactory.newInstance();
        // Namespace awareness is needed because the decoders match on localName and PayloadDecoder
        // depends on startPrefixMapping events.
        saxFactory.setNamespaceAware(true);

        try {
            if (validate) {
              // A missing resource yields a null stream, which leaves validation off without any
              // message.
              schema = getClass().getClassLoader().getResourceAsStream("xspXMLInterface.xsd");
            }
            if (schema != null) {
                schemaFactory = SchemaFactory.newInstance("http://www.w3.org/2001/XMLSchema");
                compiledSchema = schemaFactory.newSchema(new StreamSource(schema));
            }
        } catch(SAXException e) {
            // A schema that fails to compile only disables validation; construction continues.
            System.out.println("Failed to load schema, validation disabled: " + e.getMessage());
        }

        try {
            if (compiledSchema != null) {
                saxFactory.setSchema(compiledSchema);
            }
            // Features are set on the factory before newSAXParser so the parser created from it
            // carries them.
            disableExternalEntities(saxFactory);
            parser = saxFactory.newSAXParser();
            reader = parser.getXMLReader();

            // topDecoder stays the error handler for the whole parse, while the content handler is
            // swapped between decoders.
            reader.setErrorHandler(topDecoder);
            reader.setContentHandler(topDecoder);
        } catch (ParserConfigurationException e) {
            System.out.println("Failed to initialize SAX parser: " + e.getMessage());
            // The configuration failure is rewrapped so callers deal with a single exception type.
            throw new SAXException(e.getMessage());
        } catch (SAXException e) {
            System.out.println("Failed to initialize SAX parser: " + e.getMessage());
            throw e;
        }
    }

    /**
     * Keeps incoming packets from pulling in external entities or DTDs.
     * Features the parser does not know are skipped.
     *
     * @param factory the factory to configure
     */
    private static void disableExternalEntities(SAXParserFactory factory) {
        String[] features = {
            "http://xml.org/sax/features/external-general-entities",
            "http://xml.org/sax/features/external-parameter-entities",
            "http://apache.org/xml/features/nonvalidating/load-external-dtd"
        };
        for (String feature : features) {
            // Each feature is set in its own try, so one the parser rejects does not stop the
            // remaining ones from being set.
            try {
                factory.setFeature(feature, false);
            } catch (ParserConfigurationException e) {
                // not supported by this parser
            } catch (SAXException e) {
                // not supported by this parser
            }
        }
    }


    /**
     * encodeToBytes
     * <br>Format XmlPacket to array of bytes.
     *
     * @param p XmlPacket
     * @return array of bytes
     * @see XmlPacket
     */
    public static ByteBuffer [] encodeToBytes(XmlPacket p) {
        XMLBuilder b = encode(p);
        ByteBuffer r = null;
        try {
          r = b.toBytes();
        } catch (UnsupportedEncodingException e) {
          System.out.println("Failed to encode XmlPacket");
          e.printStackTrace();
        }
        // If encoding fails, r is still null and the returned array holds a single null element.
        return new ByteBuffer[] {r};
    }

    /**
     * encodeForLogging
     * <br>Format XmlPacket to string and obfuscate user credentials.
     * <br>This is necessary to obfuscate user sensitive information.
     *
     * @param p XmlPacket
     * @return logging string
     * @see XmlPacket
     */
    public static String encodeForLogging(XmlPacket p) {
      XmlPacket obfuscated = p.clone();
      obfuscated.obfuscateCredentials();
      return encodeToString(obfuscated);
    }

    /**
     * encodeToString
     * <br>Format XmlPacket to string ready for transportation.
     *
     * @param p XmlPacket
     * @return serialized string
     * @see XmlPacket
     */
    public static String encodeToString(XmlPacket p) {
        XMLBuilder b = encode(p);
        return b.toString();
    }


    /**
     * encode
     *
     * @param p XmlPacket
     * @return XMLBuilder
     * @see XmlPacket
     * @see XMLBuilder
     */
    private static XMLBuilder encode(XmlPacket p) {
        XMLBuilder b = new XMLBuilder(false);
        // These strings are passed as the root tag's attributes, giving it version 17.0.
        String[] pa = new String[] {"version", "17.0"};
        b.setAutoXmlDecl(true);
        b.setEncoding(p.getEncoding());

        // The mapping is started before the root tag so the xsp prefix used on the root and on
        // payload elements is declared.
        b.startPrefixMapping("xsp", "http://schema.belrito.com/XspXMLInterface");
        b.startTag("xsp:" + p.getType().toString(), pa);
        // Element order matters to decode. RootDecoder hands off to a sub-decoder on the last
        // fixed element (credentials or ssoCredentials for request, reason for response, requestId
        // for event and eventResponse), so the payload has to follow it.
        switch(p.getType()) {
        case request:
          b.element("requestId", p.getRequestId());
          b.element("sessionId", p.getSessionId());
          // RootDecoder maps ssoCredentials back through setSSOCredentials and credentials through
          // setCredentials.
          if (p.isUsingSSO()) {
            b.element("ssoCredentials", p.getCredentials());
          } else {
            b.element("credentials", p.getCredentials());
          }
          if (p.getRequestPayloadWrapper(false) != null) {
            p.getRequestPayloadWrapper(false).encode(b);
          } else {
            // RequestWrapperDecoder recognises this empty element by its local name payload and
            // records no wrapper.
            b.element("xsp:payload");
          }
          break;
        case response:
          b.element("requestId", p.getRequestId());
          b.element("sessionId", p.getSessionId());
          b.element("statusCode", Integer.toString(p.getStatusCode()));
          // A null reason is written as an empty element, so decoding gives back an empty string
          // rather than null.
          b.element("reason", p.getReason() != null ? p.getReason() : "");
          b.element("xsp:payload", p.getPayload());
          break;
        case event:
          b.element("requestId", p.getRequestId());
          b.element("xsp:payload", p.getPayload());
          break;
        case eventResponse:
            b.element("requestId", p.getRequestId());
            b.element("xsp:payload", p.getPayload());
          break;
        case keepalive:
            b.element("requestId", p.getRequestId());
            b.element("period", Integer.toString(p.getKeepalivePeriod()));
            break;
        case keepaliveResponse:
            b.element("requestId", p.getRequestId());
            break;
        default:
          // Types without a case here cannot be serialized at all.
          throw(new UnsupportedOperationException("Cannot serialize XmlPacket of type " + p.getType()));
        }
        b.endTag("xsp:" + p.getType().toString());

        return b;
    }

    /**
     * Parsing a chunk of input into an XmlPacket. Only decoding of complete
     * packets is supported so far, so it doesn't return until a packet has been
     * found or an error has been encountered.
     *
     * @param data the XML text to parse
     * @return parsed XmlPacket
     * @see XmlPacket
     */
    public synchronized XmlPacket decode(CharSequence data) {
        // Synchronized because the reader, handler stack and packet field are shared by every call
        // on this codec.
        StringReader stringReader = new StringReader(data.toString());
        InputSource source = new InputSource(stringReader);
        try {
          // A parse that failed part way can leave a sub-decoder installed and handlers on the
          // stack, so both are reset first.
          handlers.clear();
          reader.setContentHandler(topDecoder);
          reader.parse(source);
        } catch(SAXException e) {
          e.printStackTrace();
          // Schema errors and warnings also end up here, because RootDecoder rethrows them, so
          // invalid input yields null.
          return null;
        } catch(IOException e) {
          e.printStackTrace();
          return null;
        }
        return packet;
    }

    /**
     * Saves the current content handler and installs the given one.
     * @param handler the handler to install
     */
    private void push(ContentHandler handler) {
        handlers.push(reader.getContentHandler());
        reader.setContentHandler(handler);
    }

    /**
     * Restores the previously saved content handler.
     */
    private void pop() {
        XMLReader r = reader;
        // java.util.Stack throws EmptyStackException if pop is called more times than push.
        ContentHandler handler = handlers.pop();
        r.setContentHandler(handler);
    }

    /**
     * RootDecoder
     */
    protected class RootDecoder extends DefaultHandler {
        /**
         * Collects the characters since the last start tag; the reset in startElement makes a
         * leaf's endElement see only that leaf's text.
         */
        StringBuilder text;

        public RootDecoder() {
          text = new StringBuilder();
        }

        @Override
        public void startDocument() throws SAXException {
          // Only the handler installed when parsing starts receives startDocument, so RootDecoder
          // resets the other two decoders itself.
          packet = null;
          text.setLength(0);
          payloadDecoder.startDocument();
          requestWrapperDecoder.startDocument();
        }

        @Override
        public void startPrefixMapping(String prefix, String uri) throws SAXException {
          // Namespace declarations seen while RootDecoder is active are forwarded so the copied
          // payload can keep the ones it needs.
          payloadDecoder.startPrefixMapping(prefix, uri);
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
          text.setLength(0);
          if (packet == null) {
            try {
              // The first element's local name must equal an XMLELEM_TOP constant: for example,
              // xsp:keepalive gives type keepalive, while an unknown name aborts the parse and
              // decode returns null.
              XmlLinkConstants.XMLELEM_TOP t = XmlLinkConstants.XMLELEM_TOP.valueOf(localName);
              packet = new XmlPacket();
              packet.setType(t);
            } catch (IllegalArgumentException e) {
              throw(new SAXException("Invalid root element"));
            }
          }
        }

        @Override
        public void characters(char[] ch, int start, int length) throws SAXException {
          text.append(ch, start, length);
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
          try {
              // Each type finishes at a different element, and that element is where control
              // passes to a sub-decoder; elements not listed, including the root's own end tag,
              // are ignored.
              switch(packet.getType()) {
              case request:
                if (localName.equals("requestId")) {
                  packet.setRequestId(text.toString());
                } else if (localName.equals("sessionId")) {
                  packet.setSessionId(text.toString());
                } else if (localName.equals("credentials")) {
                  packet.setCredentials(text.toString());
                  // From here RequestWrapperDecoder receives every event until it pops back to
                  // this decoder.
                  push(requestWrapperDecoder);
                } else if (localName.equals("ssoCredentials")) {
                  packet.setSSOCredentials(text.toString());
                  push(requestWrapperDecoder);
                }
                break;
              case response:
                if (localName.equals("requestId")) {
                  packet.setRequestId(text.toString());
                } else if (localName.equals("sessionId")) {
                  packet.setSessionId(text.toString());
                } else if (localName.equals("statusCode")) {
                  packet.setStatusCode(Integer.parseInt(text.toString()));
                } else if (localName.equals("reason")) {
                    packet.setReason(text.toString());
                    // The xsp:payload element that follows becomes PayloadDecoder's depth-1
                    // element.
                    push(payloadDecoder);
                }
                break;
              case event:
                if (localName.equals("requestId")) {
                  packet.setRequestId(text.toString());
                  push(payloadDecoder);
                }
                break;
              case eventResponse:
                if (localName.equals("requestId")) {
                  packet.setRequestId(text.toString());
                  push(payloadDecoder);
                }
                break;
              case keepalive:
                if (localName.equals("requestId")) {
                  packet.setRequestId(text.toString());
                } else if (localName.equals("period")) {
                  packet.setKeepalivePeriod(Integer.parseInt(text.toString()));
                }
                  break;
              case keepaliveResponse:
                if (localName.equals("requestId")) {
                  packet.setRequestId(text.toString());
                }
                break;
              }
          } catch(NumberFormatException e) {
            // A non-numeric statusCode or period raises NumberFormatException, which is turned
            // into a SAX failure that makes decode return null.
            throw(new SAXException("Invalid numerical format for element " + localName));
          }
        }

        @Override
        public void fatalError(SAXParseException e) throws SAXException {
        }

        @Override
        public void error(SAXParseException e) throws SAXException {
            // Errors and warnings, including schema validation errors, are escalated so they end
            // the parse.
            throw(new SAXException(e));
        }

        @Override
        public void warning(SAXParseException e) throws SAXException {
          throw(new SAXException(e));
        }
    }

    /**
     * RequestWrapperDecoder
     * @see DefaultHandler
     */
    protected class RequestWrapperDecoder extends DefaultHandler {
        protected StringBuilder text;
        protected XmlPacket.RequestPayloadWrapper requestWrapper;
        /**
         * Set while inside params, so that each child element's end tag adds a parameter instead
         * of setting a field.
         */
        protected boolean collectingParams;

        public RequestWrapperDecoder() {
          text = new StringBuilder();
          requestWrapper = null;
          collectingParams = false;
        }

        @Override
        public void startDocument() throws SAXException {
          // Called from RootDecoder.startDocument so that nothing from a previous decode carries
          // over.
          text.setLength(0);
          requestWrapper = null;
          collectingParams = false;
        }

        @Override
        public void startPrefixMapping(String prefix, String uri) throws SAXException {
          // Declarations that appear while the wrapper is being read are passed on to the payload
          // copy.
          payloadDecoder.startPrefixMapping(prefix, uri);
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
          // The first element after the credentials is either the wrapper, whose local name
          // becomes the wrapper name, or the empty payload written when there is no wrapper.
          if (requestWrapper == null) {
            // An empty payload element in place of a wrapper means the request has no wrapper.
            if (!localName.equals("payload")) {
              // The wrapper is requested from the packet with true, while encode queries it with
              // false and checks for null.
              requestWrapper = packet.getRequestPayloadWrapper(true);
              requestWrapper.setName(localName);
            }
          } else if (localName.equals("params")) {
            collectingParams = true;
          }
          text.setLength(0);
        }

        @Override
        public void characters(char[] ch, int start, int length) throws SAXException {
          text.append(ch, start, length);
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
          // For example, params containing a with text 1 and b with text 2 gives addParam("a","1")
          // and addParam("b","2"), one call per child element's end tag.
          if (collectingParams) {
            if (localName.equals("params")) {
              collectingParams = false;
              // Whatever element follows params is decoded by PayloadDecoder, which later pops
              // back to this decoder.
              push(payloadDecoder);
            } else {
              requestWrapper.addParam(localName, text.toString());
            }
          } else if (localName.equals("uri")) {
            requestWrapper.setURI(text.toString());
          } else if (localName.equals("method")) {
            requestWrapper.setMethod(text.toString());
          } else if (localName.equals("version")) {
            requestWrapper.setVersion(text.toString());
          } else if (requestWrapper == null || localName.equals(requestWrapper.getName())) {
            pop();
          }
        }
    }

    /**
     * PayloadDecoder
     * @see DefaultHandler
     */
    protected class PayloadDecoder extends DefaultHandler {
        /**
         * Reused across parses and cleared only in startDocument.
         */
        protected XMLBuilder body = null;
        /**
         * Nesting level within the payload: 1 is the enclosing payload element itself, which is
         * not copied.
         */
        protected int depth = 0;

        public PayloadDecoder() {
            body = new XMLBuilder(false);
        }

        @Override
        public void startDocument() throws SAXException {
            body.reset();
            depth = 0;
        }

        @Override
        public void startPrefixMapping(String prefix, String uri) throws SAXException {
            // Envelope elements are not copied, so the xsp declaration is dropped and every other
            // namespace is declared in the copy.
            if (!uri.equals("http://schema.belrito.com/XspXMLInterface")) {
                body.startPrefixMapping(prefix, uri);
            }
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
            depth++;
            if (depth > 1) {
                // Only descendants of the enclosing element are copied, so the payload string
                // holds its contents without the enclosing tag.
                body.startTag(qName, attributes);
            }
        }

        @Override
        public void characters(char[] ch, int start, int length) throws SAXException {
            // Text at depth 1, such as whitespace between the payload's children, is dropped.
            if (depth > 1) {
                body.append(XMLBuilder.escape(new String(ch, start, length))); // SAX hands the text unescaped
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
            if (depth > 1) {
                body.endTag(qName);
            }
            depth--;

            // Depth falls back to 0 when the enclosing payload element closes, which ends this
            // decoder's turn.
            if (depth == 0) {
                pop();
            }

            // The payload is rewritten on each end tag, so the value left after the enclosing
            // element closes is the complete copy. For example, xsp:payload containing a with text
            // t: a is opened at depth 2, t is appended, a is closed (depth back to 1), and closing
            // xsp:payload brings depth to 0, pops, and stores the copied a element with its text.
            packet.setPayload(body.toString());
        }
    }
}

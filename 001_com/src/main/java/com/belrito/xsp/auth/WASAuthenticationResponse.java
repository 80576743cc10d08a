package com.belrito.xsp.auth;

import com.belrito.xsp.xml.XMLBuilder;

import java.util.concurrent.ConcurrentLinkedQueue;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Decoded authenticate reply: a result code and, on SUCCESS only, a nonce. The same class
 * serializes itself back to XML with toXml.
 */
public class WASAuthenticationResponse {
    /**
     * Nonce
     */
    private String nonce = null;

    /**
     * result code
     */
    private WasProtocolConstants.errorCodes resultCode = WasProtocolConstants.errorCodes.PROCESSING_ERROR;

    /**
     * List of SAX parsers
     */
    private static ConcurrentLinkedQueue<SAXParser> idleParsers = new ConcurrentLinkedQueue<SAXParser>();

    /**
     * This method is used to get the raised error status
     * 
     * @return true if error raised, otherwise false
     */
    public boolean isError() {
        // Any code other than SUCCESS counts as an error. That includes the PROCESSING_ERROR
        // default of an object that never parsed a code.
        if ( this.resultCode != WasProtocolConstants.errorCodes.SUCCESS ) {
            return true;
        }
        return false;
    }

    /**
     * This method is used to get the nonce string
     * 
     * @return nonce string
     */
    public String getNonce() {
        return nonce;
    }

    /**
     * This method is used to set the nonce value.
     * 
     * @param nonce
     */
    public void setNonce( String nonce ) {
        this.nonce = nonce;
    }

    /**
     * This method is used to set the error code
     * 
     * @param resultCode
     *            result code
     */
    public void setErrorCode( WasProtocolConstants.errorCodes resultCode ) {
        this.resultCode = resultCode;
    }

    /**
     * This method is used to get the response code
     * 
     * @return result code
     */
    public WasProtocolConstants.errorCodes getResponseCode() {
        return resultCode;
    }

    /**
     * This method is used to parse the xml response of Authentication
     * 
     * @param raw
     *            sax input source
     * @return parsed object of WASAuthenticationResponse
     */
    @SuppressWarnings( "deprecation" )
    public static WASAuthenticationResponse decode( InputSource raw ) {
        WASAuthenticationResponse obj = new WASAuthenticationResponse();
        // SAXParser instances are not thread-safe. Each one is taken off the shared queue for
        // exclusive use by one decode call and put back afterwards.
        SAXParser parser = idleParsers.poll();
        try {
            if ( parser == null ) {
                // These factory settings apply only when the pool is empty. Pooled parsers keep
                // the settings they were built with.
                SAXParserFactory saxFactory = SAXParserFactory.newInstance();
                saxFactory.setNamespaceAware( false );
                // Do not resolve external entities or DTDs
                saxFactory.setFeature( "http://xml.org/sax/features/external-general-entities", false );
                saxFactory.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
                saxFactory.setFeature( "http://apache.org/xml/features/nonvalidating/load-external-dtd", false );
                parser = saxFactory.newSAXParser();
            }
            // A fresh SAXDecoder is used per call and writes straight into obj's fields.
            parser.parse( raw, obj.getDecoder() );
        } catch ( Exception ex ) {
            ex.printStackTrace();
            // Any failure, including a SAXException thrown from startElement, yields null rather
            // than a partly filled object.
            obj = null;
            return obj;
        } finally {
            if ( parser != null ) {
                // The parser goes back to the pool even after a failed parse.
                idleParsers.offer( parser );
            }
        }
        return obj;
    }

    /**
     * This method is used to build the xml string from its object data members.
     * 
     * @return xml string
     */
    public String toXml() {
        XMLBuilder xmlBuilder = new XMLBuilder( true );
        if ( this.nonce != null ) {
            // The error code is written as the enum ordinal, the same form decode reads.
            // Reordering errorCodes changes the values on the wire.
            xmlBuilder.element( WasProtocolConstants.XML_TAG_AUTH_RESP, WasProtocolConstants.XML_TAG_ERRORCODE, Integer.toString( this.resultCode.ordinal() ),
                    WasProtocolConstants.XML_TAG_NONCE, this.nonce );
        } else {
            xmlBuilder.element( WasProtocolConstants.XML_TAG_AUTH_RESP, WasProtocolConstants.XML_TAG_ERRORCODE, Integer.toString( this.resultCode.ordinal() ) );
        }
        return xmlBuilder.toString();
    }

    /**
     * Sax decoder
     */
    @SuppressWarnings( "deprecation" )
    private class SAXDecoder extends DefaultHandler {

        /**
         * Constructor
         */
        public SAXDecoder() {
        }

        /*
         * (non-Javadoc)
         * 
         * @see org.xml.sax.helpers.DefaultHandler#startElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes)
         */
        public void startElement( String uri, String localName, String qName, Attributes attributes ) throws SAXException {
            // Every element must be the response root, matched case-insensitively. Any other
            // element, including a child element, aborts the parse.
            if ( qName.equalsIgnoreCase( WasProtocolConstants.XML_TAG_AUTH_RESP ) ) {
                String errorCode = attributes.getValue( WasProtocolConstants.XML_TAG_ERRORCODE );
                if ( errorCode != null ) {
                    try {
                        // For example, "2" gives INVALID_PASSWORD. "7" or "-1" fall outside the
                        // array and are reported as Unknown, while "x" is reported as Invalid.
                        resultCode = WasProtocolConstants.errorCodes.values()[ Integer.parseInt( errorCode ) ];
                        if ( resultCode == WasProtocolConstants.errorCodes.SUCCESS ) {
                            // The nonce is required only when the code is SUCCESS. Error replies
                            // may omit it.
                            nonce = attributes.getValue( WasProtocolConstants.XML_TAG_NONCE );
                            if ( nonce == null ) {
                                throw new SAXException( "Missing " + WasProtocolConstants.XML_TAG_NONCE + " in WAS Authentication response." );
                            }
                        }
                    } catch ( IndexOutOfBoundsException e ) {
                        throw new SAXException( "Unknown " + WasProtocolConstants.XML_TAG_ERRORCODE + " in WAS Authentication response." );
                    } catch ( NumberFormatException e ) {
                        throw new SAXException( "Invalid " + WasProtocolConstants.XML_TAG_ERRORCODE + " in WAS Authentication response." );
                    }
                } else {
                    throw new SAXException( "Missing " + WasProtocolConstants.XML_TAG_ERRORCODE + " in WAS Authentication response." );
                }
            } else {
                throw new SAXException( "Unknown qName response, please check WAS Authentication response." );
            }
        }

        /*
         * (non-Javadoc)
         * 
         * @see org.xml.sax.helpers.DefaultHandler#warning(org.xml.sax.SAXParseException)
         */
        @Override
        public void warning( SAXParseException e ) throws SAXException {
        }

        /*
         * (non-Javadoc)
         * 
         * @see org.xml.sax.helpers.DefaultHandler#error(org.xml.sax.SAXParseException)
         */
        @Override
        public void error( SAXParseException e ) throws SAXException {
        }

        /*
         * (non-Javadoc)
         * 
         * @see org.xml.sax.helpers.DefaultHandler#fatalError(org.xml.sax.SAXParseException)
         */
        @Override
        public void fatalError( SAXParseException e ) throws SAXException {
            // Recoverable warnings and errors are ignored by the empty overrides above. Fatal
            // errors are only printed here.
            e.printStackTrace();
        }
    }

    /**
     * This method is used to get the decoder
     * 
     * @return sax decoder
     */
    private SAXDecoder getDecoder() {
        return new SAXDecoder();
    }
}

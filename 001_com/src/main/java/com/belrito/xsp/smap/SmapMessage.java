package com.belrito.xsp.smap;

import java.io.Serializable;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Base of the SMAP messages exchanged with the management agent. A message is encoded as
 * <pre>
 * &lt;smapMessage&gt;
 *     &lt;messageName&gt;...&lt;/messageName&gt;
 *     &lt;params&gt; one element per put, in the order of the puts &lt;/params&gt;
 * &lt;/smapMessage&gt;
 * </pre>
 * Subclasses put their fields and then call encode here, which consumes the puts: each encode
 * starts from what was put since the last one.
 */
public abstract class SmapMessage
    implements Serializable
{
    private static final long serialVersionUID = 1L;

    private static final String RootTag = "smapMessage";
    private static final String MessageNameTag = "messageName";
    private static final String ParamsTag = "params";

    private String messageName;

    /**
     * The params put since the last encode, each a key and its value, in order. Keys may repeat.
     */
    private final List<String[]> params = new ArrayList<String[]>();

    public String getMessageName()
    {
        return this.messageName;
    }

    public void setMessageName( String messageName )
    {
        this.messageName = messageName;
    }

    /**
     * Adds a param. The value is written as given, so it may hold markup; a null value is
     * written as a nil element.
     */
    public void put( String key, String value )
    {
        this.params.add( new String[] { key, value } );
    }

    public void put( String key, int value )
    {
        put( key, Integer.toString( value ) );
    }

    /**
     * Writes the message document from the message name and the params put, then clears the
     * params.
     */
    public String encode()
        throws SmapEncodingException
    {
        if ( this.messageName == null )
            throw new SmapEncodingException( "Missing mandatory parameter : " + MessageNameTag );
        StringBuilder sb = new StringBuilder( 256 );
        sb.append( "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<" ).append( RootTag );
        sb.append( " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">\r\n\t<" );
        sb.append( MessageNameTag ).append( '>' ).append( this.messageName ).append( "</" ).append( MessageNameTag );
        sb.append( ">\r\n\t<" ).append( ParamsTag ).append( '>' );
        for ( String[] param : this.params )
        {
            sb.append( "\r\n\t\t<" ).append( param[0] );
            if ( param[1] == null )
                sb.append( " xsi:nil=\"true\"/>" );
            else
                sb.append( '>' ).append( param[1] ).append( "</" ).append( param[0] ).append( '>' );
        }
        sb.append( "\r\n\t</" ).append( ParamsTag ).append( ">\r\n</" ).append( RootTag ).append( ">\r\n" );
        this.params.clear();
        return sb.toString();
    }

    /**
     * Takes one element of a received document: called with a null value when the element
     * starts, then with its text when it ends. Subclasses take their own fields and hand the rest
     * here, where the message name and the elements no message reads are passed over.
     */
    public void parse( String qName, String tempValue )
        throws SmapParsingException
    {
    }

    /**
     * @return true when a parsed message lacks a mandatory field or holds an invalid one
     */
    public boolean missingOrInvalidParsedData()
    {
        return this.messageName == null;
    }

    /**
     * A message that reads its document with its own SAX handler returns it here; decode runs it
     * over the document after the SmapSaxParser.
     */
    protected DefaultHandler getDecoder()
    {
        return null;
    }

    /**
     * Decodes a received SMAP document.
     *
     * @return the message, or null when the document lacks a mandatory field
     */
    public static SmapMessage decode( String xml )
        throws SmapParsingException
    {
        SmapSaxParser parser = SmapSaxParser.getInstance();
        if ( parser == null )
            throw new SmapParsingException( "No SAX parser available" );
        SmapMessage message = parser.parse( xml );
        DefaultHandler decoder = ( message == null ) ? null : message.getDecoder();
        if ( decoder != null )
        {
            try
            {
                SAXParserFactory spf = SAXParserFactory.newInstance();
                spf.setFeature( "http://xml.org/sax/features/external-general-entities", false );
                spf.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
                spf.newSAXParser().parse( new InputSource( new StringReader( xml ) ), decoder );
            }
            catch ( Exception e )
            {
                throw new SmapParsingException( e.getMessage() );
            }
        }
        return message;
    }

    /**
     * Escapes the characters that can't stand as they are in element text.
     */
    protected static String escapeText( String text )
    {
        if ( text == null )
            return null;
        return text.replace( "&", "&amp;" ).replace( "<", "&lt;" ).replace( ">", "&gt;" );
    }

    /**
     * A received value, or null for a nil element.
     */
    protected static String valueOrNull( String tempValue )
    {
        return ( tempValue == SmapSaxParser.NIL_OBJECT ) ? null : tempValue;
    }
}

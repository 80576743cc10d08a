/*
 * Lets a client name itself: encode refuses to write without a name and puts it escaped into the
 * params, while parse takes the name element back and hands every other element to SmapMessage.
 */
package com.belrito.xsp.smap;

/**
 * SMAP message with which a client names itself to the management agent once connected.
 */
public class SmapIdentificationMessage
    extends SmapMessage
{
    private static final long serialVersionUID = 1L;

    private String name;

    public SmapIdentificationMessage()
    {
        super.setMessageName( "Identification" );
    }

    /**
     * @param name the name the client is known by
     */
    public SmapIdentificationMessage( String name )
    {
        this();
        this.name = name;
    }

    public String getName()
    {
        return this.name;
    }

    @Override
    public String encode()
        throws SmapEncodingException
    {
        // A null name fails here, before any put, so no params are left over for a later encode.
        if ( this.name == null )
            throw new SmapEncodingException( "Missing mandatory parameter : name" );
        super.put( "name", escapeText( this.name ) );
        return super.encode();
    }

    @Override
    public void parse( String qName, String tempValue )
        throws SmapParsingException
    {
        // Only the end-of-element call carries text; a nil name element parses to null, which
        // missingOrInvalidParsedData then reports.
        if ( tempValue != null && qName.equalsIgnoreCase( "name" ) )
            this.name = valueOrNull( tempValue );
        else
            super.parse( qName, tempValue );
    }

    @Override
    public boolean missingOrInvalidParsedData()
    {
        return this.name == null || super.missingOrInvalidParsedData();
    }
}

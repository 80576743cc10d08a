package com.belrito.xsp.smap;

/**
 * Thrown when a received SMAP document can't be parsed into a message.
 */
public class SmapParsingException
    extends Exception
{
    private static final long serialVersionUID = 1L;

    public SmapParsingException( String message )
    {
        super( message );
    }
}

package com.belrito.xsp.smap;

/**
 * Thrown when a SMAP message can't be encoded, for want of a mandatory field.
 */
public class SmapEncodingException
    extends Exception
{
    private static final long serialVersionUID = 1L;

    public SmapEncodingException( String message )
    {
        super( message );
    }
}

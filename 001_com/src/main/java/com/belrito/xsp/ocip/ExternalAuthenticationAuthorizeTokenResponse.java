package com.belrito.xsp.ocip;

import java.nio.ByteBuffer;

/**
 * OCI-P answer to ExternalAuthenticationAuthorizeTokenRequest: a SuccessResponse, or an error.
 */
public class ExternalAuthenticationAuthorizeTokenResponse extends OciResponse
{
    private ExternalAuthenticationAuthorizeTokenResponse ()
    {
        super ("SuccessResponse");
    }

    /**
     * @return the response, or null for a null buffer
     */
    public static ExternalAuthenticationAuthorizeTokenResponse decode (ByteBuffer raw) throws Exception
    {
        return (ExternalAuthenticationAuthorizeTokenResponse) new ExternalAuthenticationAuthorizeTokenResponse ().read (raw);
    }
}

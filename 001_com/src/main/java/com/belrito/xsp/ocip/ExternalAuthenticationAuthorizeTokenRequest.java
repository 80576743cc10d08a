package com.belrito.xsp.ocip;

/**
 * OCI-P request that stores a single sign-on token for a user, so that the token can later log
 * the user in (AuthenticationVerifyRequest14sp8 in token mode).
 */
public class ExternalAuthenticationAuthorizeTokenRequest extends OciRequest
{
    private final String userId;
    private final String token;

    public ExternalAuthenticationAuthorizeTokenRequest (String userId, String token)
    {
        super ("ExternalAuthenticationAuthorizeTokenRequest", userId);
        this.userId = userId;
        this.token = token;
    }

    @Override
    protected void appendFields (StringBuilder msg)
    {
        appendField (msg, "userId", userId);
        appendField (msg, "loginToken", token);
    }
}

package com.belrito.xsp.ocip;

/**
 * OCI-P request for a user's login information, by user id or by phone number.
 */
public class UserGetLoginInfoRequest extends OciRequest
{
    /**
     * How the user is named.
     */
    public enum AuthenticationMode {
        USERNAME_MODE,
        PHONENUMBER_MODE
    }

    private final String userIdOrPhoneNumber;
    private final AuthenticationMode mode;

    public UserGetLoginInfoRequest (String userIdOrPhoneNumber, AuthenticationMode mode)
    {
        super ("UserGetLoginInfoRequest", userIdOrPhoneNumber);
        this.userIdOrPhoneNumber = userIdOrPhoneNumber;
        this.mode = mode;
    }

    @Override
    protected void appendFields (StringBuilder msg)
    {
        appendField (msg, (mode == AuthenticationMode.PHONENUMBER_MODE) ? "phoneNumber" : "userId", userIdOrPhoneNumber);
    }
}

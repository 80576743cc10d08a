package com.belrito.xsp.ocip;

import java.nio.ByteBuffer;

/**
 * OCI-P answer to UserGetLoginInfoRequest: the user's properties (userId, loginType, ...).
 */
public class UserGetLoginInfoResponse extends OciResponse
{
    private UserGetLoginInfoResponse ()
    {
        super ("UserGetLoginInfoResponse");
    }

    /**
     * @return the response, or null for a null buffer
     */
    public static UserGetLoginInfoResponse decode (ByteBuffer raw) throws Exception
    {
        return (UserGetLoginInfoResponse) new UserGetLoginInfoResponse ().read (raw);
    }
}

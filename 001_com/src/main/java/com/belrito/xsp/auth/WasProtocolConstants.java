package com.belrito.xsp.auth;

/**
 * Query parameter names and XML element and attribute names shared by the WAS login and
 * authenticate requests and responses.
 */
public class WasProtocolConstants {
    /**
     * Success result code of request
     */
    public static final int RESULT_SUCCESS = 0;

    /**
     * User not found result code of request
     */
    public static final int RESULT_NOT_FOUND = 1;

    /**
     * Wrong password code of request
     */
    public static final int RESULT_WRONG_PWD = 2;

    /**
     * Processing result with error code
     */
    public static final int RESULT_PROCESSING_ERROR = 3;

    /**
     * Operation parameter code of request
     */
    public static final String OPERATION = "operation";

    /**
     * User ID parameter code of request
     */
    public static final String USER_ID = "userId";

    /**
     * Authenticate parameter code of request
     */
    public static final String AUTHENTICATE = "authenticate";

    /**
     * Login parameter code of request
     */
    public static final String LOGIN = "login";

    /**
     * Password parameter code of request
     */
    public static final String HASHED_PWD = "hashedPwd";

    /**
     * Basic credentials parameter code of request.
     */
    public static final String BASIC_CREDENTIALS = "basicCredentials";

    /**
     * Xml tag login response
     */
    public static final String XML_TAG_LOGIN_RESP = "com.belrito.protocols.extauth.LoginResponse";

    /**
     * Xml tag auth response
     */
    public static final String XML_TAG_AUTH_RESP = "com.belrito.protocols.extauth.AuthenticationResponse";

    /**
     * Xml tag error code
     */
    public static final String XML_TAG_ERRORCODE = "errorCode";

    /**
     * Xml tag nonce
     */
    public static final String XML_TAG_NONCE = "nonce";

    /**
     * Error Codes
     */
    public static enum errorCodes {
        /**
         * Ordinals are the wire values and match RESULT_SUCCESS through RESULT_PROCESSING_ERROR (0
         * to 3). Reordering these constants changes how replies decode.
         */
        SUCCESS, USER_NOT_FOUND, INVALID_PASSWORD, PROCESSING_ERROR
    }
}

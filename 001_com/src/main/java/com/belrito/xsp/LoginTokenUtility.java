package com.belrito.xsp;

import com.belrito.util.MapWithExpiration;

import java.security.Principal;
import java.security.SecureRandom;

/**
 * Utility for generating and validating single-use login tokens
 * 
 */
class LoginTokenUtility {

    // settings for timeout of unused login tokens
    private static final long TOKEN_EXPIRATION_SECONDS = 30;
    private static final int TOKEN_EXPIRATION_CLEANUP_PERIOD = 10;

    /** source of unpredictable token input */
    private static final SecureRandom RANDOM = new SecureRandom();

    /** cache/map of existing login tokens */
    private static final MapWithExpiration<String, BwCommunicationMgr.LoginToken> loginTokens;

    static {
        // map expires values after 30 seconds
        loginTokens = new MapWithExpiration<String, BwCommunicationMgr.LoginToken>( TOKEN_EXPIRATION_SECONDS * 1000, 0, TOKEN_EXPIRATION_CLEANUP_PERIOD );
    }

    /**
     * Generates a token for logging in to Xsi services
     * 
     * @param principal
     *            user/password info
     * @param data
     *            anything
     * @return token
     */
    public static String generateLoginToken( final Principal principal, final Object data ) {
        // Mixing in the time and a random long makes two calls with equal data give different
        // tokens. data must be non-null because its toString is called.
        final String keyVal = data.toString() + System.currentTimeMillis() + RANDOM.nextLong();
        // Tokens are stored uppercased, so validation must be given the same case.
        final String token = BwRealmBase.shaEncode( keyVal ).toUpperCase();
        final BwCommunicationMgr.LoginToken tokenObject = new BwCommunicationMgr.LoginToken( principal, data, token );
        // An unvalidated entry expires after 30 seconds (30 * 1000 ms).
        loginTokens.put( token, tokenObject );
        return token;
    }

    /**
     * Validates a login token
     * 
     * @param token
     *            token to use
     * @return Login token object if token is valid.
     */
    public static BwCommunicationMgr.LoginToken validateLoginToken( final String token ) {
        // Using remove rather than get makes tokens single-use. A token is found at most once, and
        // only before it expires.
        return loginTokens.remove( token );
    }

}

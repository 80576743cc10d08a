package com.belrito.util;

import java.nio.charset.StandardCharsets;

/**
 * Base64 encoding and decoding of credentials and tokens.
 * The work is done by java.util.Base64; input that isn't Base64 decodes to null.
 */
public class Base64
{
    private Base64()
    {
    }

    /**
     * Encodes bytes.
     * @param source the bytes to encode
     * @param breakLines true to break the output into MIME lines of 76 characters
     * @return the Base64 text
     */
    public static String encodeBytes(byte[] source, boolean breakLines)
    {
        java.util.Base64.Encoder encoder = breakLines ? java.util.Base64.getMimeEncoder() : java.util.Base64.getEncoder();
        return encoder.encodeToString(source);
    }

    /**
     * Encodes the UTF-8 bytes of a string.
     */
    public static String encodeString(String source)
    {
        return encodeBytes(source.getBytes(StandardCharsets.UTF_8), false);
    }

    /**
     * Decodes Base64 text.
     * @return the decoded bytes, or null when the text isn't Base64
     */
    public static byte[] decode(String source)
    {
        if (source == null)
        {
            return null;
        }
        try
        {
            return java.util.Base64.getDecoder().decode(source.replaceAll("\\s", ""));
        }
        catch (IllegalArgumentException e)
        {
            return null;
        }
    }

    /**
     * Decodes Base64 text into a UTF-8 string.
     * @return the decoded string, or null when the text isn't Base64
     */
    public static String decodeToString(String source)
    {
        byte[] decoded = decode(source);
        return decoded == null ? null : new String(decoded, StandardCharsets.UTF_8);
    }
}

package com.belrito.util.inet;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;

/**
 * Helpers producing normalized string representations of IP addresses.
 */
public class IPNormalization
{

    /**
     * An IPv4-compatible address begins with 96 bits of zero the 128-bit IPv6 Address.
     */
    private static final byte[] IPv4Compatible = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

    /**
     * An IPv4-mapped address begins with 80 bits of zero, followed by 16 bits of ones as
     * the next 16 bits and finally followed by the 32-bit IPv4 address.
     */
    private static final byte[] IPv4Mapped =
    { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, (byte) 0xff, (byte) 0xff };

    /**
     * An IPv4-embedded address begins with the 96-bit prefix 64:ff9b:: and is
     * followed by the 32-bit IPv4 address.
     */
    private static final byte[] IPv4Embedded =
    { 0, 0x64, (byte) 0xFF, (byte) 0x9B, 0, 0, 0, 0, 0, 0, 0, 0 };

    /**
     * Used to determine wildcard addresses.
     */
    private static final byte[] wildcard =
    { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

    /**
     * Used to determine loopback addresses.
     */
    private static final byte[] loopback =
    { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1 };

    /**
     * Get the normalized representation of an ip address as a String.
     * 
     * @param stringBasedIpAddress
     *            a string representation of an IP address
     * @return the normalized representation of an ip address as a String
     */
    public static String toNormalizedString( String stringBasedIpAddress )
    {
        // Returned unchanged when the input cannot be resolved.
        String normalizedAddress = stringBasedIpAddress;
        try
        {
            // Null, empty or whitespace-only input maps to the empty string.
            if( isBlank( stringBasedIpAddress ) )
            {
                normalizedAddress = "";
            }
            else
            {
                // A host name here triggers a name-service lookup rather than plain parsing.
                InetAddress address = InetAddress.getByName( stringBasedIpAddress );
                normalizedAddress = toNormalizedString( address );
            }
        }
        /* Normalization can be applied to correctly formatted IP address only. */
        catch( UnknownHostException e )
        {
            /* just return same as input */;
        }
        return normalizedAddress;
    }

    /**
     * @param host
     *            a string representation of a host or ip address
     * @param port
     *            the port of the host
     * @return the ip address/port representation in a string in a potentially normalized
     *         format
     */
    public static String toNormalizedReference( String host, int port )
    {
        String reference = host;
        try
        {
            if( isBlank( host ) )
            {
                // A blank host gives just ":port".
                reference = new StringBuilder().append( ':' ).append( port ).toString();
            }
            else
            {
                InetAddress address = InetAddress.getByName( host );
                if( address instanceof Inet6Address )
                {
                    // IPv6 literals are bracketed so the port colon stays unambiguous, as in
                    // [::1]:5060.
                    reference = new StringBuilder().append( '[' )
                            .append( normalizeIPv6Adress( address.getAddress() ) )
                            .append( ']' ).append( ':' ).append( port ).toString();
                }
                else
                {
                    reference = new StringBuilder().append( address.getHostAddress() )
                            .append( ':' ).append( port ).toString();
                }
            }
        }
        catch( UnknownHostException ex )
        {
            // Unresolvable hosts keep their original text.
            reference = new StringBuilder().append( host ).append( ':' ).append( port )
                    .toString();
        }
        return reference;
    }

    /**
     * Get the normalized representation of an ip address as a String.
     * 
     * @param ipAddress
     *            an IP address
     * @return the normalized representation of an ip address as a String
     */
    public static String toNormalizedString( InetAddress ipAddress )
    {
        if( ipAddress == null ) { return ""; }
        if( ipAddress instanceof Inet4Address )
        {
            return ipAddress.getHostAddress();
        }
        if( ipAddress instanceof Inet6Address )
        {
            return normalizeIPv6Adress( ipAddress.getAddress() );
        }
        // Only reached for an InetAddress subtype that is neither IPv4 nor IPv6.
        return null;
    }

    /**
     * Get the normalized representation of an ip address:port as a String.
     * 
     * @param ipAddress
     *            an IP address
     * @return the normalized representation of an ip address as a String
     */
    public static String toNormalizedString( InetSocketAddress ipAddress )
    {
        if( ipAddress == null ) { return ""; }
        // An unresolved address has no bytes to normalize, so the host name is used as given.
        if( ipAddress.isUnresolved() )
        {
            return new StringBuilder().append( ipAddress.getHostName() ).append( ':' )
                    .append( ipAddress.getPort() ).toString();
        }
        String normalizedAddress = toNormalizedString( ipAddress.getAddress() );
        if( ipAddress.getAddress() instanceof Inet6Address )
        {
            normalizedAddress =
                    new StringBuilder().append( '[' ).append( normalizedAddress )
                            .append( ']' ).toString();
        }
        return new StringBuilder().append( normalizedAddress ).append( ':' )
                .append( ipAddress.getPort() ).toString();
    }

    /**
     * Takes a byte array of the ip address and returns that formatted in a normalized
     * form.
     * 
     * @param binary
     *            the ip address as a byte array
     * @return the normalized string representaton of the ip address
     */
    public static String normalizeIPv6Adress( final byte[] binary )
    {
        /*
         * TODO: handle case of non IPv6 address
         */

        // Eight groups of at least 1 character and a single separator between them
        StringBuilder buffer = new StringBuilder( 8 * 4 + 7 );
        if( binary[0] == 0 )
        {
            // Check if it might be wildcard
            if( startsWith( binary, wildcard ) ) { return "::"; }
            // Check if it might be loopback
            if( startsWith( binary, loopback ) ) { return "::1"; }
            if( startsWith( binary, IPv4Compatible ) )
            {
                // Might be IPv4-compatible
                buffer.append( "::" );
                appendIPv4( binary, buffer );
                return buffer.toString();
            }
            if( startsWith( binary, IPv4Mapped ) )
            {
                // Might be IPv4-mapped
                buffer.append( "::ffff:" );
                appendIPv4( binary, buffer );
                return buffer.toString();
            }
            if( startsWith( binary, IPv4Embedded ) )
            {
                // Might be IPv4-embedded
                buffer.append( "64:ff9b::" );
                appendIPv4( binary, buffer );
                return buffer.toString();
            }
        }
        // Determine longest sequence of zeroes to shorten down
        int zeroFrom = 0;
        // Run bounds are byte offsets with an exclusive end. zeroFrom is where the current zero
        // run started. The strict comparison keeps the first of equally long runs.
        int longestFrom = 0;
        int longestTo = 0;
        // Reads binary[i + 1] up to index 15, so the array must hold 16 bytes.
        for( int i = 0; i < 16; i += 2 )
        {
            if( binary[i] != 0 || binary[i + 1] != 0 )
            {
                zeroFrom = i + 2;
                continue;
            }
            // This run is longer than the longest so far, replace
            if( ( longestTo - longestFrom ) < ( ( i + 2 ) - zeroFrom ) )
            {
                longestTo = i + 2;
                longestFrom = zeroFrom;
            }
        }
        // A run of one group (2 bytes) is printed as 0 rather than "::". Only runs of two or more
        // groups are shortened.
        if( ( longestTo - longestFrom ) < 4 )
        {
            longestFrom = -1;
            longestTo = -1;
        }
        // Example: 2001:db8:0:0:1:0:0:1 has two 4-byte zero runs. The first wins, giving
        // 2001:db8::1:0:0:1. With no run chosen both bounds are -1, so every group is printed with
        // a separator.
        for( int i = 0; i < 16; i += 2 )
        {
            // No ':' is added inside the run or at i == longestTo, because "::" already supplies
            // that separator.
            if( i == longestFrom ) // Replace zeroes with shortening sequence
            {
                buffer.append( "::" );
            }
            else if( i > 0 && ( i < longestFrom || longestTo < i ) )
            {
                buffer.append( ':' );
            }
            if( i < longestFrom || longestTo <= i )
            {
                // Mask after the shift to drop sign extension: byte 0xFE becomes 0xFE00, not a
                // negative value. The hex is lower case without leading zeros.
                buffer.append( Integer.toHexString( ( ( binary[i] << 8 ) & 0xff00 )
                        + ( binary[i + 1] & 0xff ) ) );
            }
        }
        return buffer.toString();
    }

    /**
     * Helper method checks if the beginning of an IP address starts with the given series
     * of bytes.
     * 
     * @param binary
     *            the ipv6 address being checked
     * @param prefix
     *            the bytes being checked against
     * @return true if the ipv6 address begins with the same series of bytes as the
     *         beginning of the prefix byte array
     */
    private static boolean startsWith( byte[] binary, byte[] prefix )
    {
        // Compares only prefix.length bytes, so binary must be at least that long.
        for( int i = 0; i < prefix.length; i++ )
        {
            if( prefix[i] == binary[i] )
            {
                continue;
            }
            return false;
        }
        return true;
    }

    /**
     * Reads the binary data that represent a V4 address that is within the bytes
     * representing the ipv6 and creates the string representation for it, appending to
     * the given StringBuilder
     * 
     * @param binary
     *            the bytes that represent this data
     * @param buffer
     *            the StringBuilder that will be appended to
     */
    private static void appendIPv4( byte[] binary, StringBuilder buffer )
    {
        // The mask keeps bytes above 127 positive, so 0xC0 prints as 192.
        buffer.append( Integer.toString( binary[12] & 0xff ) );
        buffer.append( '.' );
        buffer.append( Integer.toString( binary[13] & 0xff ) );
        buffer.append( '.' );
        buffer.append( Integer.toString( binary[14] & 0xff ) );
        buffer.append( '.' );
        buffer.append( Integer.toString( binary[15] & 0xff ) );
    }

    /**
     * Checks whether the string is null, empty or contains only whitespace.
     */
    private static boolean isBlank( String str )
    {
        int strLen;
        if( str == null || ( strLen = str.length() ) == 0 )
        {
            return true;
        }
        for( int i = 0; i < strLen; i++ )
        {
            if( !Character.isWhitespace( str.charAt( i ) ) ) { return false; }
        }

        return true;
    }

}

package com.lge.lib.log;

/**
 * The Escape class for json or string
 *
 */
public class UnicodeEscaper {
    /**
     * Escape character
     *
     * @param ch ('"',' ',...)
     * @return The \\u escape sequence of the character
     */
    public static String escapeChar( char ch ) {
        return ch < 0x10   ? "\\u000" + Integer.toHexString( ch )
                : ( ch < 0x100  ? "\\u00"  + Integer.toHexString( ch )
                : ( ch < 0x1000 ? "\\u0" + Integer.toHexString( ch )
                        : "\\u" + Integer.toHexString( ch ) ) );
    }

    /**
     * Escape String, keeping printable ASCII characters as they are
     *
     * @param str The string to escape
     * @return The escaped String
     */
    public static String escape( String str ) {
        if ( str == null ) {
            return null;
        }

        StringBuilder sb = new StringBuilder( );
        for ( char c : str.toCharArray( ) ) {
            sb.append( ( c > 0x1F && c < 0x7F ? c : escapeChar( c ) ) );
        }
        return sb.toString( );
    }
}

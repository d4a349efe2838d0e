package com.lge.lib.common;

/**
 * The enum of HTTP header names
 */
public enum HttpHeader {
    CONNECTION( "Connection" ),
    USER_AGENT( "User-Agent" ),
    ACCEPT_ENCODING( "Accept-Encoding" ),
    CONTENT_TYPE( "Content-Type" ),
    CONTENT_ENCODING( "Content-Encoding" ),
    CONTENT_LENGTH( "Content-Length" );

    private String value;

    private HttpHeader( String value ) {
        this.value = value;
    }

    /**
     * The header name as spelled on the wire
     */
    @Override
    public String toString( ) {
        return this.value;
    }
}

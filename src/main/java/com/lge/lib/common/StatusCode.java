package com.lge.lib.common;

/**
 * The enum of HTTP status codes
 */
public enum StatusCode {
    /**
     * No status: there is no connection to read one from
     */
    UNDEFINED( -1 );

    private int code;

    private StatusCode( int code ) {
        this.code = code;
    }

    public int getCode( ) {
        return this.code;
    }
}

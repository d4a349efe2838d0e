package com.lge.lib.net.http.common;

/**
 * The enum of request body content types
 */
public enum ContentType {
    APPLICATION_FORM_URLENCODED( "application/x-www-form-urlencoded" );

    private String value;

    private ContentType( String value ) {
        this.value = value;
    }

    @Override
    public String toString( ) {
        return this.value;
    }
}

package com.lge.lib.http.body;

/**
 * The abstract class of request body for Http request
 */
public abstract class AbstractHttpBody implements HttpBody {

    /**
     * Field of Content type
     */
    protected String contentType = null;

    /**
     * Field of Content encoding
     */
    protected String contentEncoding = null;

    /**
     * Stays null unless a subclass assigns it, as StringBody does only for a non-null type.
     */
    @Override
    public String getContentType( ) {
        return contentType;
    }

    @Override
    public String getContentEncoding( ) {
        return contentEncoding;
    }

}

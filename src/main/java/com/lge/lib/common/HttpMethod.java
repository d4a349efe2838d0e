package com.lge.lib.common;

/**
 * The enum of HTTP method
 */
public enum HttpMethod {
    /**
     * The http GET method
     */
    GET( "GET" ),
    /**
     * The http POST method
     */
    POST( "POST" ),
    /**
     * The http HEAD method
     */
    HEAD( "HEAD" ),
    /**
     * The http PUT method
     */
    PUT( "PUT" ),
    /**
     * The http DELETE method
     */
    DELETE( "DELETE" ),
    /**
     * The http trace method
     */
    TRACE( "TRACE" ),
    /**
     * The http options method
     */
    OPTIONS( "OPTIONS" ),
    /**
     * The http patch method
     */
    PATCH( "PATCH" );

    private String value;

    private HttpMethod( String value ) {
        this.value = value;
    }

    /**
     * Method to find the permission of Body Data
     * 
     * @return the permission of body data
     */
    public boolean permitsBody( ) {

        // Only POST, PUT and DELETE permit a body. GET, HEAD, TRACE, OPTIONS and PATCH return
        // false.
        return this.value.equals( POST.toString( ) ) || this.value.equals( PUT.toString( ) )
                || this.value.equals( DELETE.toString( ) );
    }

    /**
     * Method to find out the matching method
     * @param method The method.
     * @return true if the methods match.
     * 
     */
    public boolean matches( HttpMethod method ) {
        // Compares by string value. A null method returns false instead of throwing.
        return method != null ? method.toString( ).equals( this.value ) : false;
    }

    @Override
    public String toString( ) {
        return this.value;
    }
}

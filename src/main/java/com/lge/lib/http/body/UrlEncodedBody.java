package com.lge.lib.http.body;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.Map;

import com.lge.lib.net.http.common.ContentType;
import com.lge.lib.common.StandardCharset;
import com.lge.lib.http.error.InvalidInputException;

/**
 * Class that extends StringBody class which holds a form encoded with the
 * application_form_UrlEncoded content type
 * 
 * @see StringBody
 */
public class UrlEncodedBody extends StringBody {

    /**
     * Constructs an UrlEncodedBody with the given Map
     * 
     * @param form
     *            A given Map
     *           
     * @throws InvalidInputException
     *            when the map is null.
     * 
     * @throws UnsupportedEncodingException
     *            when encoding is incorrect.
     */
    public UrlEncodedBody( Map<String, Object> form )
            throws InvalidInputException, UnsupportedEncodingException {
        // The form is escaped and then stored as UTF-8 bytes under the form-urlencoded content
        // type. A null map throws before the superclass stores anything.
        super( encodeForm( form, StandardCharset.UTF_8.getCharset( ) ),
                StandardCharset.UTF_8.getCharset( ),
                ContentType.APPLICATION_FORM_URLENCODED.toString( ) );
    }

    /**
     * Method to encode variable data
     * 
     * @param data
     *            The input data
     * @param charset
     *            The charset to encode input data
     * @return The encoded String
     * @exception InvalidInputException
     *             when data is null.
     * @exception UnsupportedEncodingException
     *             when the charset is not supported.
     */
    private static String encodeForm( Map<String, Object> data, Charset charset )
            throws InvalidInputException, UnsupportedEncodingException {
        if ( data == null ) {
            throw new InvalidInputException( "Invalid encodedForm" );
        }

        StringBuffer buffer = new StringBuffer( );
        String charsetName;
        if ( charset == null ) {
            charsetName = StandardCharset.UTF_8.toString( );
        } else {
            charsetName = charset.name( );
        }

        // Pairs follow the map's iteration order. A null value is sent as the text "null" through
        // String.valueOf.
        for ( String key : data.keySet( ) ) {
            String name = URLEncoder.encode( key, charsetName );
            String value = URLEncoder.encode( String.valueOf( data.get( key ) ),
                    charsetName );

            if ( name != null && value != null ) {
                // The separator goes only between pairs. For example, {a=1, b="x y"} gives
                // "a=1&b=x+y", since URLEncoder turns a space into '+'.
                if ( buffer.length( ) > 0 ) {
                    buffer.append( "&" );
                }
                buffer.append( name );
                buffer.append( "=" );
                buffer.append( value );
            }
        }
        // An empty map yields an empty string body.
        return buffer.toString( );
    }

}

/*
 * Resolves each constant's charset name to a java.nio Charset once, when the enum is first loaded;
 * a name the runtime rejects is logged and replaced by the platform default, so getCharset never
 * returns null.
 */
package com.lge.lib.common;

import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;

import com.lge.lib.log.Logger;

/**
 * Enum object of Charset
 */
public enum StandardCharset {
    UTF_8( "UTF-8" ),

    ASCII( "US-ASCII" ),

    ISO_8859_1( "ISO-8859-1" );

    private Charset charset;

    private StandardCharset( String charset ) {

        try {
            this.charset = charset != null ? Charset.forName( charset )
                    : Charset.defaultCharset( );
        } catch ( IllegalCharsetNameException
                | UnsupportedCharsetException exception ) {
            Logger.logThrowable( exception );
            // The fallback keeps the constant usable instead of failing enum initialization.
            this.charset = Charset.defaultCharset( );
        }
    }

    public Charset getCharset( ) {
        return this.charset;
    }
}

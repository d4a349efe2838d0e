package com.lge.lib.http.body;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.zip.GZIPOutputStream;

import com.lge.lib.common.StandardCharset;
import com.lge.lib.http.error.InvalidInputException;
import com.lge.lib.log.Logger;

/**
 * Class of request body for string type.
 */
public class StringBody extends AbstractHttpBody {

    /**
     * Field of byte array
     */
    private byte[] bytes;

    /**
     * 
     * @param string
     *            A given string.
     * @param charset
     *            The charset to encode the string, UTF-8 if null.
     * @param contentType
     *            A string of content type.
     * @throws InvalidInputException
     *             when string parameter is null.
     * 
     */
    public StringBody( String string, Charset charset, String contentType )
            throws InvalidInputException {
        if ( string == null ) {
            throw new InvalidInputException( "Invalid string" );
        }

        // A null charset falls back to UTF-8, so the stored bytes are then UTF-8 encoded.
        if ( charset == null ) {
            charset = StandardCharset.UTF_8.getCharset( );
        }

        this.bytes = string.getBytes( charset );

        // A null contentType keeps the inherited field at null instead of overwriting it.
        if ( contentType != null ) {
            this.contentType = contentType;
        }
    }

    /**
     * Method for writing request body(string data) to the stream.
     * 
     * @param os
     *            OutputStream to write the body to.
     * @param listener
     *           The function to show transfer progress of body.
     *           
     * @throws IOException
     *             when the stream or content is null or writing fails.
     * 
     */
    @Override
    public void writeTo( OutputStream os,
            ProgressListener listener ) throws IOException {
        if ( os == null || this.bytes == null ) {
            Logger.warn( "Invalid OutputStream or Content" );
            throw new IOException( "Invalid OutputStream" );
        }
        os.write( this.bytes, 0, this.bytes.length );
        if ( listener != null ) {
            // Progress is reported once, with the full byte count, after the whole array is
            // written.
            listener.onProgress( this.bytes.length );
        }

        // Logged only after a successful write; the bytes are decoded as UTF-8 for display.
        Logger.debug(
                "\n===== Http Request Body START =====\n" + ( this.bytes == null
                        ? ""
                        : new String( this.bytes, "utf-8" ) )
                        + "\n===== Http Request Body END =====\n" );
    }

    /**
     * Method to set HTTP content encoding.
     * 
     * @param contentEncoding
     *            A string type of encoding contents
     *           
     * @throws IOException
     *             when compressing the content fails.
     * 
     * 
     */
    @Override
    public void setContentEncoding( String contentEncoding )
            throws IOException {
        // A null encoding is only logged; the body and its recorded encoding stay unchanged.
        if ( contentEncoding == null ) {
            Logger.warn( "Invalid contentEncoding" );
        } else {
            this.contentEncoding = contentEncoding;

            // compress content
            if ( contentEncoding.equalsIgnoreCase( "gzip" ) ) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream( );
                GZIPOutputStream gzip = new GZIPOutputStream( baos );
                gzip.write( this.bytes, 0, this.bytes.length );
                // finish() writes the gzip trailer, so the buffer must be read only after it or
                // the data is incomplete.
                gzip.finish( );
                gzip.close( );
                // From here getContentLength reports the compressed size, so the length must be
                // read after the encoding is set.
                this.bytes = baos.toByteArray( );
                baos.close( );
            }
        }
    }

    @Override
    public long getContentLength( ) {
        // Returns -1 only when no bytes are held.
        return this.bytes == null ? -1 : this.bytes.length;
    }

}

package com.lge.lib.http.body;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The interface of request body for Http request.
 */
public interface HttpBody {
    /**
     * Method to get the content type of data.
     *
     * @return The string of content type.
     */
    String getContentType( );

    /**
     * Method to write the body to an OutputStream.
     * @param os The stream to write to.
     * @param listener The listener notified of the written length.
     * @throws IOException when writing fails.
     */
    void writeTo( OutputStream os,
            ProgressListener listener ) throws IOException;

    /**
     * Method to set the content encoding type.
     *
     * @param contentEncoding The parameter of content encoding.
     * @throws IOException when encoding the content fails.
     */
    void setContentEncoding( String contentEncoding ) throws IOException;

    /**
     * Method to get the content encoding type.
     *
     * @return The string of content encoding.
     */
    String getContentEncoding( );

    /**
     * Method to get the content length.
     *
     * @return the content length.
     */
    long getContentLength( );
}

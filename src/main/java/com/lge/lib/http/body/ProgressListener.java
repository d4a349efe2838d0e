package com.lge.lib.http.body;

/**
 * The interface to receive write progress of a body.
 */
public interface ProgressListener {
    /**
     * Method called when data has been written.
     * 
     * @param progress
     *            The number of bytes written.
     */
    public void onProgress( long progress );
}

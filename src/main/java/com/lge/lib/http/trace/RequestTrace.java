package com.lge.lib.http.trace;

/**
 * The interface to log trace events about HttpRequest
 */
public interface RequestTrace {
    /**
     * Close the RequestTrace output in case it is needed to free resources.
     */
    public void close( );

    /**
     * Adds an event to the trace output
     * 
     * @param count
     *            The event value.
     * @param params
     *            The additional data information.
     */
    public void logEvent( int count, Object... params );

    /**
     * Reports the progress of an operation
     * 
     * @param obj
     *            The additional data information.
     * @param sent
     *            The number of bytes sent so far.
     * @param total
     *            The total number of bytes to send.
     */
    public void onProgress( Object obj, long sent, long total );

    /**
     * Called when an operation starts
     * 
     * @param obj
     *            The additional data information
     * @param name
     *            The string information of the operation.
     */
    public void onStart( Object obj, String name );

    /**
     * Called when an operation ends
     * 
     * @param obj
     *            The additional data information
     * @param name
     *            The string information of the operation.
     */
    public void onEnd( Object obj, String name );
}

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
     * Records the timing of an operation
     * 
     * @param values
     *            The additional data information.
     * @param first
     *            The value of timestamp to start the timing.
     * @param last
     *            The value of timestamp to stop the timing.
     */
    public void recordTiming( Object values, long first, long last );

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

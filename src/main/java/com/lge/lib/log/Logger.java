package com.lge.lib.log;

/**
 * The log class for debugging
 */
public class Logger {

    /**
     * The method for logging information
     * 
     * @param format The format of logging
     * @param args The format arguments
     */
    public synchronized static void info( String format, Object... args ) {
        // Info messages go out at the verbose level. Every method here is synchronized on the
        // class, so log calls from different threads never interleave.
        com.lge.lib.logging.Logger
                .verbose( com.lge.lib.logging.Logger.format( format, args ) );
    }

    /**
     * The method for logging a throwable
     * 
     * @param exception
     *            Throwable object includes stack trace dump.
     */
    public synchronized static void logThrowable( Throwable exception ) {
        // Writes the full stack trace at error level.
        com.lge.lib.logging.Logger
                .error( com.lge.lib.logging.Logger.stackTraceOf( exception ) );
    }

    /**
     * The method for logging debug information
     * 
     * @param format The format of logging 
     * @param args The format arguments
     */
    public synchronized static void debug( String format, Object... args ) {
        com.lge.lib.logging.Logger
                .debug( com.lge.lib.logging.Logger.format( format, args ) );
    }

    /**
     * The method for logging warnings
     * 
     * @param format The format of logging 
     * @param args The format arguments
     */
    public synchronized static void warn( String format, Object... args ) {
        // Arguments are applied by the underlying format method before the message is written.
        com.lge.lib.logging.Logger
                .warn( com.lge.lib.logging.Logger.format( format, args ) );
    }
}

/*
 * Wraps android.util.Log behind a bit mask of enabled levels and prefixes each message with the
 * calling class and method. A static block picks the starting mask from a system property. Each
 * public log method checks its bit with isEnabled before formatting, so disabled levels cost no
 * formatting. format and stackTraceOf build the prefix through callerTag, which reads a fixed
 * stack depth and so depends on being reached through exactly one public log method.
 */
package com.lge.lib.logging;

import android.os.Build;
import android.util.Log;
import android.webkit.ConsoleMessage;

import com.lge.lib.util.PropertyUtil;

import java.util.Locale;

public class Logger {
    private static String tag = null;
    /**
     * Each level is its own bit, so levels combine with | and are tested one by one, not as a
     * threshold.
     */
    private static int logLevel = 0;

    public final static int VERBOSE = 1;
    public final static int DEBUG = 1 << 1;
    public final static int INFO = 1 << 2;
    public final static int WARN = 1 << 3;
    public final static int ERROR = 1 << 4;
    public final static int CONSOLE = 1 << 5;

    static {
        setTag("Logger");

        // WARN | ERROR is 8 | 16 = 24, and a nonzero service property raises it to VERBOSE | WARN
        // | ERROR = 25. DEBUG, INFO and CONSOLE stay off in both cases until setLogLevel changes
        // the mask.
        int level = WARN | ERROR;
        // Android P and later read the vendor-prefixed property, earlier releases the older name;
        // 0 is passed as the fallback, and 0 keeps the base mask.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            int serviceLog = PropertyUtil.getAsInteger("persist.vendor.lge.service.main.enable", 0);
            if (serviceLog != 0) {
                level = VERBOSE | WARN | ERROR;
            }
        } else {
            int serviceLog = PropertyUtil.getAsInteger("persist.service.main.enable", 0);
            if (serviceLog != 0) {
                level = VERBOSE | WARN | ERROR;
            }
        }
        setLogLevel(level);
    }

    private static String callerTag() {
        Exception exception = new Exception();
        StackTraceElement[] stackTrace = exception.getStackTrace();
        // Frame 0 is callerTag, 1 is format or stackTraceOf, 2 is the public log method and 3 is
        // its caller. For example, debug called from Responses.UserInfo.dump gives class
        // Responses$UserInfo after the last dot, and the prefix [Responses$UserInfo|dump].
        StackTraceElement traceElement = stackTrace[3];
        String method = traceElement.getMethodName();
        String fullClassName = traceElement.getClassName();
        String cls = fullClassName.substring(fullClassName.lastIndexOf(".") + 1);
        return String.format("[%s|%s] ", cls, method);
    }

    public static void setLogLevel(int level) {
        logLevel = level;
    }

    public static void setTag(String tag) {
        // A null tag keeps the current one.
        Logger.tag = (tag == null ? Logger.tag : tag);
    }

    /**
     * Uses the tag passed in rather than the shared one and adds no caller prefix. It logs only
     * when CONSOLE is in the mask.
     */
    public static void logConsole(String tag, ConsoleMessage message) {
        if (isEnabled(CONSOLE) && message != null) {
            String sourceId = message.sourceId();
            String filePath = sourceId;
            // Keeps only the text after the last slash, so dir/app.js becomes app.js. A null
            // source id skips this step and prints null.
            int idx = sourceId != null ? filePath.lastIndexOf("/") : -1;
            if (idx != -1) {
                filePath = filePath.substring(idx + 1);
            }
            String text =
                    String.format(Locale.US, "[CONSOLE][%s:%d]", filePath, message.lineNumber())
                            + " " + message.message();

            // Maps browser console levels onto Log methods; any other level, such as TIP, goes to
            // info.
            if (message.messageLevel().equals(ConsoleMessage.MessageLevel.LOG)) {
                Log.v(tag, text);
            } else if (message.messageLevel().equals(ConsoleMessage.MessageLevel.WARNING)) {
                Log.w(tag, text);
            } else if (message.messageLevel().equals(ConsoleMessage.MessageLevel.ERROR)) {
                Log.e(tag, text);
            } else if (message.messageLevel().equals(ConsoleMessage.MessageLevel.DEBUG)) {
                Log.d(tag, text);
            } else {
                Log.i(tag, text);
            }
        }
    }

    /**
     * logs with verbose level when enabled.
     */
    public static void verbose(String format, Object... args) {
        if (isEnabled(VERBOSE)) {
            Log.v(tag, format(format, args));
        }
    }

    public static void logException(Throwable throwable) {
        if (isEnabled(ERROR)) {
            Log.e(tag, stackTraceOf(throwable));
        }
    }

    public static String stackTraceOf(Throwable throwable) {
        StringBuilder builder = new StringBuilder();
        builder.append(callerTag());
        // A null throwable leaves only the caller prefix.
        builder.append(throwable != null ? Log.getStackTraceString(throwable) : "");
        return builder.toString();
    }

    public static void debug(String format, Object... args) {
        if (isEnabled(DEBUG)) {
            Log.d(tag, format(format, args));
        }
    }

    /**
     * For example, a mask of 25 tested against DEBUG (2) gives 25 & 2 = 0, so debug output is
     * dropped.
     */
    private static boolean isEnabled(int level) {
        return (logLevel & level) != 0;
    }

    public static void info(String format, Object... args) {
        if (isEnabled(INFO)) {
            Log.i(tag, format(format, args));
        }
    }

    public static void warn(String format, Object... args) {
        if (isEnabled(WARN)) {
            Log.w(tag, format(format, args));
        }
    }

    public static void error(String format, Object... args) {
        if (isEnabled(ERROR)) {
            Log.e(tag, format(format, args));
        }
    }

    public static String format(String message, Object... args) {
        int length = 0;
        if (args != null) {
            length = args.length;
        }

        // With no args the message is used as it is, so a literal % needs no escaping. With args,
        // String.format applies, and a specifier that does not fit its argument throws. A null
        // message becomes empty after the prefix.
        if ((message != null) && (length != 0)) {
            message = String.format(message, args);
        }

        return callerTag() + (message != null ? message : "");
    }
}

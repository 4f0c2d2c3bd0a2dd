/*
 * Every method forwards to the matching android.util.Log level under the caller's tag.
 * String.valueOf turns a null message into the text "null". A single static switch, shared by all
 * threads, decides whether debug, info and warn messages are written.
 */
package in.bravebex.common.utils;

import android.util.Log;

/**
 * Logging over android.util.Log, switched on by the launcher from the manifest's
 * "in.bravebex.launchers.base.logson" meta-data. Errors are always logged.
 */
public final class HLog {
    /**
     * Volatile, so a switch made on one thread is seen by the others; logging is off until it is
     * set.
     */
    private static volatile boolean loggingEnabled;

    private HLog() {
    }

    public static void setLoggingEnabled(boolean enabled) {
        loggingEnabled = enabled;
    }

    public static boolean isEnabled() {
        return loggingEnabled;
    }

    public static void debug(String tag, String message) {
        if (loggingEnabled) {
            Log.d(tag, String.valueOf(message));
        }
    }

    public static void info(String tag, String message) {
        if (loggingEnabled) {
            Log.i(tag, String.valueOf(message));
        }
    }

    public static void warn(String tag, String message) {
        if (loggingEnabled) {
            Log.w(tag, String.valueOf(message));
        }
    }

    public static void error(String tag, String message) {
        Log.e(tag, String.valueOf(message));
    }

    public static void exception(String tag, Exception e) {
        // The message is the exception's text, and its stack trace is logged as well.
        Log.e(tag, String.valueOf(e), e);
    }
}

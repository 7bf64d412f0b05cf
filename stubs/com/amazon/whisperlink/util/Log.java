// Stand-in for the device-link library (written from its callers in this project, not the real one).
package com.amazon.whisperlink.util;

/** Writes to android.util.Log. */
public final class Log {
    private Log() {
    }

    public static void debug(String tag, String message) {
        android.util.Log.d(tag, message);
    }

    public static void error(String tag, String message) {
        android.util.Log.e(tag, message);
    }

    public static void error(String tag, String message, Throwable error) {
        android.util.Log.e(tag, message, error);
    }
}

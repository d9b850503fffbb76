/*
 * Logs through android.util.Log: debug messages only while the debug flag is on, errors always.
 */
package core.util.common;

import android.util.Log;

/**
 * Debug logging, written only while debug is on.
 */
public class DebugLog {
    private static boolean debug = false;

    public static boolean isDebug() {
        return debug;
    }

    public static void log(String tag, String msg) {
        if (debug) {
            Log.d(tag, msg);
        }
    }

    public static void logError(String tag, String msg) {
        Log.e(tag, msg);
    }
}

package app.util.log;

import android.util.Log;

import core.util.common.DebugLog;

/**
 * Static helpers that build log text. None keeps state; the builder methods change the
 * StringBuilder passed in.
 */
public class StringHelper {

    /**
     * Concatenate a String and an int value.
     */
    public static String concat(String prefix, int value) {
        return prefix + value;
    }

    /**
     * Append two strings into a StringBuilder and convert to String.
     */
    public static String appendBoth(StringBuilder sb, String a, String b) {
        // Text already in sb stays at the front, so the result is sb's old contents plus a plus b.
        sb.append(a);
        sb.append(b);
        return sb.toString();
    }

    /**
     * Create a new StringBuilder initialized with a String value.
     */
    public static StringBuilder newBuilder(String initial) {
        return new StringBuilder().append(initial);
    }

    /**
     * Append an int value (converted to String) followed by a string into a StringBuilder.
     */
    public static void appendInt(int value, StringBuilder sb, String suffix) {
        sb.append(String.valueOf(value));
        sb.append(suffix);
    }

    /**
     * Log concatenated string using Log.e (error level).
     */
    public static void logError(String prefix, int value, String tag) {
        Log.e(tag, prefix + value);
    }

    /**
     * Append an int value via Integer.valueOf(int) and log the result.
     */
    public static void logBuilder(int value, StringBuilder sb, String tag) {
        // Boxing via Integer.valueOf prints the same digits as appending the int directly.
        sb.append(Integer.valueOf(value));
        Log.e(tag, sb.toString());
    }

    /**
     * Log concatenated string using DebugLog.d.
     */
    public static void logDebug(String prefix, int value, String tag) {
        // Same text as logError but written through DebugLog at debug level.
        DebugLog.log(tag, prefix + value);
    }
}

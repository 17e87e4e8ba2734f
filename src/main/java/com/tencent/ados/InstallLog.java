/*
 * Thin wrappers around android.util.Log that join their arguments into one message, separated by
 * single spaces. The methods differ only in log level (debug, info, warn or error) and in whether
 * the caller passes the tag or the fixed InstallLog tag is used.
 */
package com.tencent.ados;

import android.util.Log;

/**
 * Joins its arguments with spaces into one log line under the given tag.
 */
public class InstallLog {
    private static final String TAG = "InstallLog";

    private static String join(Object... args) {
        StringBuilder sb = new StringBuilder();
        for (Object arg : args) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            // StringBuilder.append(Object) writes a null argument as the text null, so null
            // arguments don't throw.
            sb.append(arg);
        }
        return sb.toString();
    }

    public static void log(String tag, Object... args) {
        Log.d(tag, join(args));
    }

    public static void debug(String tag, Object... args) {
        Log.d(tag, join(args));
    }

    public static void i(String tag, Object... args) {
        Log.i(tag, join(args));
    }

    public static void logInfo(Object... args) {
        Log.i(TAG, join(args));
    }

    public static void warn(String tag, Object... args) {
        Log.w(tag, join(args));
    }

    public static void w(String tag, Object... args) {
        Log.w(tag, join(args));
    }

    public static void logWarn(Object... args) {
        Log.w(TAG, join(args));
    }

    public static void e(String tag, Object... args) {
        Log.e(tag, join(args));
    }

    public static void error(String tag, Object... args) {
        Log.e(tag, join(args));
    }

    /**
     * Unlike logInfo and logWarn, this takes the tag from the caller.
     */
    public static void logError(String tag, Object... args) {
        Log.e(tag, join(args));
    }
}

/*
 * Writes errors to the Android log under one tag; logInfo discards its message.
 */
package com.vellavex.adboost.sdk;

import android.util.Log;

public class Logger {
    public static void logInfo(String message) {
    }

    public static void logError(String message, Throwable t) {
        Log.e("adboost", safeMessage(message), t);
    }

    public static void logErrorMessage(String message) {
        Log.e("adboost", safeMessage(message));
    }

    /**
     * Log.e gets "(null)" rather than a null message.
     */
    private static String safeMessage(String message) {
        if (message == null) {
            message = "(null)";
        }

        return message;
    }
}

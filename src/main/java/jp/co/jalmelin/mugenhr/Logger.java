/*
 * Debug logging under the tag mugenhr that writes only while BuildConfig.DEBUG is true and maps a
 * null message to "(null)".
 */
package jp.co.jalmelin.mugenhr;

import android.util.Log;

public class Logger {
    private static final String TAG = "mugenhr";

    public static void d(String msg) {
        if (BuildConfig.DEBUG) {
            Log.d(TAG, msg == null ? "(null)" : msg);
        }
    }
}

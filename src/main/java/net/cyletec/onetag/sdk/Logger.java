/*
 * Logs every OneTag message under the tag ONETAG. The v and d overloads have empty bodies, so
 * verbose and debug output is dropped, while i, w and e pass through prepareMessage, which
 * replaces a null message with "(null)".
 */
package net.cyletec.onetag.sdk;

import android.util.Log;

public class Logger {
    private static final String TAG = "ONETAG";
    public static void v(String msg) {
    }
    public static void v(String msg, Throwable tr) {
    }
    public static void d(String msg) {
    }
    public static void d(String msg, Throwable tr) {
    }
    public static void i(String msg) {
        Log.i(TAG, prepareMessage(msg));
    }
    public static void i(String msg, Throwable tr) {
        Log.i(TAG, prepareMessage(msg), tr);
    }
    public static void w(String msg) {
        Log.w(TAG, prepareMessage(msg));
    }
    public static void w(String msg, Throwable tr) {
        Log.w(TAG, prepareMessage(msg), tr);
    }
    public static void e(String msg) {
        Log.e(TAG, prepareMessage(msg));
    }
    public static void e(String msg, Throwable tr) {
        Log.e(TAG, prepareMessage(msg), tr);
    }

    private static String prepareMessage(String msg) {
        return msg == null ? "(null)" : msg;
    }
}

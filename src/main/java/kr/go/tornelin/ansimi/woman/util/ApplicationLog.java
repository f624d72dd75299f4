package kr.go.tornelin.ansimi.woman.util;

import android.util.Log;

/**
 * The app's log: android.util.Log behind the DEBUG switch.
 */
public class ApplicationLog {
    public static boolean DEBUG = true;

    public static void d(String tag, String msg) {
        if (DEBUG) Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        if (DEBUG) Log.i(tag, msg);
    }

    public static void e(String tag, String msg) {
        if (DEBUG) Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable t) {
        if (DEBUG) Log.e(tag, msg, t);
    }
}

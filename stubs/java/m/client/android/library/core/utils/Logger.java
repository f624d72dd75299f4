/*
 * Stand-in for the hybrid framework's Logger (m.client.android.library.core), which is not served
 * by any registry: the framework's log.
 */
package m.client.android.library.core.utils;

import android.util.Log;

public class Logger {
    private static final String TAG = "Logger";

    public static void w(String msg) {
        Log.w(TAG, msg);
    }
}

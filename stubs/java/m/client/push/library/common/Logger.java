/*
 * Stand-in for the push client's Logger (m.client.push.library), which is not served by any
 * registry: the push client's log.
 */
package m.client.push.library.common;

import android.util.Log;

public class Logger {
    private static final String TAG = "PushLogger";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void i(String msg) {
        Log.i(TAG, msg);
    }
}

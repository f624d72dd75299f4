package com.zenrerix.nlogger.commons;

import android.util.Log;

/**
 * The SDK's debug log: android.util.Log under the tag NLogger.
 */
public class ConsoleLog
{
    public static void debug(String message)
    {
        Log.d("NLogger", String.valueOf(message));
    }
}

package com.zenrerix.android.applogging;

import android.app.Application;
import android.content.Context;

/**
 * The app's entry to its bundled web-log SDK: finds com.zenrerix.nlogger.NLogger by name and
 * configures it with the app id. Without the SDK in the build the name is not found.
 * NLogger takes no URL: it sends to its collector, the setting nlogger.collector.url (this machine
 * by default), so the given url is not handed on.
 */
public class WLAppTrackLogging {
    public static void startLogging(Context context, String appId, String url) throws ClassNotFoundException {
        Class<?> logger = Class.forName("com.zenrerix.nlogger.NLogger");
        try {
            logger.getMethod("configure", Application.class, String.class)
                    .invoke(null, (Application) context.getApplicationContext(), appId);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}

/*
 * Stand-in for the Facebook SDK's FacebookSdk (com.facebook): the SDK is a sign-in service's client
 * whose POMs do not resolve under Maven, and the service is not rebuilt. This plain stand-in lets the
 * app's Facebook plug-in run: one local account signs in on this device (LoginManager), graph
 * requests are answered from that account (GraphRequest), sharing hands the link on (ShareDialog).
 */
package com.facebook;

import java.util.Random;

public final class FacebookSdk {
    /** The local account that signs in here. */
    public static final String LOCAL_USER_ID = String.valueOf(100000000000000L + new Random().nextInt(Integer.MAX_VALUE));
    public static final String LOCAL_USER_NAME = "Local user";

    private static volatile boolean debugEnabled;

    private FacebookSdk() {
    }

    /** With debug on, each graph request and its answer are logged. */
    public static void setIsDebugEnabled(boolean enabled) {
        debugEnabled = enabled;
    }

    static boolean isDebugEnabled() {
        return debugEnabled;
    }
}

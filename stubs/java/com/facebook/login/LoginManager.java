/*
 * Stand-in for the Facebook SDK's LoginManager (com.facebook.login), a sign-in service's client that
 * is not served (see com.facebook.FacebookSdk): the sign-in is local, shows nothing and asks no
 * server; the local account signs in at once and gets a new token for the permissions asked
 * (none declined, 60 days), which becomes the current one until logOut.
 */
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.FacebookSdk;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.UUID;

public class LoginManager {
    private static final LoginManager instance = new LoginManager();
    private static final long TOKEN_LIFE_MS = 60L * 24 * 60 * 60 * 1000;

    private volatile FacebookCallback<LoginResult> callback;

    public static LoginManager getInstance() {
        return instance;
    }

    /** The callback that hears the next sign-in's result. */
    public void registerCallback(FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    /** Signs the local account in; the registered callback hears the token on the main thread. */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Date now = new Date();
        AccessToken token = new AccessToken(UUID.randomUUID().toString().replace("-", ""), FacebookSdk.LOCAL_USER_ID,
                permissions, Collections.emptySet(), "LOCAL", new Date(now.getTime() + TOKEN_LIFE_MS), now);
        AccessToken.setCurrentAccessToken(token);
        FacebookCallback<LoginResult> to = callback;
        if (to != null) new Handler(Looper.getMainLooper()).post(() -> to.onSuccess(new LoginResult(token)));
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}

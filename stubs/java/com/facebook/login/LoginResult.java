/*
 * Stand-in for the Facebook SDK's LoginResult (com.facebook.login), a sign-in service's client that
 * is not served (see com.facebook.FacebookSdk): the local sign-in's token.
 */
package com.facebook.login;

import com.facebook.AccessToken;

public final class LoginResult {
    private final AccessToken accessToken;

    LoginResult(AccessToken accessToken) {
        this.accessToken = accessToken;
    }

    public AccessToken getAccessToken() {
        return accessToken;
    }
}

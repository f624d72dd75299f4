/*
 * Stand-in for the Facebook SDK's FacebookRequestError (com.facebook), a sign-in service's client
 * that is not served (see FacebookSdk): why the graph refused a request.
 */
package com.facebook;

public final class FacebookRequestError {
    private final int errorCode;
    private final String errorMessage;

    FacebookRequestError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    @Override
    public String toString() {
        return "{errorCode: " + errorCode + ", errorMessage: " + errorMessage + "}";
    }
}

/*
 * Stand-in for the Facebook SDK's FacebookCallback (com.facebook), a sign-in service's client that is
 * not served (see FacebookSdk): hears the result of the local sign-in.
 */
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);
}

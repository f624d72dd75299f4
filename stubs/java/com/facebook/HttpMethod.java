/*
 * Stand-in for the Facebook SDK's HttpMethod (com.facebook), a sign-in service's client that is not
 * served (see FacebookSdk): the graph request's method.
 */
package com.facebook;

public enum HttpMethod {
    GET, DELETE
}

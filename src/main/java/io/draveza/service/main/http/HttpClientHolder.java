package io.draveza.service.main.http;

/**
 * One of the SDK's HTTP clients, with its own connections and headers.
 */
public class HttpClientHolder extends BaseHttpClient {
}

package io.draveza.service.main.http;

import com.loopj.android.http.ResponseHandlerInterface;

/**
 * What the SDK's HTTP clients report a request's answer to (android-async-http's handler).
 */
public interface ResponseCallback extends ResponseHandlerInterface {
}

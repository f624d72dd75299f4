package io.draveza.service.main.http;

import com.loopj.android.http.RequestParams;

/**
 * A multipart request's fields and files (android-async-http's request parameters).
 */
public class RequestParams2 extends RequestParams {
}

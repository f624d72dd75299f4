package io.draveza.service.main.http;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.entity.ByteArrayEntity;

import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;

import java.io.IOException;

/**
 * The SDK's HTTP client, over android-async-http: JSON and multipart posts and GETs, answered
 * to a ResponseCallback.
 */
public class BaseHttpClient extends AsyncHttpClient {
    private int maxRetries = DEFAULT_MAX_RETRIES;
    private int retrySleep = DEFAULT_RETRY_SLEEP_TIME_MILLIS;

    /** How often a request whose handler allows it is sent again, and the pause before each. */
    public void setTimeouts(int maxRetries, int retrySleepMillis) {
        this.maxRetries = maxRetries;
        this.retrySleep = retrySleepMillis;
    }

    private void allowRetries(ResponseCallback callback) {
        boolean retry = callback instanceof BaseResponseHandler && ((BaseResponseHandler) callback).isRetryEnabled();
        setMaxRetriesAndTimeout(retry ? maxRetries : 0, retrySleep);
    }

    public RequestHandle postJson(Context context, String url, StringEntity entity, String contentType, ResponseCallback callback) {
        try {
            allowRetries(callback);
            return post(context, url, new ByteArrayEntity(EntityUtils.toByteArray(entity)), contentType, callback);
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public RequestHandle postMultipart(String url, RequestParams params, ResponseCallback callback) {
        allowRetries(callback);
        return post(url, params, callback);
    }

    public RequestHandle get(String url, ResponseCallback callback) {
        allowRetries(callback);
        return super.get(url, callback);
    }
}

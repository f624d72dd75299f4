package io.draveza.service.main.http;

import com.loopj.android.http.JsonHttpResponseHandler;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A JSON answer's handler. android-async-http's callbacks are handed on with the SDK's header
 * type; an answer that is text, not JSON, is a failure (onFailure with the text). The callbacks
 * run on the client's thread: the threads that send have no running Looper.
 */
public class BaseResponseHandler extends JsonHttpResponseHandler implements ResponseCallback {
    private boolean retryEnabled;

    public BaseResponseHandler() {
        super(false);
        setUsePoolThread(true);
    }

    /** Whether the client may send the request again after a failed connection. */
    public void setRetryEnabled(boolean retryEnabled) {
        this.retryEnabled = retryEnabled;
    }

    public boolean isRetryEnabled() {
        return retryEnabled;
    }

    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
    }

    public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
    }

    public void onFailure(int statusCode, Header[] headers, String response) {
    }

    public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
    }

    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
    }

    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray response) {
    }

    static Header[] headers(cz.msebera.android.httpclient.Header[] headers) {
        if (headers == null) {
            return null;
        }
        Header[] converted = new Header[headers.length];
        for (int i = 0; i < headers.length; i++) {
            converted[i] = new BasicHeader(headers[i].getName(), headers[i].getValue());
        }
        return converted;
    }

    @Override
    public final void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, JSONObject response) {
        onSuccess(statusCode, headers(headers), response);
    }

    @Override
    public final void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, JSONArray response) {
        onSuccess(statusCode, headers(headers), response);
    }

    @Override
    public final void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, String response) {
        onFailure(statusCode, headers(headers), response);
    }

    @Override
    public final void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, String response, Throwable throwable) {
        onFailure(statusCode, headers(headers), response, throwable);
    }

    @Override
    public final void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, Throwable throwable, JSONObject response) {
        onFailure(statusCode, headers(headers), throwable, response);
    }

    @Override
    public final void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, Throwable throwable, JSONArray response) {
        onFailure(statusCode, headers(headers), throwable, response);
    }
}

package io.draveza.service.main.http;

import com.loopj.android.http.FileAsyncHttpResponseHandler;

import org.apache.http.Header;

import java.io.File;

/**
 * Saves an answer's body into a file. The callbacks run on the client's thread.
 */
public abstract class FileResponseHandler extends FileAsyncHttpResponseHandler implements ResponseCallback {
    public FileResponseHandler(File target) {
        super(target, false, false, true);
    }

    public abstract void onSuccess(int statusCode, Header[] headers, File response);

    public abstract void onFailure(int statusCode, Header[] headers, Throwable throwable, File response);

    @Override
    public final void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, File response) {
        onSuccess(statusCode, BaseResponseHandler.headers(headers), response);
    }

    @Override
    public final void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, Throwable throwable, File response) {
        onFailure(statusCode, BaseResponseHandler.headers(headers), throwable, response);
    }
}

package io.draveza.service.main.hook;

import android.graphics.Bitmap;
import android.view.KeyEvent;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Wraps the app's WebViewClient: tells the callback when a page starts and finishes, and hands
 * the page's events on to the wrapped client (without one, the WebView's defaults apply).
 */
public class InjectingWebViewClient extends WebViewClient {
    public interface PageCallback {
        void onPageStarted(WebView view);

        void onPageFinished(WebView view, String url);
    }

    private final WebViewClient wrapped;
    private final PageCallback callback;

    public InjectingWebViewClient(WebViewClient wrapped, PageCallback callback) {
        this.wrapped = wrapped;
        this.callback = callback;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        if (wrapped != null) {
            wrapped.onPageStarted(view, url, favicon);
        }
        callback.onPageStarted(view);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        if (wrapped != null) {
            wrapped.onPageFinished(view, url);
        }
        callback.onPageFinished(view, url);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return wrapped != null ? wrapped.shouldOverrideUrlLoading(view, url) : super.shouldOverrideUrlLoading(view, url);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return wrapped != null ? wrapped.shouldOverrideUrlLoading(view, request) : super.shouldOverrideUrlLoading(view, request);
    }

    @Override
    public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
        return wrapped != null ? wrapped.shouldOverrideKeyEvent(view, event) : super.shouldOverrideKeyEvent(view, event);
    }
}

package io.draveza.service.main.event;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * A WebView to record, with the client the app gave it.
 */
public class NetworkEvent {
    private final WebView webView;
    private final WebViewClient webViewClient;

    public NetworkEvent(WebView webView, WebViewClient webViewClient) {
        this.webView = webView;
        this.webViewClient = webViewClient;
    }

    public WebView getWebView() {
        return webView;
    }

    public WebViewClient getWebViewClient() {
        return webViewClient;
    }
}

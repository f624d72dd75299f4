package io.draveza.service.main.model;

import android.webkit.WebView;

/**
 * A recorded WebView: its key (identity hash), place on screen and content size.
 */
public class WebViewInfo {
    private final WebView webView;
    private boolean loaded;
    private int offsetX;
    private int offsetY;
    private int contentWidth;
    private int contentHeight;

    public WebViewInfo(WebView webView) {
        this.webView = webView;
    }

    public WebView getWebView() {
        return webView;
    }

    public String getKey() {
        return String.valueOf(System.identityHashCode(webView));
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    public void setLocation(int[] location) {
        offsetX = location[0];
        offsetY = location[1];
    }

    public int getOffsetX() {
        return offsetX;
    }

    public int getOffsetY() {
        return offsetY;
    }

    public void setContentWidth(int contentWidth) {
        this.contentWidth = contentWidth;
    }

    public void setContentHeight(int contentHeight) {
        this.contentHeight = contentHeight;
    }

    /** The content's width, as last measured. */
    public int getWidth() {
        return contentWidth;
    }

    public int getHeight() {
        return contentHeight;
    }
}

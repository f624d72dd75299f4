package io.draveza.service;

import android.webkit.JavascriptInterface;

import io.draveza.service.main.debug.WebViewManager;

/**
 * The page's calls into the SDK, under ScriptConstants.JS_INTERFACE.
 */
public class DravezaWebInterface {
    @JavascriptInterface
    public void checkInWebView(String key) {
        WebViewManager.getInstance().checkInWebView(key);
    }

    @JavascriptInterface
    public void clickNoObject(String key, int startX, int startY, int endX, int endY) {
        WebViewManager.getInstance().clickNoObject(key, startX, startY, endX, endY);
    }

    @JavascriptInterface
    public void clickObject(String key, String objectId, int startX, int startY, int endX, int endY, int x, int y, int width, int height) {
        WebViewManager.getInstance().clickObject(key, objectId, startX, startY, endX, endY, x, y, width, height);
    }

    @JavascriptInterface
    public void getObjectList(String key, String objectList) {
        WebViewManager.getInstance().getObjectList(key, objectList);
    }
}

/*
 * Stand-in for the hybrid framework's MainActivity (m.client.android.library.core), which is not
 * served by any registry: a screen holding a WebView that loads the start page and gives the page
 * the app's JavaScript bridge. Both are named by the manifest's meta-data: START_PAGE (the page's
 * URL) and INTERFACE_JAVASCRIPT (the bridge class, an InterfaceJavascript). The plug-ins named by
 * PLUGIN_INTERFACES (PluginInterface classes, comma-separated) are made beside the bridge. A data
 * request's answer goes to the page's callback, callback(data).
 */
package m.client.android.library.core.view;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;

import m.client.android.library.core.bridge.InterfaceJavascript;
import m.client.android.library.core.model.NetReqOptions;
import m.client.android.library.core.control.PluginInterface;
import m.client.android.library.core.utils.Utils;

public class MainActivity extends AbstractActivity {
    private static final String TAG = "MainActivity";
    public static final String START_PAGE = "START_PAGE";
    public static final String INTERFACE_JAVASCRIPT = "INTERFACE_JAVASCRIPT";
    public static final String PLUGIN_INTERFACES = "PLUGIN_INTERFACES";

    private WebView webView;
    private InterfaceJavascript bridge;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        bridge = createBridge(Utils.getMetadata(this, INTERFACE_JAVASCRIPT));
        webView.setWebViewClient(bridge.createWebViewClient());
        webView.addJavascriptInterface(bridge, InterfaceJavascript.NAME);
        String plugins = Utils.getMetadata(this, PLUGIN_INTERFACES);
        if (plugins != null) for (String plugin : plugins.split(",")) addPlugin(plugin.trim());
        setContentView(webView);
        String page = Utils.getMetadata(this, START_PAGE);
        Log.d(TAG, "start page: " + page);
        if (page != null) webView.loadUrl(page);
    }

    @Override
    public void responseData(int netType, String trCode, String callback, String data, NetReqOptions options) {
        runOnUiThread(() -> webView.loadUrl("javascript:" + callback + "(" + data + ");"));
    }

    @Override
    protected void onDestroy() {
        bridge.closeDataRequests();
        super.onDestroy();
    }

    private InterfaceJavascript createBridge(String className) {
        if (className != null) {
            try {
                return (InterfaceJavascript) Class.forName(className)
                        .getConstructor(AbstractActivity.class, WebView.class).newInstance(this, webView);
            } catch (ReflectiveOperationException | ClassCastException e) {
                Log.e(TAG, "bridge not made: " + className, e);
            }
        }
        return new InterfaceJavascript(this, webView);
    }

    private void addPlugin(String className) {
        try {
            PluginInterface plugin = (PluginInterface) Class.forName(className)
                    .getConstructor(AbstractActivity.class, WebView.class).newInstance(this, webView);
            plugin.onPluginCreate(this);
            bridge.addPlugin(plugin);
        } catch (ReflectiveOperationException | ClassCastException e) {
            Log.e(TAG, "plug-in not made: " + className, e);
        }
    }

    public WebView getWebView() {
        return webView;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        bridge.onExtendActivityResult(requestCode, resultCode, data);
    }
}

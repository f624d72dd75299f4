/*
 * Stand-in for the hybrid framework's PluginInterface (m.client.android.library.core), which is not
 * served by any registry: the base of a plug-in. MainActivity makes each plug-in named by the
 * manifest's meta-data PLUGIN_INTERFACES beside the page's bridge and calls onPluginCreate; the page
 * calls the plug-in's public methods through the bridge's entry (on the UI thread); the results of
 * the activities it starts by AbstractActivity.startActivityForResultFromPluginInterface come back
 * as onPluginActivityResult(resultCode, requestCode, data); onResultToWeb calls the page's callback.
 */
package m.client.android.library.core.control;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import org.json.JSONObject;

import java.util.HashMap;

import m.client.android.library.core.view.AbstractActivity;

public class PluginInterface {
    protected AbstractActivity callerObject;
    protected WebView webView;
    /** The page's callback function names, by the plug-in's command. */
    protected HashMap<String, String> mCallBackHashMap = new HashMap<>();

    public PluginInterface(AbstractActivity callerObject, WebView webView) {
        this.callerObject = callerObject;
        this.webView = webView;
    }

    public void onPluginCreate(Activity activity) {
    }

    public void onPluginActivityResult(int resultCode, int requestCode, Intent data) {
    }

    public void onPluginActivityResult(int resultCode, int requestCode, String extra) {
    }

    /** Calls the page's function callback with result as its one text argument, on the UI thread. */
    public void onResultToWeb(String callback, String result) {
        callerObject.runOnUiThread(() -> webView.loadUrl("javascript:" + callback + "(" + JSONObject.quote(result) + ");"));
    }
}

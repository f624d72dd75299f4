/*
 * Stand-in for the hybrid framework's InterfaceJavascript (m.client.android.library.core), which is
 * not served by any registry: the native side of the page's JavaScript bridge. The page has one
 * entry, NAME.execute(method, argsJson), that calls the bridge's public method of that name with
 * the JSON array's values as its String parameters (a Context parameter gets the activity) and
 * returns its result as text. The bridge's own hooks (the ex*Indicator methods) run on the UI
 * thread; the app's methods run on the page's bridge thread. Its WebViewClient hands the page's
 * navigation, page start and finish and key events to the extend and onExtend hooks. The entry
 * also calls the public methods of the plug-ins added beside the bridge, on the UI thread. The
 * page's data requests (exWNRequestData) go to the network manager named by the manifest meta-data
 * NETWORK_MANAGER (an AsyncHttpNetwork).
 */
package m.client.android.library.core.bridge;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;

import m.client.android.library.core.common.CommonLibHandler;
import m.client.android.library.core.common.DataHandler;
import m.client.android.library.core.model.NetReqOptions;
import m.client.android.library.core.networks.http.AsyncHttpNetwork;
import m.client.android.library.core.utils.Utils;
import m.client.android.library.core.control.PluginInterface;
import m.client.android.library.core.view.AbstractActivity;

public class InterfaceJavascript {
    private static final String TAG = "InterfaceJavascript";
    /** The bridge's name in the page. */
    public static final String NAME = "WNInterface";

    protected AbstractActivity callerObject;
    protected WebView webView;
    protected ProgressDialog progressDialog;
    protected CommonLibHandler commHandle = CommonLibHandler.getInstance();
    private AsyncHttpNetwork network;

    public InterfaceJavascript(AbstractActivity caller, WebView webView) {
        this.callerObject = caller;
        this.webView = webView;
    }

    public AbstractActivity getCallerObject() {
        return callerObject;
    }

    /** The page's entry: calls the public method named method; null when it gives nothing or fails. */
    @JavascriptInterface
    public String execute(String method, String argsJson) {
        try {
            JSONArray args = argsJson == null || argsJson.isEmpty() ? new JSONArray() : new JSONArray(argsJson);
            for (Method m : getClass().getMethods()) {
                Object[] values = m.getName().equals(method) ? arguments(m.getParameterTypes(), args) : null;
                if (values == null || m.getDeclaringClass() == Object.class) continue;
                Object result;
                if (isHook(m) && Looper.myLooper() != Looper.getMainLooper()) {
                    FutureTask<Object> task = new FutureTask<>(() -> m.invoke(this, values));
                    callerObject.runOnUiThread(task);
                    result = task.get();
                } else {
                    result = m.invoke(this, values);
                }
                return result == null ? null : String.valueOf(result);
            }
            FutureTask<Object> pluginCall = pluginCall(method, args);
            if (pluginCall != null) {
                callerObject.runOnUiThread(pluginCall);
                Object result = pluginCall.get();
                return result == null ? null : String.valueOf(result);
            }
            Log.e(TAG, "no bridge method " + method + " for " + args.length() + " arguments");
        } catch (Exception e) {
            Log.e(TAG, "bridge method " + method + " failed", e);
        }
        return null;
    }

    private Object[] arguments(Class<?>[] types, JSONArray args) {
        Object[] values = new Object[types.length];
        int next = 0;
        for (int i = 0; i < types.length; i++) {
            if (types[i] == String.class && next < args.length()) {
                values[i] = args.isNull(next) ? null : args.optString(next);
                next++;
            } else if (types[i] == Context.class) {
                values[i] = callerObject;
            } else {
                return null;
            }
        }
        return next == args.length() ? values : null;
    }

    private static boolean isHook(Method m) {
        try {
            InterfaceJavascript.class.getDeclaredMethod(m.getName(), m.getParameterTypes());
            return true;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }

    /**
     * The page's data request: trCode, the data (JSON), the options (JSON with NetReqOptions' field
     * names) and the name of the page's function that gets the answer.
     */
    public void exWNRequestData(String trCode, String data, String options, String callback) throws Exception {
        JSONObject o = options == null || options.isEmpty() ? new JSONObject() : new JSONObject(options);
        NetReqOptions opt = new NetReqOptions();
        opt.indicator = o.optBoolean("indicator", opt.indicator);
        opt.indicatorMsg = o.optString("indicatorMsg", opt.indicatorMsg);
        opt.cancelable = o.optBoolean("cancelable", opt.cancelable);
        opt.dummy = o.optBoolean("dummy", opt.dummy);
        opt.encrypt = o.optBoolean("encrypt", opt.encrypt);
        opt.retargetUrl = o.optString("retargetUrl", null);
        opt.targetServerName = o.optString("targetServerName", null);
        opt.userData = o.optString("userData", null);
        if (network == null) {
            network = (AsyncHttpNetwork) Class.forName(Utils.getMetadata(callerObject, "NETWORK_MANAGER")).newInstance();
        }
        network.requestData(trCode, new DataHandler(data), callback, callerObject, opt);
    }

    /** Closes the page's data requests still open (the screen is going). */
    public void closeDataRequests() {
        if (network != null) network.disconnect();
    }

    private final List<PluginInterface> plugins = new ArrayList<>();

    public void addPlugin(PluginInterface plugin) {
        plugins.add(plugin);
    }

    /** A call of the plug-ins' public method of that name for these arguments; null when none has one. */
    private FutureTask<Object> pluginCall(String method, JSONArray args) {
        for (PluginInterface plugin : plugins) {
            for (Method m : plugin.getClass().getMethods()) {
                Object[] values = m.getName().equals(method) ? arguments(m.getParameterTypes(), args) : null;
                if (values != null && m.getDeclaringClass() != Object.class) {
                    return new FutureTask<>(() -> m.invoke(plugin, values));
                }
            }
        }
        return null;
    }

    /** The WebViewClient that hands the page's events to the hooks. */
    public WebViewClient createWebViewClient() {
        return new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return extendShouldOverrideUrlLoading(view, url) > 0;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                onExtendPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                onExtendPageFinished(view, url);
            }

            @Override
            public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
                return extendShouldOverrideKeyEvent(view, event);
            }
        };
    }

    /** 1 when the bridge handled the URL, -1 to let the WebView load it. */
    public int extendShouldOverrideUrlLoading(WebView view, String url) {
        return -1;
    }

    public void onExtendPageStarted(WebView view, String url, Bitmap favicon) {
    }

    public void onExtendPageFinished(WebView view, String url) {
    }

    public void onExtendActivityResult(Integer requestCode, Integer resultCode, Intent data) {
    }

    public boolean extendShouldOverrideKeyEvent(WebView view, KeyEvent event) {
        return false;
    }

    public void exShowIndicator(String msg) {
    }

    public String exIsLiveIndicator() {
        return "false";
    }

    public void exHideIndicator() {
    }
}

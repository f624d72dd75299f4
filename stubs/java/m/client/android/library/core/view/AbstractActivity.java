/*
 * Stand-in for the hybrid framework's AbstractActivity (m.client.android.library.core), which is
 * not served by any registry: the base of the framework's screens; it keeps ActivityHistoryManager
 * current through its lifecycle, and hands the results of the activities a plug-in starts back to
 * that plug-in. Data requests end here: their answer in responseData (a screen with a page hands
 * it to the page), their error in handlingError.
 */
package m.client.android.library.core.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.util.HashMap;

import m.client.android.library.core.control.PluginInterface;
import m.client.android.library.core.managers.ActivityHistoryManager;
import m.client.android.library.core.model.NetReqOptions;
import m.client.android.library.core.networks.http.AsyncHttpNetwork;

public abstract class AbstractActivity extends Activity {
    private static final String TAG = "AbstractActivity";
    /** The plug-ins waiting for an activity's result, by request code. */
    private final HashMap<Integer, PluginInterface> pluginRequests = new HashMap<>();

    /** Starts the activity; its result goes to the plug-in's onPluginActivityResult. */
    public void startActivityForResultFromPluginInterface(PluginInterface plugin, Intent intent, int requestCode) {
        pluginRequests.put(requestCode, plugin);
        startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        PluginInterface plugin = pluginRequests.remove(requestCode);
        if (plugin != null) plugin.onPluginActivityResult(resultCode, requestCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityHistoryManager.getInstance().putOnTop(this);
    }

    /** A data request's answer (JSON text) for the page's callback; a screen without a page drops it. */
    public void responseData(int netType, String trCode, String callback, String data, NetReqOptions options) {
        Log.d(TAG, "answer to " + trCode + " dropped: no page");
    }

    /** A data request's error, after the network manager has shown the user what it shows. */
    public void handlingError(AsyncHttpNetwork agent, String trCode, String reasonCode, String msg, NetReqOptions options) {
        Log.w(TAG, "data request " + trCode + " failed: " + reasonCode + " " + msg);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ActivityHistoryManager.getInstance().putOnTop(this);
    }

    @Override
    protected void onDestroy() {
        ActivityHistoryManager.getInstance().remove(this);
        super.onDestroy();
    }
}

/*
 * Stand-in for the hybrid framework's AbstractActivity (m.client.android.library.core), which is
 * not served by any registry: the base of the framework's screens; it keeps ActivityHistoryManager
 * current through its lifecycle, and hands the results of the activities a plug-in starts back to
 * that plug-in.
 */
package m.client.android.library.core.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.HashMap;

import m.client.android.library.core.control.PluginInterface;
import m.client.android.library.core.managers.ActivityHistoryManager;

public abstract class AbstractActivity extends Activity {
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

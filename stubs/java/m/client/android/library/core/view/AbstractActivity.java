/*
 * Stand-in for the hybrid framework's AbstractActivity (m.client.android.library.core), which is
 * not served by any registry: the base of the framework's screens; it keeps ActivityHistoryManager
 * current through its lifecycle.
 */
package m.client.android.library.core.view;

import android.app.Activity;
import android.os.Bundle;

import m.client.android.library.core.managers.ActivityHistoryManager;

public abstract class AbstractActivity extends Activity {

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

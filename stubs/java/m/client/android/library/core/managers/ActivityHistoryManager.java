/*
 * Stand-in for the hybrid framework's ActivityHistoryManager (m.client.android.library.core), which
 * is not served by any registry: the framework's activities, kept current by AbstractActivity's
 * lifecycle; the top one is the last created or resumed that is not destroyed.
 */
package m.client.android.library.core.managers;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class ActivityHistoryManager {
    private static final ActivityHistoryManager instance = new ActivityHistoryManager();
    private final List<Activity> history = new ArrayList<>();

    public static ActivityHistoryManager getInstance() {
        return instance;
    }

    /** The top activity, or null when no framework activity lives. */
    public synchronized Activity getTopActivity() {
        return history.isEmpty() ? null : history.get(history.size() - 1);
    }

    public synchronized void putOnTop(Activity activity) {
        history.remove(activity);
        history.add(activity);
    }

    public synchronized void remove(Activity activity) {
        history.remove(activity);
    }
}

package io.draveza.service.main.debug;

import android.view.View;
import android.view.ViewGroup;

import io.draveza.service.main.model.ScreenshotObject;
import io.draveza.service.main.model.ScreenshotSink;
import io.draveza.service.main.util.ViewTreeWalker;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The ViewTracker of the screen on show: its root view, its known objects by id and the name of
 * its scrolling view (the entry name of the view's id, e.g. "list" for @+id/list).
 */
public class CurrentScreenTracker extends ViewTracker {
    private static final CurrentScreenTracker instance = new CurrentScreenTracker();

    private volatile ViewGroup rootView;
    private volatile String scrollTarget;
    private final Map<String, ScreenshotObject> objectMap = new ConcurrentHashMap<>();

    public static CurrentScreenTracker getInstance() {
        return instance;
    }

    @Override
    public void trackViews(ViewGroup parentView) {
        rootView = parentView;
        super.trackViews(parentView);
    }

    public ViewGroup getRootView() {
        return rootView;
    }

    public Map<String, ScreenshotObject> getObjectMap() {
        return objectMap;
    }

    public void setScrollTarget(String scrollTarget) {
        this.scrollTarget = scrollTarget;
    }

    public String getScrollTarget() {
        return scrollTarget;
    }

    /** The scrolling view under the root view whose id is named the scroll target; null if none. */
    public View getScrollView() {
        final String target = scrollTarget;
        final View[] found = new View[1];
        if (target != null && rootView != null) {
            ViewTreeWalker.create(new ViewTreeWalker.Visitor() {
                @Override
                public void visit(View view, int depth) {
                    try {
                        if (found[0] == null && view.getId() != View.NO_ID
                                && target.equals(view.getResources().getResourceEntryName(view.getId()))) {
                            found[0] = view;
                        }
                    } catch (Exception ignored) {
                        // an id without a resource name
                    }
                }
            }).walk(rootView, 0);
        }
        return found[0];
    }

    /** A new sink for the frames of the scrolling view with this identity hash; null if it is not the screen's. */
    public ScreenshotSink getScreenshotSink(int identityHash) {
        View view = getScrollView();
        if (view == null || System.identityHashCode(view) != identityHash) {
            return null;
        }
        return new ScreenshotSink(scrollTarget, view.getWidth(), view.getHeight());
    }

    public File getScreenshotDir() {
        return MainController.getInstance().getScreenShotDirectory();
    }
}

package io.draveza.service.main.debug;

import android.view.ViewGroup;

import io.draveza.service.main.model.ScreenshotObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The ViewTracker of the screen on show: its root view, its known objects by id and the name of
 * its scrolling view.
 */
public class ViewTracker2 extends ViewTracker {
    private static final ViewTracker2 instance = new ViewTracker2();

    private volatile ViewGroup rootView;
    private volatile String scrollTarget;
    private final Map<String, ScreenshotObject> objectMap = new ConcurrentHashMap<>();

    public static ViewTracker2 getInstance() {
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
}

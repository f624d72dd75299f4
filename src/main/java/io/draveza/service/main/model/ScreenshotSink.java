package io.draveza.service.main.model;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The frames of one scroll capture: the scrolling view's key and size, the screen it belongs to,
 * the frames' files and the uploads still waiting for their answer.
 */
public class ScreenshotSink {
    private final String svKey;
    private final int width;
    private final int height;
    private volatile String key;
    private volatile List<String> paths = new ArrayList<>();
    private final AtomicInteger pending = new AtomicInteger();

    public ScreenshotSink(String svKey, int width, int height) {
        this.svKey = svKey;
        this.width = width;
        this.height = height;
    }

    /** The screen the frames belong to: its id is the key in the screenshot map. */
    public void setScreenInfo(ActionBundle screen) {
        key = screen == null ? null : screen.getId();
    }

    public String getKey() {
        return key;
    }

    public String getSvKey() {
        return svKey;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void setImagePaths(ArrayList<String> paths) {
        this.paths = paths;
    }

    public List<String> getScreenShotPaths() {
        return paths;
    }

    public void setTotalCount(int count) {
        pending.set(count);
    }

    /** One upload answered; gives the uploads still waiting. */
    public int countDown() {
        return pending.decrementAndGet();
    }

    /** All frames answered: their files go. */
    public void release() {
        for (String path : paths) {
            new File(path).delete();
        }
        paths = new ArrayList<>();
    }
}

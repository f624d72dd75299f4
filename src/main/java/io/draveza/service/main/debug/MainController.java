package io.draveza.service.main.debug;

import io.draveza.service.main.model.ActionBundle;
import io.draveza.service.main.model.ActionFlowModel;
import io.draveza.service.main.model.ScreenshotObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The screen on show and what the server's screen info asks for: the screens it wants a
 * screenshot of (by screen id, with the server's view class), and the objects it knows.
 */
public class MainController {
    private static final MainController instance = new MainController();

    private volatile ActionBundle actionBundle;
    private final Map<String, ActionBundle> screenShotMap = Collections.synchronizedMap(new HashMap<String, ActionBundle>());
    private final Set<String> collected = Collections.synchronizedSet(new HashSet<String>());
    /** Above 0 while the server takes screenshots. */
    private volatile int take;

    public static MainController getInstance() {
        return instance;
    }

    public ActionBundle getActionBundle() {
        return actionBundle;
    }

    public void setActionBundle(ActionBundle actionBundle) {
        this.actionBundle = actionBundle;
    }

    /** The records of the screen on show. */
    public List<ActionFlowModel> getTrackedItems() {
        ActionBundle bundle = actionBundle;
        return bundle == null ? Collections.<ActionFlowModel>emptyList() : bundle.getFlow();
    }

    public CurrentScreenTracker getTracker() {
        return CurrentScreenTracker.getInstance();
    }

    /** The id of the screen on show: its key in the screenshot map. */
    public String getScreenId() {
        ActionBundle bundle = actionBundle;
        return bundle == null ? null : bundle.getId();
    }

    /** Whether the server still wants the screen's screenshot. */
    public boolean isScreenCollectionAllowed(String screenId) {
        return take > 0 && screenShotMap.containsKey(screenId) && !collected.contains(screenId);
    }

    public Map<String, ActionBundle> getScreenShotMap() {
        return screenShotMap;
    }

    /** The screen's screenshot is on its way: it is not collected again. */
    public void updateScreenShot(ActionBundle bundle) {
        collected.add(bundle.getId());
    }

    /** The object's screenshot is sent: it is known under its screen's view class. */
    public void updateScreenShot(ScreenshotObject object) {
        getTracker().getObjectMap().put(object.getViewText(), object);
    }

    /**
     * The server's screen info. method is how it takes screenshots (the SDK has one way); take
     * above 0 asks for them.
     */
    public void setScreenInfo(int method, int take, ArrayList<ActionBundle> screens, ArrayList<ScreenshotObject> objects) {
        this.take = take;
        setScreenInfo(screens, objects);
    }

    public void setScreenInfo(ArrayList<ActionBundle> screens, ArrayList<ScreenshotObject> objects) {
        synchronized (screenShotMap) {
            screenShotMap.clear();
            for (ActionBundle screen : screens) {
                screenShotMap.put(screen.getId(), screen);
            }
        }
        for (ScreenshotObject object : objects) {
            getTracker().getObjectMap().put(object.getViewText(), object);
        }
    }

    public File getScreenShotDirectory() {
        File dir = new File(FileStorage.getInstance().getDirectory(), "s_h");
        dir.mkdirs();
        return dir;
    }
}

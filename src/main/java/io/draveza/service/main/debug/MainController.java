package io.draveza.service.main.debug;

import io.draveza.service.main.model.ActionBundle;
import io.draveza.service.main.model.ActionFlowModel;

import java.io.File;
import java.util.Collections;
import java.util.List;

/**
 * The screen on show and what is known about the screens.
 */
public class MainController {
    private static final MainController instance = new MainController();

    private volatile ActionBundle actionBundle;
    private String sessionId;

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

    public ViewTracker2 getTracker() {
        return ViewTracker2.getInstance();
    }

    public String getSessionId() {
        return sessionId;
    }

    public boolean isScreenCollectionAllowed(String screenId) {
        return false;
    }

    public File getScreenShotDirectory() {
        File dir = new File(FileStorage.getInstance().getDirectory(), "s_h");
        dir.mkdirs();
        return dir;
    }
}

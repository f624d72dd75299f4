package io.draveza.service.main.model;

import io.draveza.service.main.model.action.ActionBase;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One screen (an activity or a dialog): its name, the class that shows it, the records made while
 * it showed and its screenshot.
 */
public class ActionBundle extends ActionBase {
    private String id;
    private String viewClass;
    private List<ActionFlowModel> flow = Collections.synchronizedList(new ArrayList<ActionFlowModel>());
    private File screenShotFile;

    public ActionBundle(String id, String viewClass) {
        this.id = id;
        this.viewClass = viewClass;
    }

    public String getId() {
        return id;
    }

    public String getViewClass() {
        return viewClass;
    }

    public List<ActionFlowModel> getFlow() {
        return flow;
    }

    public File getScreenShotFile() {
        return screenShotFile;
    }

    public void setScreenShotFile(File screenShotFile) {
        this.screenShotFile = screenShotFile;
    }

    /** Deletes the screenshot file once it is sent. */
    public void clearScreenShot() {
        if (screenShotFile != null) {
            screenShotFile.delete();
            screenShotFile = null;
        }
    }
}

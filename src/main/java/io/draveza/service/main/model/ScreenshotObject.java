package io.draveza.service.main.model;

import android.graphics.Bitmap;

import io.draveza.service.main.SessionState;
import io.draveza.service.main.debug.MainController;
import io.draveza.service.main.util.DeviceState;
import io.draveza.service.main.util.ErrorReporter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Describes a touched view and optionally the screenshot file saved for it.
 */
public class ScreenshotObject {

    String viewClass;
    String viewText;
    String viewId;

    /**
     * Order is left, top, right, bottom.
     */
    int[] bounds;

    private String title;
    private File screenshotFile;
    private boolean skipped = false;
    private long screenshotTime;

    private int index;

    public ScreenshotObject(){

    }
    public ScreenshotObject(String viewClass, String viewText, String viewId, int left, int top, int right, int bottom) {
        this.viewClass = viewClass;
        this.viewText = viewText;
        this.viewId = viewId;
        // -1 here; the no-argument constructor leaves index at 0, and this class has no setter for
        // it.
        this.index = -1;
        bounds = new int[]{left, top, right, bottom};
    }

    public int getIndex() {
        return index;
    }

    /**
     * A null image does nothing. The bitmap is recycled after writing, so the caller must not use
     * it afterwards.
     */
    public void saveScreenShot(Bitmap image) {
        if(image != null) {
            try {
                File dir = MainController.getInstance().getScreenShotDirectory();
                String fileName = DeviceState.createFileName();
                this.screenshotFile = new File(dir, fileName + ".JPG");
                OutputStream outStream = new FileOutputStream(this.screenshotFile);
                image.compress(Bitmap.CompressFormat.PNG, 100, outStream);
                outStream.close();
                image.recycle();
                // The screenshot time is set only when the write succeeded.
                this.screenshotTime = SessionState.getInstance().getActionTime();
            } catch (Exception e) {
                ErrorReporter.reportException("setObjScreenShot", e);
            }
        }
    }
    public void setViewClass(String viewClass) {
        this.viewClass = viewClass;
    }
    public void setSkipped(boolean skipped) {
        this.skipped = skipped;
    }
    public File getScreenShotFile() {
        return this.screenshotFile;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * The field keeps its File, so getScreenShotFile still returns the path after deletion.
     */
    public void deleteScreenShot() {
        if(screenshotFile!=null && screenshotFile.exists()) {
            screenshotFile.delete();
        }
    }

    public String getViewClass() {
        return viewClass;
    }
    public String getViewText() {
        return viewText;
    }
    public String getViewId() {
        return viewId;
    }
    public int[] getBounds() {
        return bounds;
    }
    public String getTitle() {
        return title;
    }

    public long getScreenShotTime() {
        return screenshotTime;
    }
}

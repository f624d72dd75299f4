package io.draveza.service.main.debug;

import io.draveza.service.main.EventBus;
import io.draveza.service.main.util.DeviceState;

import java.io.File;

/**
 * The SDK's files, under the app's files directory.
 */
public class FileStorage {
    private static final FileStorage instance = new FileStorage();

    public static FileStorage getInstance() {
        return instance;
    }

    public File getDirectory() {
        File dir = new File(EventBus.getInstance().getContext().getFilesDir(), "io.draveza");
        dir.mkdirs();
        return dir;
    }

    public String getBaseDirectory() {
        return getDirectory().getPath();
    }

    /** A new session's record file (one JSON record a line). */
    public File newSessionFile() {
        return new File(getDirectory(), DeviceState.createFileName() + ".log");
    }
}

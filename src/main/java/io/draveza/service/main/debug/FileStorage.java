package io.draveza.service.main.debug;

import io.draveza.service.main.EventBus;
import io.draveza.service.main.util.DeviceState;
import io.draveza.service.main.util.SessionInfoStore;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The SDK's files, under the app's files directory, and the sessions' uploads: each session's
 * record file is named "<time>_<number>.log".
 */
public class FileStorage {
    private static final FileStorage instance = new FileStorage();

    private UploadTask nextUpload;

    public static FileStorage getInstance() {
        return instance;
    }

    public File getDirectory() {
        File dir = new File(EventBus.getInstance().getContext().getFilesDir(), "io.draveza");
        dir.mkdirs();
        return dir;
    }

    /** A new session's record file (one JSON record a line); its upload becomes the next one. */
    public synchronized File newSessionFile() {
        int sequence = SessionInfoStore.getInstance().nextSequence();
        File file = new File(getDirectory(), DeviceState.createFileName() + "_" + sequence + ".log");
        nextUpload = new UploadTask(file, sequence);
        return file;
    }

    /** The upload of the session recorded last (one without a file before the first session). */
    public synchronized UploadTask getNextUpload() {
        if (nextUpload == null) {
            nextUpload = new UploadTask(null, 0);
        }
        return nextUpload;
    }

    /** The record files of the other sessions, oldest first. */
    public synchronized ArrayList<UploadTask> getPendingUploads() {
        ArrayList<UploadTask> uploads = new ArrayList<>();
        File[] files = getDirectory().listFiles((dir, name) -> name.endsWith(".log"));
        Arrays.sort(files);
        for (File file : files) {
            if (nextUpload == null || !file.equals(nextUpload.getFile())) {
                String name = file.getName();
                String number = name.substring(name.lastIndexOf('_') + 1, name.length() - 4);
                uploads.add(new UploadTask(file, number.matches("\\d+") ? Integer.parseInt(number) : 0));
            }
        }
        return uploads;
    }

    /** The upload is done: its file goes. */
    public void removeUpload(UploadTask upload) {
        upload.markSent();
        if (upload.getFile() != null) {
            upload.getFile().delete();
        }
    }
}

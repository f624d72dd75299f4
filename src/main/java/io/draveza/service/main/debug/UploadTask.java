package io.draveza.service.main.debug;

import io.draveza.service.main.SessionState;
import io.draveza.service.main.key.IDravezaAPI;

import java.io.File;

/**
 * One session's upload: its record file, its number and the key the server gave it.
 */
public class UploadTask {
    private final File file;
    private final int sequence;
    private volatile String sessionKey;
    private volatile boolean sent;

    UploadTask(File file, int sequence) {
        this.file = file;
        this.sequence = sequence;
    }

    /** Null before the first session. */
    public File getFile() {
        return file;
    }

    public int getSequence() {
        return sequence;
    }

    /** The app's API. */
    public IDravezaAPI getApi() {
        return SessionState.getInstance().dravezaApi;
    }

    /** The session's path on the server: its number. */
    public String getRequestPath() {
        return String.valueOf(sequence);
    }

    public String getSessionKey() {
        return sessionKey;
    }

    public void setSessionKey(String sessionKey) {
        this.sessionKey = sessionKey;
    }

    public boolean isSent() {
        return sent;
    }

    void markSent() {
        sent = true;
    }
}

package io.draveza.service.main.transfer;

/**
 * The session's state with the SDK's server, as its session-open answer gives it: the tracker id
 * and session key, a status (0 sending, above 0 not sending, 2 blocked until getBlockUntil) and
 * three sending states (0 sessions, 1 app icon and commands, 2 screen info; each 0 off, 1 any
 * network, 2 Wi-Fi only, 3 never). The session is open once the answer is applied.
 */
public class Tracker {
    private final String trackerId;
    private String sessionKey;
    private final int status;
    private final long blockUntil;
    private final int[] states;
    private volatile boolean applied;

    public Tracker(String trackerId, String sessionKey, int status, long blockUntil, int[] states) {
        this.trackerId = trackerId;
        this.sessionKey = sessionKey;
        this.status = status;
        this.blockUntil = blockUntil;
        this.states = states;
    }

    public String getTrackerId() {
        return trackerId;
    }

    public String getSessionKey() {
        return sessionKey;
    }

    public int getStatus() {
        return status;
    }

    /** Epoch milliseconds. */
    public long getBlockUntil() {
        return blockUntil;
    }

    public int getState(int index) {
        return states[index];
    }

    public boolean isOpen() {
        return applied && sessionKey != null;
    }

    /** The answer is being applied: the session is not open yet. */
    public void start() {
        applied = false;
    }

    /** The answer is applied. */
    public void finish() {
        applied = true;
    }

    /** No session: the key is forgotten, the status and states stay. */
    public void reset() {
        sessionKey = null;
    }
}

package io.draveza.service.main.event;

/**
 * The transfer Tracker under the name the session state uses.
 */
public class Tracker extends io.draveza.service.main.transfer.Tracker {
    public Tracker(String trackerId, String sessionKey, int status, long blockUntil, int[] states) {
        super(trackerId, sessionKey, status, blockUntil, states);
    }
}

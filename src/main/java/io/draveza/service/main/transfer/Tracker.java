package io.draveza.service.main.transfer;

/**
 * The session's state with the SDK's server.
 */
public class Tracker {
}
